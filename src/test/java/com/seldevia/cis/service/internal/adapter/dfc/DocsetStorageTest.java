/*
 * Checks that a docset configuration written to the repository's admin area decides which analyses
 * run and where each result is stored. The fixture's Places docset is created, and the
 * configuration and the rule set it names are placed as admin files. One document's content is
 * then replaced so that it contains two e-mail addresses, and only then is the docset run. The
 * assertions read back attributes, annotation rows and category assignment objects through the
 * fixture.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.shared.util.FileUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The docset configuration in the repository selects the analyses and where their results go:
 * the categories of one taxonomy into an attribute and as annotations, the e-mail addresses of
 * a metadata-extraction rule set into another attribute, no category assignments.
 */
public class DocsetStorageTest
{
    /**
     * The classification analysis geo uses the Places taxonomy and feeds both the subject
     * attribute and the GEO annotation code; mail feeds authors. The storage section names no
     * category assignment target, and the last assertion expects no dm_category_assign objects as
     * a result.
     */
    private static final String CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<docset-configuration version=\"1.1\">\n"
        + "  <docset>\n"
        + "    <analysis-plan><classification-step/><metadata-extraction-step/></analysis-plan>\n"
        + "    <classification>\n"
        + "      <analysis name=\"geo\"><repository-taxonomy>Places</repository-taxonomy></analysis>\n"
        + "    </classification>\n"
        + "    <metadata-extraction>\n"
        + "      <analysis name=\"mail\"><rule-set>example_rules</rule-set><metadata>email</metadata></analysis>\n"
        + "    </metadata-extraction>\n"
        + "    <storage>\n"
        + "      <attribute name=\"subject\"><analysis>geo</analysis></attribute>\n"
        + "      <attribute name=\"authors\"><analysis>mail</analysis></attribute>\n"
        + "      <annotation code=\"GEO\"><analysis>geo</analysis></annotation>\n"
        + "    </storage>\n"
        + "  </docset>\n"
        + "</docset-configuration>\n";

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
    public void resultsGoWhereTheConfigurationSays() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun run = m_fixture.createPlacesDocset();
        m_fixture.putAdminFile("DocsetConfiguration", "Docs.xml", CONFIGURATION);
        // The rule set is copied from the classpath into the admin area under the same name the
        // mail analysis references; try-with-resources closes the stream.
        try (InputStream rules = FileUtil.getStreamFromClasspath("metadata/example_rules.xml"))
        {
            m_fixture.putAdminFile("MetadataExtractionRules", "example_rules.xml",
                new String(rules.readAllBytes(), StandardCharsets.UTF_8));
        }
        // New content for the asia document carries two addresses, so its authors attribute should
        // get exactly two values while the other documents get none.
        m_fixture.setContent((com.seldevia.fc.client.IDfSysObject) m_fixture.session().getObject(m_fixture.m_asia),
            "Trade between Japan and China: write to trade@example.com or desk@example.org.", "crtext");

        run = m_fixture.runDocset(run);

        assertEquals("completed", run.getRunStatus());
        // Expected in alphabetical order, which is not the order the addresses appear in the text.
        assertEquals(Arrays.asList("desk@example.org", "trade@example.com"), m_fixture.values(m_fixture.m_asia, "authors"));
        assertEquals(Collections.emptyList(), m_fixture.values(m_fixture.m_europe, "authors"));
        // A document with two categories yields a single subject value holding both names, each
        // followed by a space, rather than two values.
        assertEquals(Arrays.asList("Asia Ocean "), m_fixture.values(m_fixture.m_ocean, "subject"));
        // annotation types are kept in lower case
        assertEquals(Arrays.asList("Asia", "Europe", "Ocean"),
            m_fixture.query("select ann_value from dm_dbo.dm_annotation where ann_type='geo' order by ann_value"));
        // Each of the ocean document's two geo annotations has confidence 75, read back as text.
        assertEquals(Arrays.asList("75", "75"), m_fixture.query("select ann_confidence from dm_dbo.dm_object_annotations"
            + " where ann_object_id='" + m_fixture.m_ocean.getId() + "'"));
        // The table has no rows at all, because storage follows only what the configuration lists.
        assertTrue(m_fixture.query("select r_object_id from dm_category_assign").isEmpty());
    }
}
