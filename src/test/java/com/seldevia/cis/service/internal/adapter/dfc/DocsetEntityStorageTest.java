/*
 * Runs a docset with an entity-detection step from start to end and checks where the detected
 * entities are stored. The test starts the annotation server, then the repository fixture, and
 * seeds one document. It then places the docset configuration in the admin area and creates the
 * docset before running it. The @After method tears everything down in reverse order of startup:
 * fixture first, then the entity detector factory, then the annotation server.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;

import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.fc.common.IDfId;
import com.temis.luxid.annotation.AnnotationServerStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A docset whose analysis plan has an entity-detection step, with the stand-in entity-extraction
 * server running: the persons and companies found in its document go into an attribute and into
 * annotations as its configuration says; the location the text also names is not configured.
 */
public class DocsetEntityStorageTest
{
    /**
     * Two analyses, people and firms, each pick one built-in entity type. Storage sends people to
     * both the authors attribute and the PERSON annotation code, and firms only to the COMPANY
     * code. No analysis covers locations, so the place named in the text should produce no value
     * anywhere.
     */
    private static final String CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<docset-configuration version=\"1.1\">\n"
        + "  <docset>\n"
        + "    <analysis-plan><entity-detection-step/></analysis-plan>\n"
        + "    <entity-detection>\n"
        + "      <analysis name=\"people\"><builtin-entity>CISPerson</builtin-entity></analysis>\n"
        + "      <analysis name=\"firms\"><builtin-entity>CISCompany</builtin-entity></analysis>\n"
        + "    </entity-detection>\n"
        + "    <storage>\n"
        + "      <attribute name=\"authors\"><analysis>people</analysis></attribute>\n"
        + "      <annotation code=\"PERSON\"><analysis>people</analysis></annotation>\n"
        + "      <annotation code=\"COMPANY\"><analysis>firms</analysis></annotation>\n"
        + "    </storage>\n"
        + "  </docset>\n"
        + "</docset-configuration>\n";

    /**
     * A fresh directory for each test, handed to the fixture as the entity extractor's temporary
     * directory.
     */
    @Rule
    public final TemporaryFolder m_tmp = new TemporaryFolder();

    private AnnotationServerStandIn m_annotationServer;
    private DfcServerFixture m_fixture;

    /**
     * The null checks cover a test that failed before the annotation server or fixture was
     * created; deInitialize runs in every case.
     */
    @After
    public void stopServers()
    {
        if (m_fixture != null)
        {
            m_fixture.stop();
        }
        EntityDetectorFactory.deInitialize();
        if (m_annotationServer != null)
        {
            m_annotationServer.stop();
        }
    }

    @Test
    public void detectedEntitiesGoWhereTheConfigurationSays() throws Exception
    {
        m_annotationServer = new AnnotationServerStandIn();
        m_annotationServer.start();
        // The constructor's property pair points the extractor's temporary-directory property at
        // the rule's folder, and enable() returns the fixture ready for use.
        m_fixture = new DfcServerFixture("cis.entity.luxid.tmp.dir", m_tmp.getRoot().getPath()).enable();
        // The text names two persons, two companies and one location; only the first four should
        // be found in storage.
        IDfId deal = m_fixture.createDocument("/News", "deal.txt",
            "Yesterday John Smith joined IBM in Paris, said Mary Jones of Globex.");
        m_fixture.putAdminFile("DocsetConfiguration", "News.xml", CONFIGURATION);
        IDocsetRun run = m_fixture.createDocset("News", "select r_object_id from dm_document where folder('/News')");

        run = m_fixture.runDocset(run);

        assertEquals("completed", run.getRunStatus());
        // Only the people analysis feeds authors, so no company name may appear here.
        assertEquals(Arrays.asList("John Smith", "Mary Jones"), m_fixture.values(deal, "authors"));
        // annotation types are the storage codes in lower case
        assertEquals(Arrays.asList("John Smith", "Mary Jones"),
            m_fixture.query("select ann_value from dm_dbo.dm_annotation where ann_type='person' order by ann_value"));
        // Ordering by ann_value makes the expected list alphabetical, whatever order the names
        // have in the text.
        assertEquals(Arrays.asList("Globex", "IBM"),
            m_fixture.query("select ann_value from dm_dbo.dm_annotation where ann_type='company' order by ann_value"));
        // Four links from the document: two persons and two companies. A stored location would
        // make five.
        assertEquals(4, m_fixture.query("select ann_id from dm_dbo.dm_object_annotations where ann_object_id='"
            + deal.getId() + "'").size());
        // The whole annotation table also holds exactly four rows, so nothing beyond the four
        // configured entities was annotated.
        assertEquals(4, m_fixture.query("select ann_id from dm_dbo.dm_annotation").size());
    }
}
