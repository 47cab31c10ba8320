/*
 * Builds a DocsetConfiguration from two schema-validated XML streams: a default file holding
 * docset-default elements keyed by type, and a docset-specific file holding a docset element. Both
 * files must carry version 1.1, the value DocsetConfigurationConverter writes. For each named
 * section the docset-specific copy wins whole, otherwise the default copy is used; sections are
 * never merged element by element. The analysis-plan section decides which plan sections are
 * parsed, and a single AssignerPlanBuilder is handed to every plan parser before the assigner
 * section is parsed and the plan created, so that order of calls matters.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.analysis.AnalysisListeningPlan;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocsetConfigurationParser {

    /**
     * The docset name appears in error messages and is passed to each plan parser; the properties
     * supply the resources directory that holds the schemas.
     */
    public DocsetConfigurationParser(String docsetName, CISProperties properties) {
        m_docsetName = docsetName;
        m_properties = properties;
    }

    /**
     * Parse a docset configuration.
     * The configuration is merged between the default section of a given docset type with
     * the specific section of the docset.
     *
     * @param session used to build default configuration
     * @param docsetConfigStreams the default configuration stream for the docset type and the docset specific configuration stream
     * @param attributeProcessingConfiguration The docset attribute processing configuration to be used
     * @param type the docset type whose default section is used
     * @param processingMaterialProvider used to create some plan steps
     * @param classifierManager used to configure some plan steps
     * @param entityDetectorFactory used to configure the entity detection step
     * @return an object containing all the extraction related parameters to be used for extracting data
     *         from the source documents.
     * @throws ConfigurationException when an error occurs during configuration parsing
     * @throws ContentException when an error occurs during configuration parsing
     */
    public DocsetConfiguration parseConfiguration(ContentSession session,
                                                  DocsetConfigurationStreams docsetConfigStreams,
                                                  AttributeProcessingConfiguration attributeProcessingConfiguration,
                                                  String type,
                                                  ProcessingMaterialProvider processingMaterialProvider,
                                                  ClassifierManager classifierManager,
                                                  EntityDetectorFactory entityDetectorFactory)
            throws ConfigurationException, ContentException {

        // Either stream may be null, which gives a null node; selectSection then finds sections
        // only in the other file.
        Element defaultRootNode = getDefaultNode(docsetConfigStreams.getDefaultConfigStream(), type);
        Element docsetRootNode = getDocsetNode(docsetConfigStreams.getDocsetConfigStream());

        // The analysis-plan section lists the steps; it decides which of the three plan sections
        // below are parsed at all.
        Element stepsSection =
            selectSection(defaultRootNode, docsetRootNode, STEPS_SECTION, false);
        StepsParser stepsParser = new StepsParser(m_docsetName);
        Set<String> steps = stepsParser.parse(stepsSection);

        // Created once and shared, so entries added while parsing the plan sections are still
        // there when parseAssignerPlan calls createPlan.
        AssignerPlanBuilder assigner = new AssignerPlanBuilder();

        ClassificationPlanParser classificationParser =
            new ClassificationPlanParser(m_docsetName, classifierManager, processingMaterialProvider);
        EntityDetectionPlanParser entityDetectionParser =
            new EntityDetectionPlanParser(m_docsetName, entityDetectorFactory);
        MetadataExtractionPlanParser metadataExtractionPlanParser =
            new MetadataExtractionPlanParser(m_docsetName, processingMaterialProvider);

        // Each plan is null when its section name is not among the listed steps.
        ClassificationPlan classificationPlan =
            parseSection(session, defaultRootNode, docsetRootNode, classificationParser, assigner, steps);
        EntityDetectionPlan entityDetectionPlan =
            parseSection(session, defaultRootNode, docsetRootNode, entityDetectionParser, assigner, steps);
        MetadataExtractionPlan metadataExtractionPlan =
            parseSection(session, defaultRootNode, docsetRootNode, metadataExtractionPlanParser, assigner, steps);

        AnalysisPlan analysisPlan =
            new AnalysisPlan(classificationPlan, entityDetectionPlan, metadataExtractionPlan);

        // Must run after the three parseSection calls so the builder already holds whatever those
        // parsers added.
        AssignerPlan assignerPlan = parseAssignerPlan(defaultRootNode, docsetRootNode, assigner);
        AnalysisListeningPlan analysisListeningPlan = parseAnalysisListeningPlan(defaultRootNode, docsetRootNode);
        DocsetConfiguration configuration =
            new DocsetConfiguration(analysisPlan, assignerPlan, attributeProcessingConfiguration, analysisListeningPlan);
        return configuration;
    }

    /**
     * Three outcomes: null when the step is not listed, the parser's default plan when the step is
     * listed but neither file has its section, otherwise the parsed section.
     */
    private <T extends AnalysisPlanStep> T parseSection(ContentSession session, Element defaultRoot,
                                                        Element docsetRoot, AnalysisPlanStepParser<T> parser, AssignerPlanBuilder assigner, Set<String> steps)
            throws ContentException, ConfigurationException {
        String sectionName = parser.getSectionName();
        if (!steps.contains(sectionName)) return null;
        Element sectionNode = selectSection(defaultRoot, docsetRoot, sectionName, false);
        if (sectionNode == null) return parser.getDefaultPlan(session);
        return parser.parse(session, sectionNode, assigner);
    }

    /**
     * Wraps every checked parsing failure, schema violations included, in a
     * ConfigurationException; the assert only fires when assertions are enabled.
     */
    private Document createDocument(InputStream inputStream, File schemaFile) throws ConfigurationException {
        assert inputStream != null;

        try {
            DocumentBuilder documentBuilder = createDocumentBuilder(schemaFile);
            return documentBuilder.parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException(e);
        } catch (SAXException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Builds a namespace-aware builder that validates against the given schema file while it
     * parses; the schema is loaded again on every call.
     */
    private DocumentBuilder createDocumentBuilder(File schemaFile)
            throws ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        SchemaFactory sFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = sFactory.newSchema(schemaFile);
        documentBuilderFactory.setSchema(schema);

        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Makes validation errors and fatal errors abort the parse by rethrowing the
        // SAXParseException; warnings are ignored.
        documentBuilder.setErrorHandler(new ThrowerErrorHandler());
        documentBuilder.setEntityResolver(new ConfigSchemaResolver());
        return documentBuilder;
    }

    /**
     * Returns null when neither file has an assigner section, whatever the plan parsers put into
     * the builder.
     */
    private AssignerPlan parseAssignerPlan(Element defaultRoot, Element docsetRoot, AssignerPlanBuilder builder)
            throws ConfigurationException {
        AssignerPlanParser assignerParser = new AssignerPlanParser();
        Element assignerNode = selectSection(defaultRoot, docsetRoot, assignerParser.getSectionName(), false);
        if (assignerNode == null) return null;
        assignerParser.parse(assignerNode, builder);
        return builder.createPlan();
    }

    /**
     * The node is null when neither file has this section, and it is passed to the parser
     * unchanged.
     */
    private AnalysisListeningPlan parseAnalysisListeningPlan(Element defaultRoot, Element docsetRoot)
            throws ConfigurationException {
        AnalysisListeningPlanParser analysisListeningPlanParser = new AnalysisListeningPlanParser();
        Element analysisListeningNode =
            selectSection(defaultRoot, docsetRoot, analysisListeningPlanParser.getSectionName(), false);
        return analysisListeningPlanParser.parse(analysisListeningNode);
    }

    /**
     * Validates against the default schema under the resources directory, checks the version and
     * then picks the docset-default element for the requested type.
     */
    private Element getDefaultNode(InputStream inputStream, String type) throws ConfigurationException {
        if (inputStream == null) return null;

        File resourceDir = ServerProperty.RESOURCES_DIR.getFileValue(m_properties);
        File defaultSchemaFile = new File(resourceDir, DEFAULT_SCHEMA);
        Document document = createDocument(inputStream, defaultSchemaFile);

        Element root = document.getDocumentElement();
        String version = root.getAttribute("version");
        if (version == null || version.length() == 0)
            throw new ConfigurationException("Default docset configuration has no version");
        if (!version.equals("1.1"))
            throw new ConfigurationException("Unsupported docset configuration version in default: " + version);
        // For type file this yields //docset-default[@type='file']; when several elements match,
        // the first in document order is used.
        String xpath = "//" + DEFAULT_DOCSET_ELEMENT_NAME + "[@" + DEFAULT_DOCSET_TYPE_ATTRIBUTE_NAME + "='" + type + "']";
        Node node = (Node) evaluate(root, xpath, XPathConstants.NODE);
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            throw new ConfigurationException("Default configuration not found for docset: " + xpath);
        return (Element) node;
    }

    /**
     * Validates against the docset schema, checks the version and returns the first docset element
     * in document order.
     */
    private Element getDocsetNode(InputStream inputStream) throws ConfigurationException {
        if (inputStream == null) return null;

        File resourceDir = ServerProperty.RESOURCES_DIR.getFileValue(m_properties);
        File docsetSchemaFile = new File(resourceDir, DOCSET_SCHEMA);
        Document document = createDocument(inputStream,
                                           docsetSchemaFile);

        Element root = document.getDocumentElement();
        String version = root.getAttribute("version");
        if (version == null || version.length() == 0) {
            throw new ConfigurationException("Docset configuration has no version [" + m_docsetName + ']');
        }
        if (!version.equals("1.1")) {
            throw new ConfigurationException("Unsupported docset configuration version " +
                                             version +
                                             " [" +
                                             m_docsetName + ']');
        }
        Node node = (Node) evaluate(root, "//" + SPECIFIC_DOCSET_ELEMENT_NAME, XPathConstants.NODE);
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            throw new ConfigurationException("Docset specific configuration file not valid [" + m_docsetName + ']');
        return (Element) node;
    }

    /**
     * A new XPath is created on every call. An invalid expression prints its stack trace and
     * yields null, which callers treat the same as not found.
     */
    private Object evaluate(Element element, String expression, QName returnType) {
        try {
            XPathFactory fabrique = XPathFactory.newInstance();
            XPath xpath = fabrique.newXPath();
            return xpath.evaluate(expression, element, returnType);
        } catch (XPathExpressionException xpee) {
            xpee.printStackTrace();
            return null;
        }
    }

    /**
     * The expression .// searches every descendant of the given element, and the first match in
     * document order wins. For example, when both files have a classification section, the
     * docset's copy is returned and the default's copy is ignored entirely. Every call in this
     * class passes required as false, so a missing section gives null.
     */
    private Element selectSection(Element defaultElement,
                                  Element specificElement,
                                  String section,
                                  boolean required) throws ConfigurationException {
        String expression = ".//" + section;
        if (specificElement != null) {
            Node sectionNode = (Node) evaluate(specificElement, expression, XPathConstants.NODE);
            if (sectionNode != null && sectionNode.getNodeType() == Node.ELEMENT_NODE) {
                Logger.logDebug(this, "Found specific section: " + section);
                return (Element) sectionNode;
            }
        }

        Node sectionNode = defaultElement == null ? null : (Node) evaluate(defaultElement, expression, XPathConstants.NODE);
        if (sectionNode != null && sectionNode.getNodeType() == Node.ELEMENT_NODE) {
            Logger.logDebug(this, "Found default section: " + section);
            return (Element) sectionNode;
        }

        if (required) throw new ConfigurationException("Configuration section not found: " + section);
        return null;
    }

    /**
     * Rethrowing on error and fatalError stops the parse at the first schema violation.
     */
    private static class ThrowerErrorHandler implements ErrorHandler {
        @Override public void error(SAXParseException ex) throws SAXException {
            throw ex;
        }

        @Override public void fatalError(SAXParseException ex) throws SAXException {
            throw ex;
        }

        @Override public void warning(SAXParseException exception) {}
    }

    /**
     * Serves the classpath copy docset/configContent.xsd for any system id whose file name is
     * configContent.xsd; returning null for any other id leaves resolution to the parser.
     */
    private static class ConfigSchemaResolver implements EntityResolver {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // A system id that is not a valid URL makes this throw MalformedURLException, which is
            // an IOException.
            URL url = new URL(systemId);
            String path = url.getFile();
            File file = new File(path);
            if (file.getName().equals("configContent.xsd"))
                return new InputSource(FileUtil.getStreamFromClasspath("docset/configContent.xsd"));
            return null;
        }
    }

    private final String m_docsetName;
    private final CISProperties m_properties;
    /**
     * Both schema paths are resolved against the RESOURCES_DIR server property.
     */
    private static final String DEFAULT_SCHEMA = "docset/defaultConfigSchema.xsd";
  private static final String DOCSET_SCHEMA = "docset/docsetConfigSchema.xsd";

    private static final String DEFAULT_DOCSET_ELEMENT_NAME = "docset-default";
    private static final String SPECIFIC_DOCSET_ELEMENT_NAME = "docset";
    private static final String DEFAULT_DOCSET_TYPE_ATTRIBUTE_NAME = "type";
    /**
     * The same analysis-plan element that DocsetConfigurationConverter rewrites.
     */
    private static final String STEPS_SECTION = "analysis-plan";
}
