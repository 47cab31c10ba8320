/*
 * Exercises the aspect cis_annotation_aspect through the repository API. Documents are created
 * with the aspect and annotated through the server's annotation consumer via
 * AnnotationTestRepository. They are then exported for full-text indexing and destroyed. The
 * repository is made once per class, while setUp and tearDown give each test its own session. Row
 * counts in dm_object_annotations show that destroying removes only the rows of the destroyed
 * object, or of every version that shares its chronicle id.
 */
package com.seldevia.cis.annotation;

import static org.junit.Assert.assertEquals;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.IDfId;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The annotation aspect cis_annotation_aspect on a document with annotations: the document's
 * full-text export holds its entities, and destroying it removes its annotation rows.
 */
public class AnnotationAspectTest
{
    /**
     * The manager holds the identity from CiTestRepository and lends one session per test.
     */
    private IDfSessionManager m_sessionManager;
    private IDfSession m_session;

    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        AnnotationTestRepository.useFreshRepository();
    }

    @Before
    public void setUp() throws Exception
    {
        m_sessionManager = CiTestRepository.newSessionManager();
        m_session = m_sessionManager.getSession(CiTestRepository.DOCBASE);
    }

    @After
    public void tearDown()
    {
        // JUnit runs this after a failing test too, so the session is released either way.
        m_sessionManager.release(m_session);
    }

    @Test
    public void exportHoldsTheEntitiesAndDestroyRemovesTheRows() throws Exception
    {
        IDfSysObject document = newAnnotatedDocument("report");
        // The arguments are pairs of entity type and value; the location value splits on '/' into
        // three parts.
        AnnotationTestRepository.annotate(m_session, document, "person", "John Smith", "company", "Acme",
            "location", "Europe/France/Paris");
        // This second document shares the person entity, and its row must survive the first
        // document's destroy.
        IDfSysObject other = newAnnotatedDocument("other");
        AnnotationTestRepository.annotate(m_session, other, "person", "John Smith");

        // The document is fetched again so the export sees its state after annotation;
        // exportForFtIndexing is only on the internal interface, hence the cast.
        Document export = ((IPersistentObjectInternal) m_session.getObject(document.getObjectId()))
            .exportForFtIndexing("reindex", null, null, null).getDocument();
        Element entities = (Element) export.getElementsByTagName("entities").item(0);
        assertEquals("dmftcustom", entities.getParentNode().getNodeName());
        // There are three direct children: person, company and location. The location's parts sit
        // deeper, and text still finds them because getElementsByTagName searches all descendants.
        assertEquals(3, entities.getChildNodes().getLength());
        assertEquals("John Smith", text(entities, "person"));
        assertEquals("Acme", text(entities, "company"));
        assertEquals("Europe", text(entities, "continent"));
        assertEquals("France", text(entities, "country"));
        // With a three-part path, the test expects the last part as city and state left empty.
        assertEquals("", text(entities, "state"));
        assertEquals("Paris", text(entities, "city"));

        String id = document.getObjectId().getId();
        m_session.getObject(document.getObjectId()).destroy();
        assertEquals(0, AnnotationTestRepository.countRows(m_session, "dm_object_annotations", "ann_object_id", id));
        assertEquals(1, AnnotationTestRepository.countRows(m_session, "dm_object_annotations", "ann_object_id",
            other.getObjectId().getId()));
    }

    /**
     * Destroying all versions removes the rows of every version (by chronicle id).
     */
    @Test
    public void destroyAllVersionsRemovesTheRowsOfEveryVersion() throws Exception
    {
        IDfSysObject document = newAnnotatedDocument("versioned");
        AnnotationTestRepository.annotate(m_session, document, "person", "Jane Doe");
        // checkin returns the id of the new version, which shares the chronicle id of the first.
        document.checkout();
        IDfId versionId = document.checkin(false, null);
        IDfSysObject version = (IDfSysObject) m_session.getObject(versionId);
        // Annotating the new version separately adds a second row with the same chronicle id.
        AnnotationTestRepository.annotate(m_session, version, "person", "Jane Doe");
        String chronicleId = document.getChronicleId().getId();
        assertEquals(2, AnnotationTestRepository.countRows(m_session, "dm_object_annotations", "ann_chronicle_id",
            chronicleId));

        // This is called on the newer version, yet the count by chronicle id shows that the older
        // version's row is removed too.
        version.destroyAllVersions();
        assertEquals(0, AnnotationTestRepository.countRows(m_session, "dm_object_annotations", "ann_chronicle_id",
            chronicleId));
    }

    private IDfSysObject newAnnotatedDocument(String name) throws Exception
    {
        IDfSysObject document = AnnotationTestRepository.newDocument(m_session, name);
        ((IDfAspects) document).attachAspect("cis_annotation_aspect", null);
        document.save();
        return document;
    }

    private static String text(Element parent, String name)
    {
        // This throws NullPointerException if there is no element of that name.
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }
}
