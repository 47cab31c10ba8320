/*
 * Integration tests that run a file-based docset through a started server, then check what the
 * server wrote back to the repository. Each test cleans the repository, creates one repository
 * document per matching test file, copies that test's docset property files into a temporary
 * folder, and may import extra configuration such as a taxonomy, metadata rules or a docset
 * configuration file. It then starts the server with this object as docset listener. The listener
 * callbacks and the waiting method share m_docset_state under this object's monitor, so the test
 * blocks until termination is reported. It then checks the run properties file and compares
 * repository attributes with reference output.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.annotation.IAnnotationAspect;
import com.seldevia.cis.service.internal.adapter.listener.DocSetExecutionListener;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.Resources;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import junit.framework.Assert;

public class TestDfcFileDocsetData extends ServiceTestCase implements DocSetExecutionListener
{

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); each of the up to two waits uses it,
     * so one run can block for up to ten minutes before failing.
     */
    private static final long DOCSET_EXECUTION_TIMEOUT = 5 * 60 * 1000;

    // Common attributes for all tests.
    private final CISProperties m_properties = new CISProperties();
    /**
     * Folder under the resources' temporary directory that receives the docset property files; its
     * absolute path becomes the server's file docset directory.
     */
    private final File m_docsetDir;
    /**
     * Assigned anew at the start of each test; the setup and check helpers use it, so they must
     * only run after that assignment.
     */
    private UtilDfcReloaded m_reloaded;
    
    // Temporary attributes for each test.
    private DocSetExecutionState m_docset_state;
    
    public TestDfcFileDocsetData() throws IOException, ConfigurationException
    {
        ServerProperty.validate(m_properties);
        
        m_docsetDir = new File(getResources().getTmpDir(), "file_docset");    
        // The folder is created only when missing, and construction fails through the assertion if
        // mkdirs returns false.
        if (!m_docsetDir.exists())
            Assert.assertTrue("Fail in creating " + m_docsetDir.getName() + " folder ", m_docsetDir.mkdirs());
    
        // Points the server at m_docsetDir, so the files that createFileDocset copies there are
        // the docsets the server runs.
        m_properties.setProperty_FOR_TESTS_ONLY(
                ServerProperty.FILE_DOCSET_DIR.getName(), m_docsetDir.getAbsolutePath());
    }
    
    public void testEntityDetection() throws Throwable
    {
        int TEST_INDEX = 0;
        System.out.println("\n\nTestDfcFileDocsetData.testEntityDetection initializing...");
        
        // Only the count is checked here; setUpTestFileDocset lists the same files again to create
        // the documents.
        File[] testDocuments = getResources().listTestFiles(new String[] {"test0_document"}, true);
        Assert.assertTrue("No test file found", testDocuments.length != 0);
        
        m_reloaded = new UtilDfcReloaded(m_properties);
        // Starts from a cleaned repository; the finally block below cleans it again after the run.
        m_reloaded.cleanDocbase();
        
        List<IDfId> docIds = setUpTestFileDocset(TEST_INDEX);
        
        // Reset before the server starts, because the listener may report the start or the
        // termination as soon as startCISServer runs; setting it afterwards could overwrite a
        // TERMINATED already received.
        m_docset_state = DocSetExecutionState.STOPPED;
        m_reloaded.startCISServer(this);
        
        try
        {
            System.out.println("TestDfcFileDocsetData.testEntityDetection waiting docset completion...");
            // Returns once the listener has reported termination, or fails the test on timeout or
            // on an unexpected state.
            waitAndCheckDocSetExecutionStartedAndOrTerminated();
            System.out.println("TestDfcFileDocsetData.testEntityDetection checking...");
            
            checkDocSetExecutionFile(TEST_INDEX);
            checkEntityDetectionInRepository(docIds);
        }
        finally
        {
            // Stopping and cleaning in finally also runs when a wait or a check fails, so the next
            // test does not find a running server or leftover documents.
            m_reloaded.stopCISServer();
            m_reloaded.cleanDocbase();
        }
        
    }

    /**
     * Similar to {@link #testEntityDetection} but after importing a taxonomy used for annotation
     */
    public void testAnnotations() throws Throwable
    {
        int TEST_INDEX = 1;
        System.out.println("\n\nTestDfcFileDocsetData.testAnnotation initializing...");
        
        File[] testDocuments = getResources().listTestFiles(new String[] {"test1_document"}, true);
        Assert.assertTrue("No test file found", testDocuments.length != 0);
        
        m_reloaded = new UtilDfcReloaded(m_properties);
        m_reloaded.cleanDocbase();
        
        List<IDfId> docIds = setUpTestFileDocset(TEST_INDEX);
        
        // Unlike testEntityDetection, a docset configuration file for this index is imported after
        // the documents and docset files are in place.
        createConfigurationDocsetFile(TEST_INDEX);
        
        final String taxoName = "sampletaxonomy";
        // The same name must reach locallySynchronizeTaxonomy, which looks the taxonomy up by
        // object_name.
        m_reloaded.importTaxonomy(getResources().getTestFile("TEFsampletaxonomy.xml"),taxoName);

        // Triggers writetaxosnapshot explicitly so that annotation is ready
        locallySynchronizeTaxonomy(taxoName);
        
        m_docset_state = DocSetExecutionState.STOPPED;
        m_reloaded.startCISServer(this);
        
        try
        {
            System.out.println("TestDfcFileDocsetData.testAnnotation waiting docset completion...");
            waitAndCheckDocSetExecutionStartedAndOrTerminated();
            System.out.println("TestDfcFileDocsetData.testAnnotation checking...");
            
            checkDocSetExecutionFile(TEST_INDEX);
            checkEntityDetectionInRepository(docIds);
        }
        finally
        {
            m_reloaded.stopCISServer();
            m_reloaded.cleanDocbase();
        }
        
    }


    /**
     * Imports metadata extraction rules, runs the docset, and then compares the title and authors
     * attributes of each document with its reference output.
     */
    public void testMetadataExtraction() throws Throwable
    {
        int TEST_INDEX = 2;
        
        File[] testDocuments = getResources().listTestFiles(new String[] {"test2_document"}, true);
        Assert.assertTrue("No test file found", testDocuments.length != 0);
        
        m_reloaded = new UtilDfcReloaded(m_properties);
        m_reloaded.cleanDocbase();
        
        List<IDfId> docIds = setUpTestFileDocset(TEST_INDEX);
        
        m_reloaded.importMetadataExtractionRules(getResources().getTestFile("metadata_rules.xml"));        
        
        createConfigurationDocsetFile(TEST_INDEX);
        
        m_docset_state = DocSetExecutionState.STOPPED;
        m_reloaded.startCISServer(this);
        
        try
        {
            waitAndCheckDocSetExecutionStartedAndOrTerminated();
            checkDocSetExecutionFile(TEST_INDEX);
            
            // The reference text for each document lists both attributes in this order, with
            // values sorted; see checkMetadataExtractionInRepository.
            checkMetadataExtractionInRepository(docIds, new String[]{"title", "authors"});
            
        }
        finally
        {
            m_reloaded.stopCISServer();
            m_reloaded.cleanDocbase();
        }
        
    }


    /**
     * Overrides {@link DocSetExecutionListener} as need to check test docset
     */
    @Override
    public synchronized void receiveExecutionStarting(String docSetName, Date startDate, int generation)
    {
        // Events for docsets whose names do not start with "test" are ignored, so other docsets
        // the server runs leave the state unchanged.
        if (!docSetName.startsWith("test"))
            return;
        System.out.println("TestDfcFileDocsetData.receiveExecutionStarting");
        m_docset_state = DocSetExecutionState.STARTED;
        // notify wakes the thread blocked in waitAndCheckDocSetExecutionStartedAndOrTerminated;
        // both methods are synchronized on this object, so the state change is visible to it.
        notify();
    }

    
    /**
     * Overrides {@link DocSetExecutionListener} as need to check test docset
     */
    @Override
    public synchronized void receiveExecutionTerminated(String docSetName, int generation)
    {
        if (!docSetName.startsWith("test"))
            return;        
        System.out.println("TestDfcFileDocsetData.receiveExecutionTerminated");
        m_docset_state = DocSetExecutionState.TERMINATED;
        notify();
    }

    /**
     * Import the documents and the docset. 
     */
    private List<IDfId> setUpTestFileDocset(int testIndex) throws IOException, DfException,
            ConfigurationException, InterruptedException
    {
        // For testIndex 1 the filter is "test1_document"; the returned ids follow the order of
        // this array.
        File[] docs = getResources().listTestFiles(new String[] {"test"+testIndex+"_document"}, true);

        // Create a document for each test file document
        List<IDfId> ids = new ArrayList<IDfId>();
        for (File doc : docs)
        {
            IDfId id = m_reloaded.createTestDocument(doc);
            ids.add(id);
        }
        
        // Create a docset
        createFileDocset(testIndex);

        return ids;
    }
    
    private void createConfigurationDocsetFile(int testIndex) throws IOException, DfException
    {
        File file = getResources().getTestFile("test"+testIndex+"_docset.xml");
        m_reloaded.importDocsetConfigurationFile(file);
    }

    /**
     * Empties m_docsetDir, copies the property files of this test into it, and forces the docset
     * name on m_reloaded.
     */
    private void createFileDocset(int testIndex) throws IOException
    {
        // cleans test docset folder
        for (File f : m_docsetDir.listFiles())
            f.delete();
        
        // Selects files whose names match both "test<N>_docset_" and ".properties"; the assertion
        // requires two or three of them.
        File[] docsetFiles = getResources().listTestFiles(
                new String[]{"test"+testIndex+"_docset_", ".properties"}, Resources.FilterOperator.AND, true);
        Assert.assertTrue("Only one docset per test is allowed",
                docsetFiles.length <= 3 && docsetFiles.length >= 2);
        
        // copies to folder and takes one of these confs
        for (File docsetConfFile : docsetFiles)
            FileUtil.copyFile(docsetConfFile, new File(m_docsetDir, docsetConfFile.getName()));
        // The conf file's name, with its "_conf.properties" suffix passed as the part to strip,
        // gives the docset name forced on m_reloaded.
        File docsetConfFile = getResources().getTestFile("test"+testIndex+"_docset_conf.properties");
        String docsetName = DfcFileContentId.extractBaseNameFromFileName(docsetConfFile.getName(), "_conf.properties");
        m_reloaded.forceDocsetName(docsetName);
    }

    
    /**
     * Writes a snapshot of the named taxonomy directly through the content classes, using a
     * session from m_reloaded that is released in finally even if the lookup or the write fails.
     */
    private void locallySynchronizeTaxonomy(String taxonomyName) throws DfException, ContentException
    {
        IDfSession idfSession = m_reloaded.newSession();
        try
        {
            // single quotes are doubled so the name stays a DQL literal
            IDfId idfTaxonomyId = idfSession.getIdByQualification(
                    "dm_taxonomy where object_name='"+taxonomyName.replace("'", "''")+"'");
            ContentSession cs = new DfcContentSession(idfSession, null, new DfcSessionPinger());
            ContentId cId = new DfcRepositoryContentId(idfTaxonomyId, null);
            // The handle is built in PRODUCTION mode with the same properties the server uses.
            DfcTaxonomyHandle taxonomyHandle = new DfcTaxonomyHandle(cId, ExecutionMode.PRODUCTION, m_properties);
            taxonomyHandle.writeTaxonomySnapshot(cs);
        }
        finally
        {
            m_reloaded.releaseSession(idfSession);
        }
    }
    
    
    /**
     * Example with STARTED then TERMINATED: the first wait wakes on STARTED, the second on
     * TERMINATED, and the method returns. If TERMINATED arrived before the call, it returns at
     * once. If a wait ends by timeout, the state is unchanged and the check after it fails the
     * test.
     */
    private synchronized void waitAndCheckDocSetExecutionStartedAndOrTerminated() throws InterruptedException
    {
        if (m_docset_state == DocSetExecutionState.TERMINATED)
            return;
        wait(DOCSET_EXECUTION_TIMEOUT);
        if (m_docset_state == DocSetExecutionState.TERMINATED)
            return;
        if (m_docset_state != DocSetExecutionState.STARTED)
            fail("Docset unexpected state " + m_docset_state);
        wait(DOCSET_EXECUTION_TIMEOUT);
        if (m_docset_state != DocSetExecutionState.TERMINATED)
            fail("Docset unexpected state " + m_docset_state);
    }
    
    /**
     * For each conf file in m_docsetDir whose path contains "test<N>", the matching run file is
     * found by swapping the suffix (x_conf.properties becomes x_run.properties). Its
     * docset.run.status must be "completed", and at least one such file must exist.
     */
    private void checkDocSetExecutionFile(int testIndex) throws IOException
    {
        boolean found = false;
        
        File[] confFiles = m_docsetDir.listFiles(DfcDocSetFilenameFilter.CONF_FILTER); 
        for (File file : confFiles)
        {
            String nameFileRun = file.getPath().replace("_conf.properties", "_run.properties");
            // The match is made on the full path string, not only on the file name.
            if (!nameFileRun.contains("test" + testIndex))
                continue;
            
            File fileRun = new File(nameFileRun);
            Assert.assertTrue("Corresponding run file not found with " + fileRun, fileRun.exists());
            Properties properties = new Properties();
            // The stream is closed in finally so the file is released even if load throws.
            FileInputStream in = new FileInputStream(fileRun);
            try
            {
                properties.load(in);
            }
            finally
            {
                in.close();
            }
            Assert.assertEquals("docset status", "completed",
                    properties.getProperty("docset.run.status"));
            found = true;
        }
        assertTrue("docset not completed", found);
    }

    /**
     * Each document is read in its own session, which is released in finally before the next
     * document.
     */
    private void checkEntityDetectionInRepository(List<IDfId> ids)
                throws DfException, IOException
    {
        for (IDfId repoDocId : ids)
        {
            IDfSession session = m_reloaded.newSession();
            try
            {
                session.flushCache(false);
                IDfSysObject doc = (IDfSysObject) session.getObject(repoDocId);
                ((IAnnotationAspect) doc).forceAnnotationReturnState(true);
    
                String docName = doc.getObjectName();
                
                assertTrue("Attribute keywords not found in doc " + docName, doc.hasAttr("keywords"));
    
                // Keyword values are sorted and joined one per line, so the comparison does not
                // depend on the order in which they were stored.
                List<String> detectedEntities = getAllRepeatingStrings(doc, "keywords");
                Collections.sort(detectedEntities);
    
                StringBuilder builder = new StringBuilder();
                for (String s : detectedEntities)
                    builder.append(s).append('\n');
    
                // The reference is looked up by the document's object name, so each document needs
                // its own reference entry.
                UtilTest.assertEqualRef(docName, builder.toString(), getResources());
            }
            finally
            {
                m_reloaded.releaseSession(session);
            }
        }
    }
    
    /**
     * Unlike checkEntityDetectionInRepository, one session serves all documents. For each document
     * the text reads "Attribute: title", its sorted values one per line, a blank line, then the
     * same for authors.
     */
    private void checkMetadataExtractionInRepository(List<IDfId> ids, String[] attributes)
            throws DfException, IOException
    {
        IDfSession session = m_reloaded.newSession();
        try
        {
            session.flushCache(false);
            
            for (IDfId id : ids)
            {
                IDfSysObject doc = (IDfSysObject) session.getObject(id);
                
                StringBuilder builder = new StringBuilder();
                for (String attribute : attributes)
                {
                    builder.append("Attribute: ").append(attribute).append('\n');
                    List<String> values = getAllRepeatingStrings(doc, attribute);
                    Collections.sort(values);
                    for (String s : values)
                        builder.append(s).append('\n');
                    builder.append('\n');
                }
                UtilTest.assertEqualRef(doc.getObjectName(), builder.toString(), getResources());
            }
        }
        finally
        {
            m_reloaded.releaseSession(session);
        }
    }
    
    /**
     * Reads indices 0 through count - 1 in stored order; an attribute with no values yields an
     * empty list.
     */
    private static List<String> getAllRepeatingStrings(IDfSysObject doc, String attributeName) throws DfException
    {
        List<String> allRepeatingStrings = new ArrayList<String>();
        int count = doc.getValueCount(attributeName);
        for (int i = 0 ; i < count ; i++)
            allRepeatingStrings.add(doc.getRepeatingString(attributeName, i));
        return allRepeatingStrings;
    }

    /**
     * STOPPED is set by the tests before the server starts; STARTED and TERMINATED are set only by
     * the listener callbacks.
     */
    private enum DocSetExecutionState
    {
        STOPPED,
        STARTED,
        TERMINATED
    }

}
