/*
 * Asks the doc processor for suggestions on two fixture documents, one within the Places docset
 * and one with no docset. It checks the returned metadata, then checks that the repository holds
 * no assignments and no keywords, so suggesting wrote nothing. describe flattens a metadata set
 * into a list of readable strings.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.IAttributeMetadata;
import com.seldevia.ci.ICategoryMetadata;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IMetadataSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * ClassifyDocument, as the CI module's suggestions send it, with and without a docset: the
 * document's assignments come back and nothing is written to the repository.
 */
public class ClassifyDocumentTest
{
    private DfcServerFixture m_fixture;

    @After
    public void stopServer()
    {
        if (m_fixture != null)
        {
            m_fixture.stop();
        }
    }

    @Test
    public void returnsAssignmentsWithoutWritingThem() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun run = m_fixture.createPlacesDocset();

        ICiManager ciManager = m_fixture.ciManager();
        IMetadataSet inDocset;
        IMetadataSet alone;
        try
        {
            // suggestMetadata within the docset is expected to return categories plus attribute
            // values; suggestCategories with a null docset returns categories only.
            inDocset = ciManager.getDocProcessor().suggestMetadata(m_fixture.m_ocean, run.getDocsetId(), 255, "production");
            alone = ciManager.getDocProcessor().suggestCategories(m_fixture.m_europe, null, "production");
        }
        finally
        {
            ciManager.release();
        }

        // ocean.txt mentions both the Pacific and Japan, so it is expected to get two categories
        // and a keywords value that joins them.
        assertEquals("[Asia on target, Ocean on target, keywords=Asia,Ocean]", describe(inDocset));
        assertEquals("[Europe on target]", describe(alone));
        // The query has no filter: no assignment row may exist anywhere in the repository.
        assertTrue(m_fixture.query("select r_object_id from dm_category_assign").isEmpty());
        assertTrue(m_fixture.values(m_fixture.m_ocean, "keywords").isEmpty());
    }

    private static String describe(IMetadataSet set)
    {
        List<String> items = new ArrayList<String>();
        for (Object element : set.getMetadata())
        {
            // Categories are labelled " candidate" or " on target" from getIsCandidate.
            if (element instanceof ICategoryMetadata)
            {
                ICategoryMetadata category = (ICategoryMetadata) element;
                items.add(category.getCategoryName() + (category.getIsCandidate() ? " candidate" : " on target"));
            }
            else if (element instanceof IAttributeMetadata && !((IAttributeMetadata) element).getAttrName().equals("language"))
            {
                // Only attributes other than "language" reach this branch, so the expected strings
                // do not depend on a detected language.
                IAttributeMetadata attribute = (IAttributeMetadata) element;
                items.add(attribute.getAttrName() + "=" + attribute.getString());
            }
        }
        return items.toString();
    }
}
