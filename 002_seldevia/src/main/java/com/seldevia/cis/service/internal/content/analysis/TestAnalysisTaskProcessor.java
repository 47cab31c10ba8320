/*
 * Runs AnalysisTaskProcessor.analyzeDoc on documents from two content factories and checks the
 * ProcessingStatus it returns. The DFC-backed factory analyzes imported EMF messages, and the
 * mockup factory analyzes a handle with no content. Each test follows the same pattern: build a
 * DocsetConfiguration, initialize the factory, then create an AssignerResultHandler, the processor
 * and a ContentSession. The test then analyzes the documents, releases the session and
 * deinitializes the factory in nested finally blocks. Initializer is set up before each test and
 * torn down after it, and the TEF-based configuration is built from a taxonomy file through
 * TaxoBuilder.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.adapter.dfc.DfcContentFactory;
import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupContentFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.emf.CisEmfImporter;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;
import com.seldevia.cis.service.internal.execution.ExecutionException;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import junit.framework.Assert;

public class TestAnalysisTaskProcessor extends ServiceTestCase {

    private static final String TEF_FILE_SUFFIX = "_tef";
    private static final String TEF_XML_SUFFIX = ".xml";
    /**
     * Repository folder handed to CisEmfImporter; it includes the test class name so this test's
     * imported messages go to a folder of their own.
     */
    private static final String DOC_FOLDER_PATH = "/CIS_unittests/" + UtilTest.getTestName(TestAnalysisTaskProcessor.class);
    private static final String EMF_FILE_FOR_MATERIALIZED_IMPORT = "494F035FCB897DEC1F107CBA.EMCMF";
    private static final String EMF_FILE_FOR_UNMATERIALIZED_IMPORT = "494F035F107D1E8BD926E16B.EMCMF";

    /**
     * Created and validated once per test instance, then shared by Initializer and every factory,
     * environment and taxonomy builder the tests create.
     */
    private final CISProperties m_cisProperties;

    /**
     * ServerProperty.validate runs before any test method, so property problems surface when the
     * test case is constructed.
     */
    public TestAnalysisTaskProcessor() throws Exception {
        super();

        m_cisProperties = new CISProperties();
        ServerProperty.validate(m_cisProperties);
    }
    
    @Override
    protected void doSetUp() throws ConfigurationException {
    	Initializer.initialize(m_cisProperties);
    }

    @Override
    protected void doTearDown() {
    	Initializer.deInitialize();
    }

    /**
     * Analyzes two imported messages with the same processor, environment and session; the import
     * imported without materialization must come back as null and the materialized one as SUCCESS.
     */
    public void testLightWeightClassification() throws Exception {
    	File tefFile = getResources().getTestFile("_tef0.xml");
    	
        DocsetConfiguration docsetConfiguration = createDocsetConfiguration(tefFile);

        DfcContentFactory contentFactory = new DfcContentFactory(m_cisProperties);
        // The factory must be initialized before a session is created; the outer finally pairs
        // this with deInitialize even if session creation or analysis throws.
        contentFactory.initialize(null);
        try {
        	AnalysisResultHandler handler = new AssignerResultHandler(contentFactory);
            AnalysisTaskProcessor analysisTaskProcessor = new AnalysisTaskProcessor(contentFactory, handler);
            ContentSession contentSession = contentFactory.createSession();
            try {
                ExecutionEnvironment environment = new ExecutionEnvironment(m_cisProperties);
                CisEmfImporter emfImpoter = new CisEmfImporter(DOC_FOLDER_PATH);
                ProcessingStatus status;
            
                status = createMessageObjectAndClassify(
                        emfImpoter, 
                        getResources().getTestFile(EMF_FILE_FOR_UNMATERIALIZED_IMPORT), 
                        false,
                        contentFactory,
                        analysisTaskProcessor,
                        docsetConfiguration,
                        environment,
                        contentSession);
                // The helper returns null only when analyzeDoc returns null, and this test treats
                // that as the document having been skipped rather than processed.
                assertNull("document not skipped", status);

                status = createMessageObjectAndClassify(
                        emfImpoter, 
                        getResources().getTestFile(EMF_FILE_FOR_MATERIALIZED_IMPORT),
                        true,
                        contentFactory,
                        analysisTaskProcessor,
                        docsetConfiguration,
                        environment,
                        contentSession);
                
                // For the materialized message the helper must return a non-null status whose code
                // is SUCCESS.
                assertEquals("document processing failed", Status.SUCCESS, status.getStatus());
            }
            finally {
            	// The session is released inside the inner finally, so it is freed before the
            	// factory is deinitialized in the outer one.
            	contentSession.release();
            }
        }
        finally {
        	contentFactory.deInitialize();
        }
    }

    /**
     * Uses only the default entity detection plan, with no classification plan, on a document that
     * has no content, and expects analysis to succeed.
     */
    public void testDefaultEntityDetectionPlan() throws Exception {
        EntityDetectionPlan plan = EntityDetectionPlan.createDefaultPlan(new EntityDetectorFactory(m_cisProperties));
        // The entity detection plan goes in the second slot, while createDocsetConfiguration fills
        // only the first slot with a classification plan.
        AnalysisPlan analysisPlan = new AnalysisPlan(null, plan, null);

        DocsetConfiguration docsetConfiguration = new DocsetConfiguration(analysisPlan, 
                null,
                AttributeProcessingConfiguration.DEFAULT_CONFIG, 
                null);

        ContentFactory contentFactory = new MockupContentFactory(m_cisProperties);
        contentFactory.initialize(null);
        try {
        	AnalysisResultHandler handler = new AssignerResultHandler(contentFactory);
            AnalysisTaskProcessor analysisTaskProcessor = new AnalysisTaskProcessor(contentFactory, handler);
            ContentSession contentSession = contentFactory.createSession();
            try {
                ExecutionEnvironment environment = new ExecutionEnvironment(m_cisProperties);

                DocHandle nullContentDocHandle = new NullContentDocHandle(docsetConfiguration);
                
                DocAnalysisResult docAnalysisResult = analysisTaskProcessor.analyzeDoc(nullContentDocHandle, 
                        null, environment, contentSession);
                assertEquals(docAnalysisResult.getProcessingStatus().toString(), Status.SUCCESS, docAnalysisResult.getProcessingStatus().getStatus());
            }
            finally {
            	contentSession.release();
            }
        }
        finally {
        	contentFactory.deInitialize();
        }
    }

    /**
     * Runs the TEF-based classification plan against a document with no content to check that an
     * empty document still ends in SUCCESS.
     */
    public void testNullContentClassification() throws Exception {
    	File tefFile = getResources().getTestFile("_tef0.xml");
    	
        DocsetConfiguration docsetConfiguration = createDocsetConfiguration(tefFile);

        ContentFactory contentFactory = new MockupContentFactory(m_cisProperties);
        contentFactory.initialize(null);
        try {
        	AnalysisResultHandler handler = new AssignerResultHandler(contentFactory);
            AnalysisTaskProcessor analysisTaskProcessor = new AnalysisTaskProcessor(contentFactory, handler);
            ContentSession contentSession = contentFactory.createSession();
            try {
                ExecutionEnvironment environment = new ExecutionEnvironment(m_cisProperties);

                DocHandle nullContentDocHandle = new NullContentDocHandle(docsetConfiguration);
                
                DocAnalysisResult docAnalysisResult = analysisTaskProcessor.analyzeDoc(nullContentDocHandle, 
                        null, environment, contentSession);
                assertEquals(docAnalysisResult.getProcessingStatus().toString(), Status.SUCCESS, docAnalysisResult.getProcessingStatus().getStatus());
            }
            finally {
            	contentSession.release();
            }
        }
        finally {
        	contentFactory.deInitialize();
        }
    }

	/**
	 * Reads the taxonomy from the given TEF file, wraps the resulting classifier factory in a
	 * ClassificationPlan, and uses that plan as the only part of the AnalysisPlan.
	 */
	private DocsetConfiguration createDocsetConfiguration(File tefFile) throws Exception {
    	ClassifierFactory classifierFactory = createClassifierGenerator(tefFile);
        ClassificationPlan plan = new ClassificationPlan(classifierFactory);
        
        AnalysisPlan analysisPlan = new AnalysisPlan(plan, null, null);

        return new DocsetConfiguration(analysisPlan, 
        		null,             
                AttributeProcessingConfiguration.DEFAULT_CONFIG, 
                null);        
    }

    /**
     * Imports or reuses the message for emfFile, turns its object id into a ContentId and a
     * DocHandle, and refreshes the handle through the session before analysis. It returns the
     * processing status, or null when analyzeDoc produced no result.
     */
    private static ProcessingStatus createMessageObjectAndClassify(CisEmfImporter emfImpoter, File emfFile,
            boolean materialized, DfcContentFactory contentFactory,
            AnalysisTaskProcessor analysisTaskProcessor, DocsetConfiguration docsetConfiguration,
            ExecutionEnvironment environment, ContentSession contentSession) throws DfException, IOException,
            ExecutionException, ContentException {
        
    	IDfId messageObjectId = emfImpoter.retrieveOrImportMessage(emfFile, materialized);
        ContentId contentId = contentFactory.createContentId(messageObjectId.getId());
        DocHandle docHandle = contentFactory.createDocHandle(contentId, docsetConfiguration);
        docHandle.refresh(contentSession, contentFactory);
        DocAnalysisResult docAnalysisResult = analysisTaskProcessor.analyzeDoc(docHandle, 
                null, environment, contentSession);
        // Guards against a null analysis result so the caller can tell a skipped document (null)
        // from a processed one.
        return docAnalysisResult == null ? null : docAnalysisResult.getProcessingStatus();
    }

    /**
     * Follows a fixed order: read the TEF into the builder, call complete, and only then create
     * the classifier factory from it.
     */
    private ClassifierFactory createClassifierGenerator(File tefFile) throws Exception {
        TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(m_cisProperties);
        TEFParsingParameters tefParsingParameters = new TEFParsingParameters(null, NullCategoryReferenceFactory.SINGLETON);
        taxoBuilder.readTEF(tefFile.toURI(), tefParsingParameters);
        taxoBuilder.complete();

        return taxoBuilder.createClassifierFactory();
    }
    
    private static class NullContentDocHandle implements DocHandle {
        /**
         * Zero-capacity direct buffer shared by all instances; getDocExtractor wraps it, so
         * extraction sees a document with no bytes.
         */
        private static final ByteBuffer EMPTY_BUFFER = DirectBufferManager.createDirectBuffer(0);

        private final DocsetConfiguration m_docsetConfiguration;
        
        NullContentDocHandle(DocsetConfiguration docsetConfiguration) {
            m_docsetConfiguration = docsetConfiguration;
        }
        
        public String getName() {
            return "NullContentDoc";
        }

        public ContentId getId() {
            // Each call returns a new anonymous ContentId, so two calls never return the same
            // instance.
            return new ContentId() {
            };
        }

        /**
         * Does nothing, because there is no stored content to reload.
         */
        public void refresh(ContentSession session, ContentFactory contentFactory) {
        }

        public String getDocsetName() {
            return "NullContentDocset";
        }

        public DocInfo getDocInfo() {
            return new DocInfo(getId().toString(), getName(), null);
        }

        /**
         * Assert.fail throws, so analysis that asks for the modification time fails the test; the
         * return value only satisfies the compiler.
         */
        public long getLastModified() {
            Assert.fail("Unexpected call");
            return -1;
        }
        
        public long getInitialLastModified() throws ContentException  {
            Assert.fail("Unexpected call");
            return -1;
        }

        /**
         * The session, reader and factory arguments are ignored; the extractor always reads the
         * shared empty buffer under this handle's name.
         */
        public DocExtractor getDocExtractor(ContentSession session, DocContentReader docContentReader,
                ContentFactory contentFactory) throws ContentException {
            return DocExtractorFactory.createBufferExtractor(EMPTY_BUFFER, getName());
        }

        public boolean isProcessable() {
            return true;
        }
       
        public DocsetConfiguration getDocsetConfiguration() {
            return m_docsetConfiguration;
        }

        public boolean isCheckedOut() throws ContentException {
            return false;
        }
    }    
}
