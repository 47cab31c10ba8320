/*
 * Tests that DocsetConfigurationParser turns XML test resources into a DocsetConfiguration whose
 * AnalysisPlan switches each analysis step on or off. Every test builds the same fixture in the
 * same order: a null content session, configuration streams over the resource files, properties
 * passed through ServerProperty.validate, a mockup classifier manager, an entity detector factory
 * and a mockup material provider. Each test then calls parseConfiguration and checks the plan
 * flags. The schema test checks that parsing fails instead. Each test creates its own fixture, so
 * no state is shared between tests.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupContentId;
import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupClassifierManager;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;

import java.io.File;
import java.io.FileInputStream;

public class TestDocsetConfigurationParser extends ServiceTestCase
{

    public TestDocsetConfigurationParser()
    {
        super();
    }

    
    public void testParseDefault() throws Exception
    {
        ContentSession session = NullContentSession.SESS;
        
        // Only the default configuration is read here, and the assertions below expect all three
        // analysis steps to be enabled.
        File defaultFile = this.getResources().getTestFile("default.xml");
        
        FileInputStream defaultStream = new FileInputStream(defaultFile);
        
        // A null second stream means no docset-specific file is supplied, so the parse relies on
        // default.xml alone.
        DocsetConfigurationStreams docsetConfigStreams = new DocsetConfigurationStreams(defaultStream, null); 

        CISProperties properties = new CISProperties(); 
        
        // The properties are validated before they reach the entity detector factory and the
        // parser, the same order every test uses.
        ServerProperty.validate(properties);
        
        ClassifierManager classifierManager = new MockupClassifierManager(); 
        
        EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(properties);
        
        // A fresh provider per test, holding the taxonomies and metadata rules registered in
        // createMaterialProvider.
        ProcessingMaterialProvider processingMaterialProvider = createMaterialProvider();
        
        DocsetConfigurationParser dcp = new DocsetConfigurationParser("TestName", properties);
        
        // The name "test" and AttributeProcessingConfiguration.DEFAULT_CONFIG are the same in
        // every test; only the streams and the parser name change.
        DocsetConfiguration configuration = dcp.parseConfiguration(session, docsetConfigStreams, AttributeProcessingConfiguration.DEFAULT_CONFIG, "test", processingMaterialProvider, classifierManager, entityDetectorFactory);
        
        AnalysisPlan plan = configuration.getAnalysisPlan();
        
        assertTrue("classification", plan.isClassificationEnabled());
        assertTrue("entity-detection", plan.isEntityDetectionEnabled());
        assertTrue("metadata-extraction", plan.isMetadataExtractionEnabled());
    
    }
    
    
    public void testParseDocset() throws Exception
    {
        ContentSession session = NullContentSession.SESS;
        
        File defaultFile = this.getResources().getTestFile("default.xml");
        File docsetFile = this.getResources().getTestFile("docset.xml");
        
        // find file for config files
        FileInputStream defaultStream = new FileInputStream(defaultFile);
        FileInputStream docsetStream = new FileInputStream(docsetFile);
        
        // Both streams are given, so docset.xml is parsed alongside default.xml rather than the
        // defaults alone.
        DocsetConfigurationStreams docsetConfigStreams = new DocsetConfigurationStreams(defaultStream, docsetStream); 

        CISProperties properties = new CISProperties(); 
        
        ServerProperty.validate(properties);
        
        ClassifierManager classifierManager = new MockupClassifierManager(); 
        
        EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(properties);
        
        ProcessingMaterialProvider processingMaterialProvider = createMaterialProvider();
        
        DocsetConfigurationParser dcp = new DocsetConfigurationParser("TestName", properties);
        
        DocsetConfiguration configuration = dcp.parseConfiguration(session, docsetConfigStreams, AttributeProcessingConfiguration.DEFAULT_CONFIG, "test", processingMaterialProvider, classifierManager, entityDetectorFactory);
        
        AnalysisPlan plan = configuration.getAnalysisPlan();
        
        // With docset.xml added, the expected result flips classification and entity detection to
        // disabled while metadata extraction stays enabled, unlike testParseDefault.
        assertFalse("classification", plan.isClassificationEnabled());
        assertFalse("entity-detection", plan.isEntityDetectionEnabled());
        assertTrue("metadata-extraction", plan.isMetadataExtractionEnabled());
    
    }

    public void testOutOfTheBoxAliases() throws Exception
    {
        ContentSession session = NullContentSession.SESS;
        
        // ootb-aliases.xml is supplied as the default stream with no docset file, and only the
        // entity detection flag is checked afterwards.
        File defaultFile = this.getResources().getTestFile("ootb-aliases.xml");
        
        // find file for config files
        FileInputStream defaultStream = new FileInputStream(defaultFile);
        
        DocsetConfigurationStreams docsetConfigStreams = new DocsetConfigurationStreams(defaultStream, null); 

        CISProperties properties = new CISProperties(); 
        
        ServerProperty.validate(properties);
        
        ClassifierManager classifierManager = new MockupClassifierManager(); 
        
        EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(properties);
        
        ProcessingMaterialProvider processingMaterialProvider = createMaterialProvider();
        
        DocsetConfigurationParser dcp = new DocsetConfigurationParser("TestName", properties);
        
        DocsetConfiguration configuration = dcp.parseConfiguration(session, docsetConfigStreams, AttributeProcessingConfiguration.DEFAULT_CONFIG, "test", processingMaterialProvider, classifierManager, entityDetectorFactory);
        
        AnalysisPlan plan = configuration.getAnalysisPlan();
        
        assertTrue("entity-detection", plan.isEntityDetectionEnabled());
    
    }
    
    public void testSchemaError() throws Exception
    {
        ContentSession session = NullContentSession.SESS;
        
        File defaultFile = this.getResources().getTestFile("error.xml");
        
        // find file for config files
        FileInputStream defaultStream = new FileInputStream(defaultFile);
        
        DocsetConfigurationStreams docsetConfigStreams = new DocsetConfigurationStreams(defaultStream, null); 

        CISProperties properties = new CISProperties(); 
        
        ServerProperty.validate(properties);
        
        ClassifierManager classifierManager = new MockupClassifierManager(); 
        
        EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(properties);
        
        ProcessingMaterialProvider processingMaterialProvider = createMaterialProvider();
        
        // This parser is named "Error" rather than "TestName" and is given error.xml, which must
        // be rejected.
        DocsetConfigurationParser dcp = new DocsetConfigurationParser("Error", properties);
        
        try
        {
            dcp.parseConfiguration(session, docsetConfigStreams, AttributeProcessingConfiguration.DEFAULT_CONFIG, "test", processingMaterialProvider, classifierManager, entityDetectorFactory);
            
            // fail throws an assertion error, which the ConfigurationException catch below does
            // not intercept, so the test fails if parsing succeeds.
            fail("no schema validation");
        }
        catch (ConfigurationException e)
        {
            // The message is only printed; its content is not asserted.
            System.out.println("Expected exception: "+ e.getMessage());
        }
    }
    
    /**
     * Registers three mockup taxonomies, each built with a content id equal to its name and null
     * as the third argument, plus two metadata rule names.
     */
    private ProcessingMaterialProvider createMaterialProvider()
    {
        MockupProcessingMaterialProvider provider = new MockupProcessingMaterialProvider();
        
        provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("taxodefault1"), "taxodefault1", null));
        provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("taxodefault2"), "taxodefault2", null));
        provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("custom-functions"), "custom-functions", null));
        
        provider.addMetadataRules("metadata-rules1");
        provider.addMetadataRules("metadata-rules2");

        return provider;
    }

    
}
