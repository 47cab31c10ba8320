/*
 * Runs classification end to end against a document repository and checks what the server writes
 * back. Most tests follow one order: clean the repository, create test documents from resource
 * files, register the expected category assignments on the UtilDfcReloaded helper, start the
 * server, then import and synchronize a taxonomy, classify the docset and compare the results with
 * those expectations. doOnePass bundles the import, synchronize, classify and check steps, and can
 * delete the taxonomy and clear the assignments afterwards. Each test that starts the server stops
 * it and cleans the repository in a finally block. CheckableAnnotationConsumer collects the
 * annotations produced during processing and renders them as sorted text that is compared with
 * stored reference output.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static com.seldevia.cis.service.internal.adapter.dfc.CatAssign.Strength.CANDIDATE;
import static com.seldevia.cis.service.internal.adapter.dfc.CatAssign.Strength.ONTARGET;

import com.seldevia.ci.IAttributeMetadata;
import com.seldevia.ci.ICategoryMetadata;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IMetadataSet;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.internal.adapter.listener.ContentWaiter;
import com.seldevia.cis.service.internal.adapter.listener.ListeningContentFactory;
import com.seldevia.cis.service.internal.command.ClearAssignmentsDocsetCommand;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.CompoundContentUpdater;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.internal.entity.luxid.LuxidEntityDetectorUtil;
import com.seldevia.cis.yvv.internal.extraction.TextExtractionFatalErrorSimulator;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Each test builds its own UtilDfcReloaded, so expectations and docset state live only for that
 * test; getResources() from ServiceTestCase locates the input documents, taxonomies and reference
 * files.
 */
public class TestClassificationWithDfcReloaded
    extends ServiceTestCase {
    
    public TestClassificationWithDfcReloaded() {
        super();
    }
    
    /**
     * Tests one simple classification on one Docset.
     */
    public void testDocsetClassification() throws Exception{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        // The repository is cleaned before documents are created, so the docset holds only the
        // documents made below and the checks see only their assignments.
        udr.cleanDocbase();

        final IDfId doc1 = udr.createTestDocument(getResources().getTestFile("docOneCategory1.doc"));
        final IDfId doc2 = udr.createTestDocument(getResources().getTestFile("docOneCategory2.doc"));
        // The server is started before the try block, so the finally block runs only once startup
        // has succeeded.
        udr.startCISServer();
        try {
            // Both documents expect the same single category at score 100 with ONTARGET strength;
            // with no fourth argument, no target attribute name is given.
            udr.setExpectedCategoryAssigns(doc1, new CatAssign[]{new CatAssign("Web Content Management Suite", 100, ONTARGET)});
            udr.setExpectedCategoryAssigns(doc2, new CatAssign[]{new CatAssign("Web Content Management Suite", 100, ONTARGET)});
            // prod=true runs the synchronization and classification in production, and clear=true
            // deletes the taxonomy and clears the assignments once the checks are done.
            doOnePass(udr, "taxoOneCategory.xml", "Products Example", true, true);
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }
    
    /**
     * Tests simple classification (using patterns)
     * This test does create one Docset, import a taxonomy which has one
     * category specfied by pattern, and classify this doc.
     */
    public void testDocsetClassificationWithPattern() throws Exception{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();
        
        final IDfId doc1 = udr.createTestDocument(getResources().getTestFile("docOneCategoryWithPattern.doc"));
        udr.startCISServer();
        try {
            // A category matched by a pattern is expected at score 75 with CANDIDATE strength, not
            // the 100/ONTARGET of the keyword tests.
            udr.setExpectedCategoryAssigns(doc1, new CatAssign[]{new CatAssign("Pattern Detection Sample", 75, CANDIDATE)});
            doOnePass(udr, "taxoOneCategoryWithPattern.xml", "Products Example", true, true);
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }
    
    
    
    
    /**
     * Test our custom attribute extractors.
     */
    public void testAttributeExtraction() throws Exception{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();

        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docAttribute.doc")); 
        udr.startCISServer();
        ICiManager ciManager = null;
        try {
            // Import taxonomy
            udr.importTaxonomy(getResources().getTestFile("taxoOneCategory.xml"), "Products Example");
            // The taxonomy is synchronized with false, unlike the classification tests, because no
            // docset classification follows; attributes are only suggested for one document.
            udr.synchronizeTaxonomy("Products Example", false);

            // ciManager stays null until this call succeeds; the finally block releases it only
            // when it is non-null.
            ciManager = udr.createCiManager();

            // Supplies the docset id that suggestAttributes needs to pick the docset's metadata
            // factory specification.
            IDocsetRun docsetRun = udr.getOrCreateDocsetAndDocsetRun(false, null);

            // Check metadata: use metadata factory spec (attribute extractors)
            IMetadataSet metadataSet = ciManager.getDocProcessor().suggestAttributes(doc, docsetRun.getDocsetId(),"development");

            // The collected names are used only in the failure messages below, to show which
            // attributes did come back.
            List<String> attributeNames = new ArrayList<String>(metadataSet.getMetadataCount());
            boolean foundExpectedTitle = false;
            boolean foundExpectedSubject = false;
            boolean foundExpectedTargetAttribute = false;

            Vector<IAttributeMetadata> metadata = metadataSet.getMetadata(10);
            // Only title, subject and keywords are checked for their values; any other attribute
            // is just recorded in attributeNames.
            for (IAttributeMetadata attribute : metadata) {
                String name =  attribute.getAttrName();
                String value = attribute.getString();
                attributeNames.add(name);
                if (name.equals("title")){
                    assertEquals("Unexpected value for title","test attribute extraction",value);
                    foundExpectedTitle = true;
                }
                else if (name.equals("subject")){
                    assertEquals("Unexpected value for subject","attribute match",value);
                    foundExpectedSubject = true;
                }
                else if (name.equals("keywords")){
                    assertEquals("Unexpected value for target attribute","Web Content Management Suite",value);
                    foundExpectedTargetAttribute = true;
                }  
            }
            // Each expected attribute has its own assertion, so a failure names the one that is
            // missing.
            assertTrue("No attribute generated for title (attributes="+attributeNames+")",foundExpectedTitle);
            assertTrue("No attribute generated for subject (attributes="+attributeNames+")",foundExpectedSubject);
            assertTrue("No attribute generated for target attribute (attributes="+attributeNames+")",foundExpectedTargetAttribute);
        }
        finally {
            if (ciManager != null){
                ciManager.release();
            }
            udr.stopCISServer();
            udr.cleanDocbase();
        }        
    }

    public void testDocumentSuggestMetadata() throws Exception{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true, true);
        udr.cleanDocbase();

        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docOneCategory1.doc"));
        // Expectations and the taxonomy import are set up before the server starts; only the
        // synchronization and the suggestion need the running server.
        udr.setExpectedCategoryAssigns(doc,
            new CatAssign[]{new CatAssign("Web Content Management Suite", 100, ONTARGET)});

        // Import taxonomy
        udr.importTaxonomy(getResources().getTestFile("taxoOneCategory.xml"), "Products Example");

        udr.startCISServer();
        ICiManager ciManager = null;
        try {
            ciManager = udr.createCiManager();
            udr.synchronizeTaxonomy("Products Example", true);
            // The same 0xFF value is passed to the check below, so the suggestion and the
            // verification use the same selection.
            IMetadataSet metadataSet = ciManager.getDocProcessor().suggestMetadata(doc, null, 0xFF, "development");
            udr.checkMetadataCategoryAssignments(doc, metadataSet,0xFF);
        }
        finally {
            if (ciManager != null) {
                ciManager.release();
            }
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }





    /**
    * Classifies two documents successively against three taxonomies and
    * checks the category assignments written to the document attributes.
    */
    public void testUpdateDocumentAttributesWithCategoryAssignments() throws Exception{
        // The caller name is used as a prefix on the progress lines printed to the console.
        String me = UtilDfcReloaded.getCaller();
        System.out.println();
        System.out.println(me + " starting...");

        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();
        udr.startCISServer();


        try {
            System.out.println(me + " Importing documents...");
            // The documents are created inside the try block because the server is already
            // running, so a failure here still stops it and cleans up.
            final IDfId doc1 = udr.createTestDocument(getResources().getTestFile("docTwoCategories1.doc"));
            final IDfId doc2 = udr.createTestDocument(getResources().getTestFile("docTwoCategories2.doc"));

            // First taxonomy
            udr.setExpectedCategoryAssigns(doc1, new CatAssign[]{
                new CatAssign("Web Content Management Suite", 100, ONTARGET, "keywords"),
                new CatAssign("Enterprise Content Management Suite", 100, ONTARGET, "keywords"),
                new CatAssign("Site Deployment Services", 50, CANDIDATE, "keywords"),
                new CatAssign("Web Publisher", 50, CANDIDATE, "keywords"),
            });
            // The fourth CatAssign argument names the document attribute that should receive the
            // category; every assignment in this pass goes to keywords.
            udr.setExpectedCategoryAssigns(doc2, new CatAssign[]{
                new CatAssign("Site Deployment Services", 100, ONTARGET, "keywords"),
                                  });
            // clear=true removes this taxonomy and its assignments before the next pass; otherwise
            // the next pass's expectations would also have to list the categories left by this
            // one.
            doOnePass(udr, "taxo1.xml","Products Example", true, true);


            // Second taxonomy
            System.out.println("********************************");
            // With the second taxonomy, doc1 loses the Enterprise Content Management Suite
            // assignment and keeps the other three.
            udr.setExpectedCategoryAssigns(doc1, new CatAssign[]{
                new CatAssign("Web Content Management Suite", 100, ONTARGET, "keywords"),
                new CatAssign("Site Deployment Services", 50, CANDIDATE, "keywords"),
                new CatAssign("Web Publisher", 50, CANDIDATE,"keywords"),
            });
            udr.setExpectedCategoryAssigns(doc2, new CatAssign[]{
                new CatAssign("Site Deployment Services", 100, ONTARGET, "keywords"),
                                  });
            doOnePass(udr, "taxo2.xml","Products Example", true, true);


            // Third taxonomy
            System.out.println("********************************");
            // The third taxonomy adds an Enterprise assignment written to the authors attribute,
            // while the other categories still go to keywords.
            udr.setExpectedCategoryAssigns(doc1, new CatAssign[]{
                new CatAssign("Web Content Management Suite", 100, ONTARGET, "keywords"),
                new CatAssign("Enterprise", 100, ONTARGET,"authors"),
                new CatAssign("Site Deployment Services", 50, CANDIDATE,"keywords"),
                new CatAssign("Web Publisher", 50, CANDIDATE,"keywords"),
            });
            udr.setExpectedCategoryAssigns(doc2, new CatAssign[]{
                new CatAssign("Site Deployment Services", 100, ONTARGET, "keywords"),
                                  });
            doOnePass(udr, "taxo3.xml","Products Example", true, true);

        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
        System.out.println(me+" done....");
    }


    public void testCategoryAssignmentMode() throws Throwable{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();

        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docTwoCategories1.doc"));
        udr.startCISServer();
        try {
            udr.setExpectedCategoryAssigns(doc,new CatAssign[]{
                new CatAssign("Enterprise Content Management Suite", 100, ONTARGET),
            });
            // A production pass that is not cleared, so its assignments stay in the repository for
            // the checks further down.
            doOnePass(udr, "taxoTwoCategories1.xml", "Products Example", true, false);

            udr.setExpectedCategoryAssigns(doc,new CatAssign[]{
                new CatAssign("Enterprise", 75, CANDIDATE),
            });
            // A second, non-production pass under a different taxonomy name, also not cleared; its
            // own checks expect only the Enterprise candidate at 75.
            doOnePass(udr, "taxoTwoCategories2.xml","Products Example 2", false, false /*don't clear*/);  // no production
            final boolean SUMMARY_TO_DB = true;
            
            // The expectations are reset to those of the first pass, so the checks below verify
            // that after the non-production pass the stored assignments still match the production
            // result.
            udr.setExpectedCategoryAssigns(doc,new CatAssign[]{
                new CatAssign("Enterprise Content Management Suite", 100, ONTARGET),
            });
            // The summary check is done with true here, whereas doOnePass passes its prod flag to
            // the same check.
            udr.checkDmCatAssignCategoryAssignments(SUMMARY_TO_DB);
            udr.checkFolderLinkCategoryAssignments();
            udr.checkAttributeCategoryAssignments();
            // The last imported taxonomy is Products Example 2, so the first one has to be deleted
            // by name on the next line.
            udr.deleteLastImportedTaxonomy();
            udr.deleteTaxonomy("Products Example");
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    /**
     * Tests one simple classification on one Docset, of a document containing
     * metadata fields.
     */
    public void testMetadataClassification() throws Exception{
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();
        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docMetadataClassification.doc"));
        udr.startCISServer();
        try {
            udr.setExpectedCategoryAssigns(doc, new CatAssign[]{new CatAssign("Web Content Management Suite", 100, ONTARGET)});
            doOnePass(udr, "taxoMetadata.xml", "Products Example", true, true);
        }        
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }

    public void testFatalErrorOnDocset() throws Exception{
        // No expectations are registered; only the run status is checked.
        final UtilDfcReloaded udr = new UtilDfcReloaded();
        udr.cleanDocbase();

        udr.createTestDocument(getResources().getTestFile("docOneCategory1.doc"));
        udr.startCISServer();

        try {
            udr.importTaxonomy(getResources().getTestFile("taxoOneCategory.xml"), "Products Example");
            udr.synchronizeTaxonomy("Products Example", true);
            // Classify
            TextExtractionFatalErrorSimulator.orderFatalError(true);

            // With one document in the docset and a fatal extraction error, the run is expected to
            // finish with the status text completed with 1 error, not to abort.
            IDocsetRun docsetRun = udr.classifyDocset(true);
            System.out.println("docsetRun.getRunStatus()="+docsetRun.getRunStatus());
            assertEquals("Invalid DocsetRun status", "completed with 1 error", docsetRun.getRunStatus());
        }
        finally {
            // The order is withdrawn in finally, so it does not outlive this test even when the
            // assertion fails.
            TextExtractionFatalErrorSimulator.orderFatalError(false);
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    public void testLargeTaxonomyNames() throws Throwable {
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        // Cleanup docbase
        udr.cleanDocbase();
        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docLargeCatNames.txt"));
        // Three categories with very long names are all expected at score 75 with ONTARGET
        // strength.
        udr.setExpectedCategoryAssigns(doc,new CatAssign[]{
                new CatAssign("LargeCategoryName_1_0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", 75, ONTARGET),
                new CatAssign("LargeCategoryName_2_0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", 75, ONTARGET),
                new CatAssign("LargeCategoryName_3_0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", 75, ONTARGET),
            });
        udr.startCISServer();
        ICiManager ciManager = null;
        try {
            // clear=false keeps the three assignments, which clearAssignmentsByDocset must count
            // further down.
            doOnePass(udr, "taxoLargeCatNames.xml", "LargeCatNames", true, false);
            // Get Docset object id
            String query = "SELECT r_object_id FROM dm_docset WHERE object_name='" + udr.getDocsetName() + "'";
            String docsetId = null;
            IDfSession globalSession = udr.newSession();
            try {
                IDfCollection coll = new DfQuery(query).execute(globalSession, IDfQuery.DF_READ_QUERY);
                try {
                    // The assertion fails if no docset row exists; otherwise the first row's
                    // r_object_id is taken.
                    assertTrue("docset not found", coll.next());
                    docsetId = coll.getString("r_object_id");
                }
                finally {
                    // The collection is closed before the session is released, in nested finally
                    // blocks, even when the assertion fails.
                    coll.close();
                }
            }
            finally {
                udr.releaseSession(globalSession);
            }
            // Assignments cleanup with ICiDocProcessor.clearAssignmentsByDocset
            ciManager = udr.createCiManager();
            // The returned table reports what was cleared, and numAssigns must equal the three
            // assignments made by the pass above.
            Hashtable clearAssignResult = ciManager.getDocProcessor().clearAssignmentsByDocset(new DfId(docsetId), null, "%", false);
            // The expected value is the string 3, so the test relies on numAssigns being stored as
            // a String; an Integer would not be equal.
            assertEquals("assignment count", "3", clearAssignResult.get("numAssigns"));
        }
        finally{
            if (ciManager != null) ciManager.release();
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    public void testIteratorError() throws Exception  {
        // The same properties object is given to the helper and to the dummy factory, so both work
        // with the same settings.
        final CISProperties properties = new CISProperties();
        final UtilDfcReloaded udr = new UtilDfcReloaded(properties);
        udr.cleanDocbase();

        final IDfId doc1 = udr.createTestDocument(getResources().getTestFile("docOneCategory1.doc"));
        final IDfId doc2 = udr.createTestDocument(getResources().getTestFile("docOneCategory2.doc"));

        udr.setExpectedCategoryAssigns(doc1,new CatAssign[]{
                new CatAssign("Web Content Management Suite", 100, ONTARGET),
        });
        udr.setExpectedCategoryAssigns(doc2,new CatAssign[]{
                new CatAssign("Web Content Management Suite", 100, ONTARGET),
        });

        udr.importTaxonomy(getResources().getTestFile("taxoOneCategory.xml"),"Products Example");

        final DummyDfcContentFactory factory = new DummyDfcContentFactory(properties);
        // The dummy factory is configured with this iterator rate before the server is started
        // with it; the test then expects a plain completed status and all expected assignments
        // stored.
        factory.setDocHandleIteratorRate(0.6);
        // The server runs with the dummy factory instead of its default content factory.
        udr.startCISServer(factory);
        try {
            udr.synchronizeTaxonomy("Products Example", true);
            final boolean PROD = true;
            // The classification is called directly, not through doOnePass, so the returned run
            // status can be checked before the assignment check.
            IDocsetRun docsetRun = udr.classifyDocset(PROD);
            assertEquals("docset status", "completed", docsetRun.getRunStatus());
            final boolean SUMMARY_TO_DB = true;
            udr.checkDmCatAssignCategoryAssignments(SUMMARY_TO_DB);
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    public void testClassificationAndEntityDetection() throws Throwable {
        final CISProperties properties = new CISProperties();

        /*
         * Forces LUXID annotations to be sorted, so that the result is always
         * ordered the same way: the test would not be stable without sorted
         * annotations.
         */
        LuxidEntityDetectorUtil.sortAlphabetically(true);
        
        // The same properties object is shared with the session factory and the content factory
        // built below.
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true, properties);
        udr.cleanDocbase();
        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docEntityDetection.doc"));
        udr.setExpectedCategoryAssigns(doc,new CatAssign[]{
                new CatAssign("Finance",100,ONTARGET),
                new CatAssign("Business",100,ONTARGET),
                new CatAssign("Web",100,ONTARGET),
                });

        // use a dedicated ContentUpdater which retains the annotations so that
        // they can be checked against the reference.

        final CheckableAnnotationConsumer consumer = new CheckableAnnotationConsumer();
        final DfcContentSessionFactory sessionFactory = new DfcContentSessionFactory(properties);
        // The consumer is passed as the third CompoundContentUpdater argument, so the annotations
        // produced during the pass reach it and are kept for comparison.
        final ContentUpdater updater = new CompoundContentUpdater(new DfcContentUpdater(sessionFactory), null,consumer, null);
        // Starting the server with this factory makes every content update go through the compound
        // updater above.
        final ContentFactory factory = new DfcContentFactory(properties,updater);

        udr.startCISServer(factory);
        try {
            // The docset configuration is imported after the server starts and before the pass, so
            // the classification uses it.
            udr.importDocsetConfigurationFile(
                getResources().getFile("defaultConfigDocsetForEntityDetectionAndClassification.xml"));
            doOnePass(udr, "taxoEntityDetection.xml", "TaxoEntityDetection",
                true, true);
            // The sorted annotation text must match the stored reference named entityDetection.
            UtilTest.assertEqualRef("entityDetection",
                consumer.getFormatedAnnotations(),getResources());
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    /**
     * Checks that annotations are only generated for documents matching the
     * docset qualifier.
     */
    public void testAnnotationWithQualifier() throws Exception {
        final UtilDfcReloaded udr = new UtilDfcReloaded();
        udr.cleanDocbase();

        /*
         * Creates the test documents. One document must have a match for the
         * qualifier rule (should generate an annotation), and the other one
         * must not.
         */
        final File file1 = getResources().getTestFile("docAttribute.doc"); // must be qualified
        final File file2 = getResources().getTestFile("docEntityDetection.doc"); // must not be qualified
        // The two documents differ in their title value; with the qualifier configuration below,
        // doc1 is expected to get one annotation and doc2 none.
        final IDfId doc1 = udr.createTestDocument(file1,new String[]{"I am the title"},new String[]{"title"});
        final IDfId doc2 = udr.createTestDocument(file2,new String[]{"I am NOT the title"},new String[]{"title"});

        // The session is opened before the server starts and is used afterwards to count the
        // annotations of each document.
        final IDfSession session = udr.newSession();
        udr.startCISServer();
        try {
            // Set the docset properties
            udr.importDocsetConfigurationFile(getResources().getTestFile("docsetQualifier.xml"));

            // The assignments are not cleared, so the annotations are still there when they are
            // counted.
            doOnePass(udr, "taxoQualifier.xml","Qualifier taxo",true,false);

            assertAnnotationCount(1,doc1,session);
            assertAnnotationCount(0,doc2,session);
        }
        finally {
            udr.releaseSession(session);
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }

    public void testMetadataExtraction() throws Throwable {
        final CISProperties properties = new CISProperties();
        
        final UtilDfcReloaded udr = new UtilDfcReloaded(properties);
        udr.cleanDocbase();
        
        final File file = getResources().getTestFile("docMetadataExtraction.doc");
        IDfId docId = udr.createTestDocument(file);
        // The extraction rules are imported before the server starts, so they are in place when
        // the pass runs.
        udr.importMetadataExtractionRules(getResources().getTestFile("metadata_rules.xml"));
        
        final IDfSession session = udr.newSession();
        udr.startCISServer();
        try {
            udr.importDocsetConfigurationFile(getResources().getTestFile("docsetMetadataExtraction.xml"));
            // With a null taxonomy file, doOnePass skips the import and synchronization and only
            // classifies and checks with the imported docset configuration.
            doOnePass(udr,null,null,true,false);
            
            // The document is read again after the pass, so the attribute values are the ones
            // written by the server.
            final IDfSysObject doc = (IDfSysObject) session.getObject(docId);

            final StringBuilder result = new StringBuilder();
            // Builds one block per attribute: a header line, each repeating value on its own line,
            // then a blank line; for example, a single title value X gives Attribute: title, X,
            // and an empty line.
            for (String attribute : new String[]{"title","authors","subject"}) {
                result.append("Attribute: ").append(attribute).append('\n');
                int count = doc.getValueCount(attribute);
                for (int i = 0; i < count; i++) {
                    result.append(doc.getRepeatingString(attribute, i)).append('\n');
                }
                result.append('\n');
            }
            
            // The reference file is chosen by the document's object name.
            UtilTest.assertEqualRef(doc.getObjectName(), result.toString(), getResources());
        }
        finally {
            udr.releaseSession(session);
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }
    
    public void testDirectTef() throws Exception {
        final CISProperties properties = new CISProperties();
        
        final UtilDfcReloaded udr = new UtilDfcReloaded(properties);
        udr.cleanDocbase();
        
        final File file = getResources().getTestFile("docDirectTef.txt");
        udr.createTestDocument(file);
        // The taxonomy is imported through the direct import path before the server starts, and no
        // taxonomy file is passed to doOnePass.
        udr.importDirectTefTaxonomy(getResources().getTestFile("taxoDirectTef.xml"));
        
        final CheckableAnnotationConsumer consumer = new CheckableAnnotationConsumer();
        final DfcContentSessionFactory sessionFactory = new DfcContentSessionFactory(properties);
        // Same updater chain as in the entity detection test: the consumer keeps the annotations
        // so they can be compared with the reference.
        final ContentUpdater updater = new CompoundContentUpdater(new DfcContentUpdater(sessionFactory), null,consumer, null);
        final ContentFactory factory = new DfcContentFactory(properties,updater);

        udr.startCISServer(factory);
        try {
            udr.importDocsetConfigurationFile(getResources().getTestFile("docsetDirectTef.xml"));
            doOnePass(udr,null,null,true,false);

            // The reference file is named after the input file.
            UtilTest.assertEqualRef(file.getName(), consumer.getFormatedAnnotations(), getResources());
        }
        finally {
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }
    
    public void testXcpBamIntegration() throws Exception {
        // Test is disabled: it needs manual environment settings.
        boolean TEST_ENABLED=false;
        // The method only prints a message and makes no assertion, so it passes without touching
        // the repository.
        System.out.println("TestClassificationWithDfcReloaded.testXcpBamIntegration DISABLED (needs manual environment settings)");
    }


    public void testClearAnnotations() throws Exception {
        final CISProperties properties = new CISProperties();
        final UtilDfcReloaded udr = new UtilDfcReloaded(properties);
        udr.cleanDocbase();
        final File file = getResources().getTestFile("docDirectTef.txt");
        IDfId docId = udr.createTestDocument(file);
        udr.importDirectTefTaxonomy(getResources().getTestFile("taxoDirectTef.xml"));
        final IDfSession session = udr.newSession();
        udr.startCISServer();
        // A separate client connection to the local server on the configured port, used to send
        // the clear command; it is released in the finally block.
        final CISClientManager manager = new CISClientManager("localhost", ServerProperty.SERVER_PORT.getIntValue(properties));

        try {
            udr.importDocsetConfigurationFile(getResources().getTestFile("docsetDirectTef.xml"));
            doOnePass(udr,null,null,true,false);

            // No test on tef (done in testDirectTef)

            String dql = String.format("SELECT count(*) AS result FROM dm_object_annotations WHERE ann_object_id='%s'",docId.getId());
            // The same query is run before and after the clear command, so the two counts can be
            // compared.
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                assertTrue(collection.next());
                // The pass is expected to leave two annotations on the document.
                assertEquals("detected count",2,collection.getInt("result"));
            }
            finally {
                collection.close();
            }

            IDfId docsetId = udr.getDocsetId();
            // The clear command runs in production mode on the whole docset.
            manager.sendCommand(new ClearAssignmentsDocsetCommand(docsetId.getId(),CommandExecutionMode.PRODUCTION));

            // The second count runs only after this three-second pause, giving the server time to
            // process the command it was sent.
            Thread.sleep(3000);

            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                assertTrue(collection.next());
                // After the clear command, no annotation may remain for the document.
                assertEquals("cleared count",0,collection.getInt("result"));
            }
            finally {
                collection.close();
            }
        }
        finally {
            udr.releaseSession(session);
            manager.release();
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }

    /**
     * Test ICiDocProcessor.suggestMetadata can be invoked several times while
     * a taxonomy synchronization is still running.
     */
    public void testMultiSuggestMetadata() throws Exception {
        // Returns early, without touching the repository, when the long synchronization test is
        // configured to be skipped.
        if (UtilTest.isSkippedTest("Long taxonomy synchronization")) return;

        // Number of suggestMetadata calls made while the synchronization is still running.
        final int NB_PROCESSING=4; // changes this for stress testing
        final String TAXONOMY_TEST_NAME = "Science and Engineering";
        final UtilDfcReloaded udr = new UtilDfcReloaded(true,true);
        udr.cleanDocbase();
        final IDfId doc = udr.createTestDocument(getResources().getTestFile("docMultiSuggestMetadata.txt"));

        // Import taxonomy
        udr.importTaxonomy(getResources().getTestFile("taxoLarge.xml"), TAXONOMY_TEST_NAME);

        ICiManager ciManager = udr.createCiManager();
        // The waiter is wrapped around the standard content factory, so the test can see when the
        // taxonomy synchronization has finished.
        final ContentWaiter cw = new ContentWaiter();
        ContentFactory dfc =new DfcContentFactory(udr.getProperties());
        dfc = new ListeningContentFactory(dfc, cw, null);
        udr.startCISServer(dfc);

        try {
            // The first synchronization is called with its third argument true, which requires
            // content updates.
            udr.synchronizeTaxonomy(TAXONOMY_TEST_NAME, true, true); // require content updates
            // The waiter is reset so that its completion state reflects only the second
            // synchronization.
            cw.reset();
            // The assertion below needs this call to return before the synchronization completes;
            // otherwise the suggestions would not overlap with it.
            udr.synchronizeTaxonomy(TAXONOMY_TEST_NAME, true, false);
            for (int i = 0; i < NB_PROCESSING; i++) {
                IMetadataSet result = ciManager.getDocProcessor().suggestMetadata(doc, null, 0xFF, "development");
                // Each suggestion must return exactly one category assignment, Aerospace
                // Engineering, whether or not the synchronization is still running.
                assertEquals("assign count", 1, result.getMetadataCount(1));
                ICategoryMetadata element = (ICategoryMetadata) result.getMetadata(1).get(0);
                assertEquals("category name", "Aerospace Engineering", element.getCategoryName());
            }
            // Fails if the synchronization finished before the suggestions were made, since then
            // they did not overlap with it.
            assertFalse("Taxonomy synchronization has finished before suggest metadata", cw.isTaxoSynchroComplete());
            // Waits for the synchronization to end before the server is stopped and the repository
            // cleaned.
            cw.waitTaxoSynchroComplete();
            assertTrue("Taxonomy synchro not complete", cw.isTaxoSynchroComplete());
        }
        finally{
            ciManager.release();
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }


    // ------------------------- Private Methods ------------------------------


    private void doOnePass(UtilDfcReloaded udr, String taxoFile, String taxoName, boolean prod, boolean clear) throws Exception {
        // The caller name prefixes the progress lines, so the console output shows which test ran
        // each pass.
        String me = UtilDfcReloaded.getCaller();
        // A null taxonomy file skips the import and synchronization and classifies with whatever
        // taxonomy the docset already uses.
        if (taxoFile != null) {
            // Import and synchronize the taxonomy
            final File taxo=getResources().getTestFile(taxoFile);
            System.out.println(me+" Importing taxonomy "+taxo.getAbsolutePath());
            udr.importTaxonomy(taxo, taxoName);
            udr.synchronizeTaxonomy(taxoName, prod);
        }
        // The cleanup in the finally block runs even when classification or a check fails, so the
        // next pass or test does not see this pass's taxonomy or assignments.
        try {
            // Classify
            System.out.println(me + " Launching docset classification");
            udr.classifyDocset(prod);
            // Check category assignments
            System.out.println(me + " checking category assignments (relation, folder link, attributes)");
            // Assignments are checked in three places: assignment objects, folder links and
            // document attributes; the first check takes the prod flag.
            udr.checkDmCatAssignCategoryAssignments(prod);
            udr.checkFolderLinkCategoryAssignments();
            udr.checkAttributeCategoryAssignments();
        }
        finally{
            if (clear) {
                System.out.println(me+" removing taxonomy");
                // The taxonomy is deleted before the docset assignments are cleared, both in the
                // same mode as the pass.
                udr.deleteLastImportedTaxonomy();
                System.out.println(me+" clearing assignments");
                udr.clearDocsetAssignments(prod);
            }
        }
    }


    /**
     * Counts the annotations attached to one document through a count query and asserts the
     * expected number.
     */
    private static void assertAnnotationCount(final int count,final IDfId id, final IDfSession session) throws DfException {
        // Count annotations from dm_object_annotations
        int found = 0;
        final String dql = String.format("SELECT COUNT(*) AS res FROM dm_object_annotations WHERE ann_object_id='%s'",id.getId());
        final IDfQuery query = new DfQuery(dql);
        final IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        try{
            // A count query without grouping returns exactly one row, so the result of next() is
            // not checked.
            collection.next();
            found = collection.getInt("res");
        }
        finally {
            collection.close();
        }
        assertEquals("wring annotation count",count,found);
    }


    // --------------------------- Nested Classes -----------------------------


    /**
     * AnnotationConsumer which retains the consumed annotations.
     */
    private static class CheckableAnnotationConsumer implements AnnotationConsumer {

        /**
         * Collects annotations from every document and every call; nothing removes entries, so the
         * list holds everything produced while the server ran.
         */
        private final Collection<Annotation> m_annotations = new ArrayList<Annotation>();


        @Override
        public void consumeAnnotations(final DocHandle docHandle,final Collection<Annotation> annotations,
            final Collection<AnnotationListener> annotationListeners) {
            // The annotations from each call are appended to those already kept.
            m_annotations.addAll(annotations);
        }

        /**
         * Removal requests leave the kept list untouched, so annotations collected earlier remain
         * part of the output.
         */
        @Override
        public void removeAnnotations(final DocHandle docHandle,final Collection<AnnotationListener> annotationListeners) throws ContentException {
            // do nothing
        }

        /**
         * Asserts every kept annotation has a confidence of at least 1, then copies and sorts
         * them, so the text is stable whatever order they arrived in.
         */
        public String getFormatedAnnotations(){
            if (m_annotations == null) return "No annotation";
            for (final Annotation entity : m_annotations) {
                Assert.assertTrue("Invalid annotation confidence="+entity.getConfidence(),entity.getConfidence() >= 1);
            }
            final List<Annotation> entityList = new ArrayList<Annotation>(m_annotations);
            Collections.sort(entityList, ANNOTATION_COMPARATOR);
            final StringBuilder formatedEntities = new StringBuilder();
            formatedEntities.append("Relevant annotations:\n");
            formatSortedEntities(entityList, formatedEntities);
            return formatedEntities.toString();
        }

        // Static Methods

        private static void formatSortedEntities(final List<Annotation> annotations, final StringBuilder formatedEntities) {
            // Each annotation becomes a line of its type, its path, occ= with the number of
            // positions when positions exist, and conf= with its confidence; for example, an
            // annotation with two positions ends with occ=2 and then conf=.
            for (final Annotation annotation : annotations) {
                // Add an entity
                formatedEntities.append('\n');
                formatedEntities.append(annotation.getType());
                formatedEntities.append(" ").append(annotation.getPath());
                if (annotation.getPositions() != null) {
                    formatedEntities.append(" occ=").append(annotation.getPositions().size());
                }
                // offsets are not displayed
                formatedEntities.append(" conf=").append(annotation.getConfidence());
            }
        }

    }

    /**
     * Orders annotations by their toString text, so the sort follows whatever Annotation.toString
     * produces; annotations with equal text keep their relative order because Collections.sort is
     * stable.
     */
    private static final Comparator<Annotation> ANNOTATION_COMPARATOR = new Comparator<Annotation>(){
        @Override
        public int compare(final Annotation e1, final Annotation e2) {
            return e1.toString().compareTo(e2.toString());
        }
    };
}
