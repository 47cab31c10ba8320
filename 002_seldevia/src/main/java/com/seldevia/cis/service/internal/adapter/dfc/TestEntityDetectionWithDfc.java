package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.annotation.Annotation;
import com.seldevia.cis.annotation.RepositoryAnnotationAccess;
import com.seldevia.cis.annotation.RepositoryAnnotationAccessExtended;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.service.listening.xplore.XPloreIndexerAnnotationListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Tests the entity detection and various APIs that access the entity data
 * from the repository.
 */
public class TestEntityDetectionWithDfc
    extends ServiceTestCase
{
    /** Configuration file name.
     */
    private final static String DOCSET_CONFIGURATION_FILE =
        "defaultConfigDocsetForEntityOnly.xml";

    /** DFC util.
     */
    private final UtilDfcReloaded m_udr;

    /** CIS Properties.
     */
    private final CISProperties m_properties;

    /** Positions given to static entities.
     */
    private final List<AnalysisResultPosition> POSITIONS =
        Arrays.asList(new AnalysisResultPosition[] { new AnalysisResultPosition(10,20) });

    /**
     * Properties are built first because the DFC utility and every content factory created in
     * storeEntities share this one instance.
     */
    public TestEntityDetectionWithDfc() throws Exception
    {
        m_properties = new CISProperties();
        m_udr = new UtilDfcReloaded(m_properties);
    }

    /**
     * Runs after each test. It cleans the docbase, then empties both annotation tables so that
     * rows left by one test cannot change the counts or the reference output of the next.
     */
    protected void doTearDown() throws Exception
    {
        m_udr.cleanDocbase();

        IDfQuery repositoryCleaner1 =
            new DfQuery(String.format("DELETE FROM %s",
                                      "dm_dbo.dm_annotation"));
        IDfQuery repositoryCleaner2 =
            new DfQuery(String.format("DELETE FROM %s",
                                      "dm_dbo.dm_object_annotations"));

        IDfSession session = m_udr.newSession();
        try
        {
            for (IDfQuery query : new IDfQuery[] { repositoryCleaner1, repositoryCleaner2 })
            {
                // Each result collection is closed before the next statement runs, and the session
                // is released even if a delete throws.
                IDfCollection collection = query.execute(session,
                                                         3);
                collection.close();
            }
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    protected String[] getAllowedThreadsClassPrefixes()
    {
        return new String[] { "java.lang.Thread" };
    }

    /** Tests simple storage of entities.
     */
    public void testSimpleStorage() throws Exception
    {
        final String name = "entityStorage";
        // One entity collection is built per test file, and the person path is the file's position
        // as text ("0", "1", ...), so each document gets a distinct set. doTestStorage lists the
        // same directory again and pairs files with collections by position.
        final int count = getResources().listTestFiles(new String[] { name },
                                                       true).length;
        List<Collection<Entity>> list = new ArrayList<Collection<Entity>>();
        for (int i = 0; i < count; ++i)
        {
            list.add(createEntities(String.valueOf(i)));
        }
        doTestStorage(name, list);
    }

    /** Tests storage of special characters.
     */
    public void testSpecialCharStorage() throws Exception
    {
        final String name = "specialCharStorage";
        // Every test file gets the same set of special-character entities.
        final int count = getResources().listTestFiles(new String[] { name },
                                                       true).length;
        List<Collection<Entity>> list = new ArrayList<Collection<Entity>>();
        for (int i = 0; i < count; ++i)
        {
            list.add(createSpecialCharEntities());
        }
        doTestStorage(name, list);
    }

    /** Tests storage of names with more than 50 characters.
     */
    public void testLongNameStorage() throws Exception
    {
        final String name = "longNameStorage";
        // Every test file gets the same single 60-character company entity.
        final int count = getResources().listTestFiles(new String[] { name },
                                                       true).length;
        List<Collection<Entity>> list = new ArrayList<Collection<Entity>>();
        for (int i = 0; i < count; ++i)
        {
            list.add(createLongNameEntities());
        }
        doTestStorage(name, list);
    }

    /** Tests the storage of the value (entity text) when it is longer
     * than the maximum length of the value field in the annotation
     * table.
     */
    public void testLongValue() throws Exception
    {
        // The stored value is expected to be cut to 200 characters, so a value of 400 characters
        // must come back with a length of 200.
        final int LENGTH = 400;
        // Create a document.
        File document =
            getResources().getTestFile("entityStorage1.txt");
        IDfId id = m_udr.createTestDocument(document);
        // Create and start a docset.
        m_udr.getOrCreateDocsetAndDocsetRun(false, null);
        // Create and set a docset configuration.
        m_udr.importDocsetConfigurationFile(getResources().getFile(DOCSET_CONFIGURATION_FILE));
        // Create a new session.
        IDfSession session = m_udr.newSession();
        try
        {
            // Create a long value.
            char[] buffer = new char[LENGTH];
            Arrays.fill(buffer, 'a');
            String[] path =
                { new String(buffer) };
            Entity entity =
                new EntityImpl(new EntityType(("Location")),
                               Arrays.asList(path),
                               1, POSITIONS);
            // Store entity.
            storeEntities(id,
                          session, Collections.singleton(entity));
            // This joins the object-annotation row of this document to its annotation row by
            // ann_id. Only the first row is read, which is enough because exactly one entity is
            // stored.
            IDfQuery select =
                new DfQuery(
                            "SELECT * FROM "
                                + "dm_dbo.dm_object_annotations"
                                + ", "
                                + "dm_dbo.dm_annotation"
                                + " WHERE " + "ann_object_id"
                                + "='" + id.getId() + "'"
                                + " AND "
                                + "dm_annotation" + "."
                                + "ann_id" + "="
                                + "dm_object_annotations" + "."
                                + "ann_id");
            // Retrieve the value from the database and compare its
            // length.
            IDfCollection collection = select.execute(session,
                                                      2);
            assertTrue("no annotation", collection.next());
            String value =
                collection.getString("ann_value");
            assertEquals("length", 200, value.length());
            collection.close();
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    /** Deletes a document and verifies that the entities it had
     * stored are deleted too.
     */
    public void testDeleteObject() throws Exception
    {
        // Create a document.
        File document =
            getResources().getTestFile("entityStorage1.txt");
        IDfId id = m_udr.createTestDocument(document);
        // Create and start a docset.
        m_udr.getOrCreateDocsetAndDocsetRun(false, null);
        // Create and set a docset configuration.
        m_udr.importDocsetConfigurationFile(getResources().getFile(DOCSET_CONFIGURATION_FILE));
        // Create a new session.
        IDfSession session = m_udr.newSession();
        try
        {
            // Create and temporarly store entities.
            Collection<Entity> entities = createEntities("delete");
            // The entities are stored before the destroy so that the delete has annotation rows to
            // remove.
            storeEntities(id, session, entities);

            // Delete the document.
            IDfSysObject object = (IDfSysObject) session.getObject(id);
            object.destroy();
            // Verify that at least for the specified object id,
            // the result table is now empty.
            IDfQuery query =
                new DfQuery(String.format("SELECT COUNT(*) AS res FROM %s WHERE %s='%s'",
                                          "dm_dbo.dm_object_annotations",
                                          "ann_object_id",
                                          id.getId()));
            // COUNT(*) always yields one row, so next() must be true even when nothing matches;
            // the count itself must be 0.
            IDfCollection collection = query.execute(session,
                                                     3);
            assertTrue("empty result", collection.next());
            assertEquals("object table not cleaned", 0,
                         collection.getInt("res"));
            collection.close();
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    /** Deletes all the versions of a document and verifies that the
     * entities it had stored are deleted too.
     */
    public void testDeleteAllVersions() throws Exception
    {
        // Create a document.
        File document =
            getResources().getTestFile("entityStorage1.txt");
        IDfId version1 = m_udr.createTestDocument(document);
        // Create and start a docset.
        m_udr.getOrCreateDocsetAndDocsetRun(false, null);
        // Create and set a docset configuration.
        m_udr.importDocsetConfigurationFile(getResources().getFile(DOCSET_CONFIGURATION_FILE));
        // Create a new session.
        IDfSession session = m_udr.newSession();
        try
        {
            // Create and temporarly store entities.
            Collection<Entity> entities = createEntities("delete");
            IDfSysObject object = (IDfSysObject) session.getObject(version1);
            // The chronicle id is read before destroying, because afterwards no version is left to
            // ask. Both versions share it, so the count below covers the rows of both.
            IDfId chronicleId = object.getChronicleId();
            storeEntities(version1, session, entities);
            // Create a new version of the document.
            object.checkout();
            // The same entities are stored for the new version, so two versions carry annotations
            // before the delete.
            IDfId version2 = object.checkin(false, null);
            storeEntities(version2, session, entities);

            // Delete all versions.
            object = (IDfSysObject) session.getObject(version1);
            object.destroyAllVersions();
            // Verify that at least for the specified chronicle id,
            // the result table is now empty.
            IDfQuery query =
                new DfQuery(String.format("SELECT COUNT(*) AS res FROM %s"
                                              + " WHERE %s='%s'",
                                          "dm_dbo.dm_object_annotations",
                                          "ann_chronicle_id",
                                          chronicleId.getId()));
            IDfCollection collection = query.execute(session,
                                                     3);
            assertTrue("empty result", collection.next());
            assertEquals("object table not cleaned", 0,
                         collection.getInt("res"));
            collection.close();
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    /** Deletes all the versions of a document that has no entities
     * stored.
     */
    public void testDeleteAllVersionsNoEntity() throws Exception
    {
        // Create a document.
        File document =
            getResources().getTestFile("entityStorage1.txt");
        IDfId version1 = m_udr.createTestDocument(document);
        // Create and start a docset.
        m_udr.getOrCreateDocsetAndDocsetRun(false, null);
        // Create and set a docset configuration.
        m_udr.importDocsetConfigurationFile(getResources().getFile(DOCSET_CONFIGURATION_FILE));
        // Create a new session.
        IDfSession session = m_udr.newSession();
        try
        {
            // Register no entities for a document.
            storeEntities(version1, session, Collections.<Entity>emptyList());

            // Delete all versions.
            IDfSysObject object = (IDfSysObject) session.getObject(version1);
            object.destroyAllVersions();
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    /** Common body for storage tests.
     *
     * @param name the name of the directory to pass to listTestFiles.
     * @param list the list of Collection of Entity to store.
     */
    public void doTestStorage(String name, List<Collection<Entity>> list) throws Exception
    {
        // Get all the documents that are given as test files.
        File[] testDocuments =
            getResources().listTestFiles(new String[] { name },
                                         true);
        // Get the corresponding object ids from the repository.
        List<IDfId> ids = new ArrayList<IDfId>();
        // ids keep the order of testDocuments, and checkTableEntityStorage relies on this to pair
        // each id with its file name.
        for (File file : testDocuments)
        {
            IDfId id = m_udr.createTestDocument(file);
            ids.add(id);
        }
        // Create and start a docset.
        m_udr.getOrCreateDocsetAndDocsetRun(false, null);
        // Create and set a docset configuration.
        m_udr.importDocsetConfigurationFile(getResources().getFile(DOCSET_CONFIGURATION_FILE));
        // Create a new session.
        IDfSession session = m_udr.newSession();
        try
        {
            // Store entities.
            int index = 0;
            for (IDfId id : ids)
            {
                // list must hold at least one collection per test file, otherwise get throws
                // IndexOutOfBoundsException.
                Collection<Entity> entities = list.get(index);
                storeEntities(id, session, entities);
                ++index;
            }
            // Cached objects are discarded so that the checks below read what the consumer wrote.
            session.flushCache(false);

            // Check that keywords haven't been stored.
            checkNoKeywordEntityStorage(ids, session);

            // Check that the entities have been correctly stored in
            // the annotation and object-annotation tables.
            checkTableEntityStorage(ids, testDocuments, session, name);

            // Check that the storage can be accessed through the
            // annotation APIs.
            checkAnnotationAPIAccess(list, ids);
        }
        finally
        {
            m_udr.releaseSession(session);
        }
    }

    /** Verifies that the list of annotations returned by the API
     * access is consistent with the list of entities registered for
     * a given document.
     */
    private void checkAnnotationAPIAccess(List<Collection<Entity>> list,
                                          List<IDfId> ids) throws Exception
    {

        // The module is loaded from the repository under test, using this utility's docbase name
        // and session manager.
        RepositoryAnnotationAccess raa =
            (RepositoryAnnotationAccess) DfClient.getLocalClient().newModule(m_udr.
                                                                             getConfigurationMgr().
                                                                             getDocbaseName(),
                                                                             RepositoryAnnotationAccess.class.
                                                                                 getName(),
                                                                             m_udr.
                                                                                 getConfigurationMgr().
                                                                                     getSessionMgr(false));

        // Make sure we are using an up-to-date version of the
        // RepositoryAnnotationAccess module on the Docbase.
        assertTrue("RepositoryAnnotationAccess instance cannot be cast to"
                       + " RepositoryAnnotationAccessExtended."
                       + " Please deploy latest CIS dar on repository "
                       + m_udr.getConfigurationMgr().getDocbaseName(),
                   raa instanceof RepositoryAnnotationAccessExtended);

        int index = 0;
        // First: get all the annotations.
        for (IDfId id : ids)
        {
            Collection<Entity> entities = list.get(index);
            Collection<Annotation> annotations = raa.getAnnotations(id);

            compareEquivalent(entities, annotations, null);

            // Request a subset of the annotations (e.g. 'Person').
            annotations = raa.getAnnotations(id, "person");
            compareEquivalent(entities, annotations, "person");

            ++index;
        }
        index = 0;
        // Second: access the document's annotation by type.
        for (IDfId id : ids)
        {
            Collection<Entity> entities = list.get(index);
            // The set drops duplicate type names. Asking for every type present must return the
            // same annotations as the unfiltered call; an empty entity collection gives an empty
            // set.
            Set<String> types = new HashSet<String>();
            for (Entity entity : entities)
            {
                types.add(entity.getType().getName());
            }
            Collection<Annotation> annotations = raa.getAnnotations(id, types);

            compareEquivalent(entities, annotations, null);

            ++index;
        }
    }

    /** Verifies that the annotations obtained through the access APIs
     * are coherent. For each annotation there must be a corresponding
     * input entity and the annotations count must match the appropriately
     * filtered entities count.
     */
    private void compareEquivalent(Collection<Entity> entities,
                                   Collection<Annotation> annotations,
                                   String restrictType)
    {
        // first check that every returned annotation corresponds to a registered entity.
        for (Annotation annotation : annotations)
        {
            String value = annotation.getValue();
            String type = annotation.getType();
            boolean foundEntity = false;
            for (Entity e : entities)
            {
                // Types match ignoring case. An annotation may match any entity of its type, and
                // one entity can match several annotations, so only the count check below catches
                // duplicates.
                if (! type.equalsIgnoreCase(e.getType().getName()))
                {
                    continue;
                }

                // The path is joined with "/", so ["Continent", "Country", "City"] gives
                // "Continent/Country/City", which must equal the annotation value exactly.
                String concatenatedEntity = "";
                for (int i = 0; i < e.getPath().size(); i++)
                {
                    if (i != 0)
                    {
                        concatenatedEntity += "/";
                    }
                    concatenatedEntity += e.getPath().get(i);
                }
                if (concatenatedEntity.equals(value))
                {
                    foundEntity = true;
                    break;
                }
            }
            if (! foundEntity)
            {
                fail("Annotation " + value + "/" + annotation.getType()
                    + " does not have matching entity");
            }
        }
        // check that given the number of entities passed, we have an appropriate number of annotations back
        int qualifyingEntities = 0;
        for (Entity e : entities)
        {
            // A null restrictType counts every entity; otherwise only entities of that type are
            // counted, ignoring case.
            if ((restrictType != null) && !restrictType.equalsIgnoreCase(e.getType().getName()))
                continue;
            ++qualifyingEntities;
        }
        assertEquals("Wrong number of annotations given the number of entities.",
                     qualifyingEntities,
                     annotations.size());

    }

    /** Stores entities for a given object id.
     */
    private void storeEntities(IDfId id, IDfSession session,
                               Collection<Entity> entities) throws Exception
    {
        // With NO_ANALYSIS the stored annotations are exactly the given entities, and nothing is
        // detected from the content.
        AnalysisPlan analysisPlan = AnalysisPlan.NO_ANALYSIS;
        DocsetConfiguration docsetConfiguration =
            new DocsetConfiguration(analysisPlan,
                                    null,
                                    AttributeProcessingConfiguration.DEFAULT_CONFIG, null);

        DfcContentFactory contentFactory = new DfcContentFactory(m_properties);
        // deInitialize runs in the finally block, so the factory is torn down even when consuming
        // fails.
        contentFactory.initialize(null);
        try
        {
            AnnotationConsumer consumer = contentFactory.getAnnotationConsumer();

            DfcContentSession contentSession = new DfcContentSession(session, null);
            DfcDocsetData docset =
                new DfcDocsetData(m_udr.getDocsetName(), contentFactory, m_properties);
            DfcDocHandle docHandle =
                new DfcDocHandle(new DfcContentId(id), null, docsetConfiguration, null);
            // Both the docset and the document handle are refreshed from this session before any
            // annotation is consumed.
            docset.refreshContent(contentSession);
            docHandle.refresh(contentSession, contentFactory);

            List<com.seldevia.cis.service.internal.content.annotation.Annotation> annotations =
                new ArrayList<com.seldevia.cis.service.internal.content.annotation.Annotation>();

            for (Entity entity : entities)
            {
                // Each annotation is keyed by the type name of its entity.
                annotations
                    .add(new com.seldevia.cis.service.internal.content.annotation.Annotation(entity.getType().getName(),
                                                                                               entity));
            }
            Collection<AnnotationListener> annotationListeners =
                new ArrayList<AnnotationListener>();

            // The xPlore indexer listener is the only listener notified.
            annotationListeners.add(new XPloreIndexerAnnotationListener());
            consumer.consumeAnnotations(docHandle, annotations, annotationListeners);
        }
        finally
        {
            contentFactory.deInitialize();
        }
    }

    /** Retrieves the entities stored for a given object id and
     * verifies that the "keywords" attribute of the object has not
     * been modified.
     */
    private void checkNoKeywordEntityStorage(List<IDfId> ids, IDfSession session) throws Exception
    {
        for (IDfId id : ids)
        {
            // Get the "keywords" corresponding to the object ids.
            final String dql =
                String.format("SELECT keywords FROM dm_document WHERE r_object_id='%s'",
                              id.getId());

            IDfQuery query = new DfQuery(dql);
            IDfCollection col = query.execute(session, IDfQuery.READ_QUERY);
            assertTrue("empty result", col.next());
            // Storing entities must leave the keywords attribute of each document null.
            assertNull("keywords attribute modified", col.getString("keywords"));
            col.close();
        }
    }

    /** Retrieves the entities stored for a given object id in the
     * dm_object_annotations and dm_annotation tables, and verifies
     * that they match the expected internal representation of the
     * entities.
     */
    private void checkTableEntityStorage(List<IDfId> ids, File[] files,
                                         IDfSession session, String name) throws Exception
    {
        int index = 0;
        StringBuilder builder = new StringBuilder();
        for (IDfId id : ids)
        {
            // The output for each document is its file name on one line, followed by one
            // "ann_type:ann_value" line per annotation in ann_index order. A value holding a
            // newline, such as "two\n lines", spans two lines.
            builder.append(files[index].getName());
            builder.append('\n');

            IDfQuery query = new DfQuery();
            // Determine number of entities/annotations.
            query.setDQL(String.format("SELECT COUNT(*) AS nb FROM %s WHERE %s='%s'",
                                       "dm_dbo.dm_object_annotations",
                                       "ann_object_id",
                                       id.getId()));
            IDfCollection col = query.execute(session, IDfQuery.READ_QUERY);
            assertTrue("empty result", col.next());
            final int count = col.getInt("nb");
            col.close();

            // Get and store the entities/annotations.
            for (int i = 0; i < count; ++i)
            {
                // Indexes are read as 0 to count-1. A gap in ann_index makes the next() assertion
                // fail, and two rows at one index fail "more than one row".
                query.setDQL(String.format("SELECT %s,%s FROM %s,%s WHERE %s='%s' AND %s=%d"
                                               + " AND %s=%s",
                                           "ann_value",
                                           "ann_type",
                                           "dm_dbo.dm_object_annotations",
                                           "dm_dbo.dm_annotation",
                                           "ann_object_id",
                                           id.getId(),
                                           "ann_index", Integer.valueOf(i),
                                           "dm_dbo.dm_annotation.ann_id",
                                           "dm_dbo.dm_object_annotations.ann_id"));
                col = query.execute(session, IDfQuery.READ_QUERY);
                assertTrue("empty result", col.next());
                // Append the type and the value.
                builder.append(col.getString("ann_type")).
                    append(':');
                builder.append(col.getString("ann_value"));
                assertFalse("more than one row", col.next());
                col.close();
                builder.append('\n');
            }

            ++index;
        }

        // Compare to reference result.
        UtilTest.assertEqualRef(name, builder.toString(), getResources());
    }

    /** Provides a collection of entities.
     */
    private Collection<Entity> createEntities(String string)
    {
        // Three entities are built: a three-level location, a company, and a person whose single
        // path element is the argument.
        Collection<Entity> entities = new ArrayList<Entity>();
        entities.add(new EntityImpl(new EntityType("Location"),
                                    Arrays.asList(new String[] { "Continent", "Country", "City" }),
                                    1, POSITIONS));
        entities.add(new EntityImpl(new EntityType("Company"), Arrays
            .asList(new String[] { "EMC" }), 1, POSITIONS));
        entities.add(new EntityImpl(new EntityType("Person"), Arrays
            .asList(new String[] { string }), 1, POSITIONS));
        return entities;
    }

    /** Provides a collection of entities containing every special
     * cases that can cause problems in the CBOS API or database
     * querying.
     */
    private Collection<Entity> createSpecialCharEntities()
    {
        // The values mix an ampersand, quotes, a backslash, digits, punctuation, accented and
        // non-Latin-1 letters, and a newline. All of them are typed Person.
        final String[] values =
            new String[] { "Me & you", "L'europe", "Anti\\slash", "123",
                           "-+=;:!(){}[]%*\u00b5$\u00a3\u00a4@\u00b2.........",
                           "__/#~\u00e7\u00e9\u00e8\u00e0\u00f9", "\'", "\"", "two\n lines",
                           "Qui vole un \u0153uf vole un b\u0153uf" };
        Collection<Entity> entities = new ArrayList<Entity>();
        for (String value : values)
        {
            Entity entity =
                new EntityImpl(new EntityType("Person"), Arrays.asList(new String[] { value }), 1,
                               POSITIONS);
            entities.add(entity);
        }
        return entities;
    }

    private Collection<Entity> createLongNameEntities()
    {
        final StringBuilder builder = new StringBuilder();
        // This cycles through the alphabet, so the 60 characters are a-z, a-z, then a-h.
        for (int i = 0; i < 60; ++i)
        {
            final char c = (char) ('a' + (i % 26));
            builder.append(c);
        }
        final String name = builder.toString();
        // This guards that the name stays above 50 characters, the length this test is about.
        assertTrue("name too shorter", name.length() > 50);
        final Entity entity =
            new EntityImpl(new EntityType("Company"), Arrays.asList(new String[] { name }), 1,
                           POSITIONS);
        // Arrays.asList gives a fixed-size list holding one entity.
        return Arrays.asList(new Entity[] { entity });
    }

}
