/*
 * Tests the configuration converter on sample files. Each input XML file is parsed into a DOM,
 * converted in place, written with indentation to a result file and compared with a reference XML.
 * The result file is then read back and sent through DocsetConfigurationParser to show the
 * converted output still parses. Docset files are validated together with a shared
 * dar-default.xml; the converted default file is validated on its own. Parsing uses default
 * properties, a mockup classifier manager and a material provider that holds three named
 * taxonomies.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupContentId;
import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupClassifierManager;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class TestDocsetConfigurationConverter extends ServiceTestCase {
  /**
   * Test conversion of a whole docset.
   * 
   * @throws Exception
   *           Test exceptions.
   */
  public void testConvertDocset() throws Exception {
    // Every test file matching "docset.xml" is converted and checked separately, and the first
    // failure stops the loop.
    File[] files = getResources().listTestFiles("docset.xml");
    for (File f : files) {
      doTestConvertDocset(f);
    }
  }

  private void doTestConvertDocset(File oldFile) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document document = builder.parse(oldFile);

    DocsetConfigurationConverter converter = new DocsetConfigurationConverter();
    // The converter changes the DOM document in place; checkConversion then serializes that same
    // document.
    converter.convertDocset(document);

    checkConversion(oldFile, document);

    // Also try to parse the converted files
    InputStream defaultStream = new FileInputStream(getResources().getTestFile("dar-default.xml"));
    // The converted docset is read from the result file that checkConversion just wrote, so the
    // order of these steps matters.
    InputStream docsetStream = new FileInputStream(getResources().getResultFile(oldFile));
    try {
      validateConfiguration(defaultStream, docsetStream);
    } finally {
      docsetStream.close();
      defaultStream.close();
    }
  }

  public void testConvertDefault() throws Exception {
    File oldFile = getResources().getTestFile("default.xml");
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document document = builder.parse(oldFile);

    DocsetConfigurationConverter converter = new DocsetConfigurationConverter();
    // Default files use their own conversion entry point, separate from docset conversion.
    converter.convertDefault(document);

    checkConversion(oldFile, document);

    // Also try to parse the converted files
    InputStream defaultStream = new FileInputStream(getResources().getResultFile(oldFile));
    try {
      // No docset stream is given, so only the converted default configuration is parsed.
      validateConfiguration(defaultStream, null);
    } finally {
      defaultStream.close();
    }
  }

  private void checkConversion(File file, Document document) throws Exception {
    File result = getResources().getResultFile(file);

    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();
    DOMSource source = new DOMSource(document);
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // The converted document overwrites the result file for this input before the reference
    // comparison.
    OutputStream stream = new FileOutputStream(result);
    try {
      transformer.transform(source, new StreamResult(stream));
    } finally {
      stream.close();
    }

    // Compare to reference
    UtilTest.assertEqualRefXml(file.getName(), result, getResources());
  }

  private void validateConfiguration(InputStream defaultStream, InputStream docsetStream) throws Exception {
    CISProperties properties = new CISProperties();
    // Starts from a new property set and validates it before the parser and detector factory read
    // it.
    ServerProperty.validate(properties);

    ClassifierManager classifierManager = new MockupClassifierManager();

    EntityDetectorFactory entityDetectorFactory = new EntityDetectorFactory(properties);

    ProcessingMaterialProvider processingMaterialProvider = createMaterialProvider();

    DocsetConfigurationParser parser = new DocsetConfigurationParser("test", properties);
    ContentSession session = NullContentSession.SESS;
    DocsetConfigurationStreams docsetConfigStreams = new DocsetConfigurationStreams(defaultStream, docsetStream);
    parser.parseConfiguration(session, docsetConfigStreams, null, "file", processingMaterialProvider, classifierManager,
        entityDetectorFactory);

    // A null docset stream is skipped here, which covers the default-only case.
    if (docsetStream != null) {
      docsetStream.close();
    }
    defaultStream.close();
  }

  /**
   * The taxonomies are registered with a null execution mode, and no metadata rule set is added,
   * so getMetadataConfig returns null for any name.
   */
  private ProcessingMaterialProvider createMaterialProvider() {
    MockupProcessingMaterialProvider provider = new MockupProcessingMaterialProvider();

    provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("my-taxo1"), "my-taxo1", null));
    provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("my-taxo2"), "my-taxo2", null));
    provider.addTaxonomy(new MockupTaxonomyHandle(new MockupContentId("my-taxo3"), "my-taxo3", null));
    return provider;
  }
}
