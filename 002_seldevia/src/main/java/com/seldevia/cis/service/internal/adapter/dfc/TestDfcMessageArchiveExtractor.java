package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.emf.CisEmfImporter;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.internal.extraction.TestStellentTextExtractor;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tests extraction from message archive objects.
 */
public class TestDfcMessageArchiveExtractor extends ServiceTestCase {

    /** EMF file to be used throughout the unittest. */
    private static final String SIMPLE_EMF_FILE = "48FBE671BF2E7ECF2449533C.EMCMF";
    private static final String LARGE_EMF_FILE = "48FC06AE7F42423C7B210DB3.EMCMF";
    private static final String SENT_EMF_FILE = "48FFA25150BF63BBEC8CF3DC.EMCMF";
    
    private static final String EMF_FILE_WITH_TEXT_AND_WORD_ATTACHMENTS = "49383D72AE3B0B0D6BC11490.EMCMF";
    private static final String EMF_FILE_WITH_EMF_ATTACHMENTS = "491E16BCF65680FAA4385361.EMCMF";
    private static final String EMF_FILE_WITH_MULTI_LEVEL_EMF_ATTACHMENTS = "49221FDCE0F29B3557D526A4.EMCMF";
    private static final String LARGE_EMF_FILE_WITH_ATTACHMENT = "49AEEE755AD9A91D042CBF9B.EMCMF";
    private static final String EMF_FILE_WITH_LARGE_ATTACHMENT = "49AEF17EBB19706CB79AC8D6.EMCMF";
    private static final String EMF_FILE_FOR_ATTACHMENT_MODE = "4921F3CAC30DACEDDB6EC6C0.EMCMF";
    private static final String EMF_FILE_W_UNKNOWN_FORMAT_ATTACHMENT = "4A721C1679F8EB1473206EE5.EMCMF";
    
    /**
     * The import folder is named after this test class, so the imported objects for this class
     * share a single folder.
     */
    private static final String DOC_FOLDER_PATH =
        "/CIS_unittests/" + UtilTest.getTestName(TestDfcMessageArchiveExtractor.class);
    
    private final CISProperties m_cisProperties;
    private final CisEmfImporter m_emfImporter;
    private final DfcContentFactory m_contentFactory;
    
    /** String buffer to hold extracted text in memory */
    private CharBuffer m_contentBuffer;
    
    /** Map to provide storage for properties from extraction */
    private final Map<String, String> m_propertyList = new TreeMap<String, String>();

    /** DocContentReader used for accessing doc objects */
    private DocContentReader m_docContentReader;

    /**
     * Creates an DfcContentFactory and an CISProperties object for this test.
     * 
     * @throws ConfigurationException
     * @throws IOException
     * @throws DfException
     * @throws ContentException 
     */
    public TestDfcMessageArchiveExtractor() throws ConfigurationException, IOException, DfException, ContentException {
        m_cisProperties = new CISProperties();
        m_contentFactory = new DfcContentFactory(m_cisProperties);
        m_emfImporter = new CisEmfImporter(DOC_FOLDER_PATH);
    }
    
    @Override
    protected void doSetUp() throws Exception {
        // Runs before every test, paired with deInitialize in doTearDown.
        m_contentFactory.initialize(null);
        
        // The buffer and reader are created only while the buffer is still null, so repeated setUp
        // calls on the same instance keep the same buffer object.
        if (m_contentBuffer == null) {
            m_contentBuffer = UtilBuffer.createTextBuffer();
            m_docContentReader = new DocContentReader(m_cisProperties);
        }
    }

    @Override
    protected void doTearDown() throws Exception {

        // Imported archive objects are removed before the content factory is de-initialized, which
        // undoes the initialize call in doSetUp.
        m_emfImporter.deleteMessageArchiveObjects(false);
        m_contentFactory.deInitialize();
        
        super.doTearDown();
    }

    /**
     * Tests the basic extraction from message archive objects.
     * 
     * @throws ContentException
     * @throws IOException
     * @throws DfException
     * @throws ConfigurationException
     */
    public void testSimpleExtraction() throws ConfigurationException, DfException, ContentException, IOException {
        checkExtraction(getResources().getTestFile(SIMPLE_EMF_FILE), false);
        checkExtraction(getResources().getTestFile(SENT_EMF_FILE), false);
    }
    
    
    /**
     * Tests the basic extraction from message archive objects in attachment mode
     * 
     * @throws ContentException
     * @throws IOException
     * @throws DfException
     * @throws ConfigurationException
     */
    public void testAttachmentMode() throws ConfigurationException, DfException, ContentException, IOException {
        
        // pre-existing content should not be erased when doing attachment extraction
        final String preExistingContent = "pre existing content";
        // The buffer is seeded before checkExtraction; attachment-mode extraction must append to
        // this text rather than replace it.
        TestStellentTextExtractor.setPreExistingContent(preExistingContent, m_contentBuffer);
        
        // add test properties to map that should be ignored in attachment mode
        m_propertyList.clear();
        // These entries are left in the map because attachment mode calls extract without the map,
        // so they should still be present afterwards.
        m_propertyList.put("key1", "value1");
        m_propertyList.put("key2", "value2");
        
        checkExtraction(getResources().getTestFile(EMF_FILE_FOR_ATTACHMENT_MODE), true);
    }
    

    /**
     * Tests the extraction from EMF files with attachments.
     * 
     * @throws ContentException
     * @throws IOException
     * @throws DfException
     * @throws ConfigurationException
     */
    public void testAttachmentExtraction() throws ConfigurationException, DfException, ContentException, IOException {
        checkExtraction(getResources().getTestFile(EMF_FILE_WITH_EMF_ATTACHMENTS), false);
        checkExtraction(getResources().getTestFile(EMF_FILE_W_UNKNOWN_FORMAT_ATTACHMENT), false);
        checkExtraction(getResources().getTestFile(EMF_FILE_WITH_TEXT_AND_WORD_ATTACHMENTS), false);
        checkExtraction(getResources().getTestFile(EMF_FILE_WITH_MULTI_LEVEL_EMF_ATTACHMENTS), false);
    }

    
    /**
     * Tests the eMail extraction with the maximun limit number of characters
     * 
     * @throws ContentException
     * @throws IOException
     * @throws DfException
     * @throws ConfigurationException
     */
    public void testOverloadExtraction() throws ConfigurationException, DfException, ContentException, IOException {
        checkExtraction(getResources().getTestFile(LARGE_EMF_FILE), false);
    }

    
    /**
     * Tests the bodypart extraction with attachments with the maximun limit number of characters
     * 
     * @throws ContentException
     * @throws IOException
     * @throws DfException
     * @throws ConfigurationException
     */
    public void testAttachmentOverloadExtraction() throws ConfigurationException, DfException, ContentException, IOException {
        checkExtraction(getResources().getTestFile(LARGE_EMF_FILE_WITH_ATTACHMENT), false);
        checkExtraction(getResources().getTestFile(EMF_FILE_WITH_LARGE_ATTACHMENT), false);
    }

    
    /**
     * Checks the extraction of the given EMF file.
     * 
     * @param testFile the EMF file to extract
     * @throws IOException 
     * @throws DfException 
     * @throws ContentException 
     */
    private void checkExtraction(final File testFile,  final boolean testAttachmentMode) throws DfException, IOException, ContentException {
        
        final IDfId messageArchiveId = m_emfImporter.retrieveOrImportMessage(testFile, true);
        // Both a null reference and a null id count as a failed import.
        assertFalse(messageArchiveId == null);
        assertFalse(messageArchiveId.isNull());
        
        final ProcessingStatus status = extractDocbaseObject(messageArchiveId, testAttachmentMode);
        // Status, buffer text and properties are checked against the expected results for this
        // test file.
        TestStellentTextExtractor.evaluateExtractionResults(status, m_contentBuffer, m_propertyList, testFile, getResources());
    }
    
    
    /**
     * Reads in the given docbase object and extracts all text
     * from it.
     *
     * @param docId
     * @param testAttachmentMode true to extract in attachment mode
     * @return the processing status of the extraction
     * @throws ContentException 
     */
    private ProcessingStatus extractDocbaseObject(final IDfId docId, final boolean testAttachmentMode) throws ContentException {

        ProcessingStatus status = null;
        ContentSession contentSession = null;

        try {
            contentSession = m_contentFactory.createSession();
            final ContentId contentId = m_contentFactory.createContentId(docId.getId());
            
            final DfcDocHandle docHandle = (DfcDocHandle) m_contentFactory.createDocHandle(contentId, 
                                                DocsetConfiguration.NO_ANALYSIS);
            
            // The handle is refreshed through the open session before the extractor is built from
            // it.
            docHandle.refresh(contentSession, m_contentFactory);
   
            final DfcMessageArchiveExtractor extractor = 
                new DfcMessageArchiveExtractor(docHandle, contentSession, m_docContentReader, m_contentFactory);
            
            final TextAppender textAppender = TextAppenderFactory.create(m_contentBuffer);
            
            // Attachment mode neither resets the appender nor clears the property map, so the
            // pre-existing text and the two test properties set by testAttachmentMode stay in
            // place and the result evaluation can check that they survived.
            if (testAttachmentMode) {
                status = extractor.extract(textAppender);
            } else {
                // In normal mode the buffer and the property map are emptied first, so each file
                // in a multi-file test is judged on its own output rather than on text left over
                // from the file before.
                textAppender.reset();
                m_propertyList.clear();
                status = extractor.extract(textAppender, m_propertyList);
            }
            
        } finally {
            // Released in finally so a failure during extraction does not leak the session; the
            // null check covers createSession itself throwing.
            if (contentSession != null) contentSession.release();
        }
        
        // A thrown exception skips this return, so a null status is returned only if extract
        // itself returned null.
        return status;
    }

}
