/*
 * Holds the tag, attribute and XPath name constants for TEF XML, plus static helpers for reading
 * that XML. getDocumentForInput builds a DOM, optionally validated against the schema the input
 * names, and looks schema files up on the classpath under tef/ first; parse failures are logged
 * and then rethrown. getNodesFromXPath evaluates an XPath, such as the kstrXPath constants,
 * relative to a node. getSubElements, getFirstSubElement and getSubElementsFromReadabilityTag walk
 * direct children by name without XPath. The attribute getters turn empty DOM attribute values
 * into null, and incrementProgressValue keeps per-key counters in a map owned by the caller; no
 * mutable state is held between calls.
 */
package com.seldevia.ci.imp.helper;

import com.seldevia.ci.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.DefaultErrorHandler;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
*
* Contains definitions used within the TEF process.
*
*/
public class TefDefs
{

    /*
     * Tef Processor Class Name
     */
    public static final String kstrTefProcessor = "com.seldevia.ci.imp.TefProcessor";

    /*
     * XML tag names
     */
    public static final String kstrClass = "class";
    public static final String kstrTaxonomy = "taxonomy";
    public static final String kstrCategory = "category";

    /*
     * Specialized bracket XPath Substitute Tags
     */
    public static final String kstrClassXPathRef = "classObject";
    public static final String kstrTaxonomyXPathRef = "taxonomyObject";
    public static final String kstrCategoryXPathRef = "categoryObject";
    public static final String kstrCategoryParentRef = "withinParentReference";

    /*
     * Specialized bracket DFC ID Substitute Tags
     */
    public static final String kstrClassDfcRef = "classReference";
    public static final String kstrCategoryDfcRef = "categoryReference";

    /*
     * Attribute names
     */
    public static final String kstrAdd = "add";
    public static final String kstrDelete = "delete";
    public static final String kstrExport = "export";
    public static final String kstrUpdate = "update";
    public static final String kstrRelink = "relink";
    public static final String kstrName = "name";
    public static final String kstrFileName = "fileName";
    public static final String kstrXsdFileName = "xsdFileName";
    public static final String kstrXPath = "xPath";
    public static final String kstrClassName = "className";
    public static final String kstrBranch = "branch";
    public static final String kstrBranchLevels = "branchLevels";
    public static final String kstrAll = "all";
    public static final String kstrSource = "source";
    public static final String kstrTargetAttribute = "targetAttribute";
    public static final String kstrTitle = "title";
    public static final String kstrInternalId = "internalId";
    public static final String kstrType = "type";
    public static final String kstrConfidence = "confidence";
    public static final String kstrStem = "stem";
    public static final String kstrPhraseOrderExact = "phraseOrderExact";
    public static final String kstrTaxonomyVersion = "taxonomyVersion";
    public static final String kstrLanguageCode = "languageCode";
    public static final String kstrTranslatedName = "translatedName";
    public static final String kstrCandidateThreshold = "candidateThreshold";
    public static final String kstrOnTargetThreshold = "onTargetThreshold";
    public static final String kstrLanguage_Code = "language_code";
    public static final String kstrKeywordLanguage = "keywordLanguage";
    public static final String kstrImpliedKeyword = "impliedKeyword";
    public static final String kstrKeyword = "keyword";
    public static final String kstrCategoryEvidence = "categoryEvidence";
    public static final String kstrQualifiers = "qualifiers";
    public static final String kstrQualifier = "qualifier";
    public static final String kstrTag = "tag";
    public static final String kstrValue = "value";
    public static final String kstrCategoryLink = "categoryLink";
    public static final String kstrDetails = "details";
    public static final String kstrDescription = "description";
    public static final String kstrDefinitions = "definitions";
    public static final String kstrCategoryDefaults = "categoryDefaults";
    public static final String kstrEvidencePropagation = "evidencePropagation";
    public static final String kstrImpliedKeywordDefaults = "impliedKeywordDefaults";
    public static final String kstrKeywordDefaults = "keywordDefaults";
    public static final String kstrCategoryEvidenceDefaults = "categoryEvidenceDefaults";
    public static final String kstrOwners = "owners";
    public static final String kstrOwner = "owner";
    public static final String kstrOperations = "operations";
    public static final String kstrOperation = "operation";
    public static final String kstrLanguageInfo = "languageInfo";
    public static final String kstrExtendedAttributes = "extended_attributes";
    public static final String kstrAttribute = "attribute";
    public static final String kstrSupportedLanguage = "supportedLanguage";
    public static final String kstrDefinition = "definition";
    public static final String kstrEvidence = "evidence";
    public static final String kstrEvidenceSet = "evidenceSet";
    public static final String kstrActions = "actions";
    public static final String kstrTef = "tef";
    public static final String kstrAbsoluteParentList = "absoluteParentList";
    public static final String kstrAddParentList = "addParentList";
    public static final String kstrRemoveParentList = "removeParentList";

    /*
     * Miscellaneous definitions
     */
    public static final String kstrEmpty = "";
    public static final String kstrCDATA = "CDATA";
    public static final String kstrXmlEncoding = "UTF-8";
    public static final String kstrXML = "XML";
    public static final String kstrSchemaLocation = "xsi:noNamespaceSchemaLocation";
    public static final String kstrXsi = "xmlns:xsi";

    /*
     * XPath definitions
     */
    public static final String kstrXPathWildcard = "./*";
    /**
     * This path starts with a slash, so unlike the ./ paths here it is evaluated from the document
     * root, whatever node is passed to getNodesFromXPath.
     */
    public static final String kstrXPathActionsWildcard = "/actions/*";
    public static final String kstrXPathAbsoluteParentList = "./absoluteParentList";
    public static final String kstrXPathAbsoluteParentListWildcard = "./absoluteParentList/*";
    public static final String kstrXPathAddParentListWildcard = "./addParentList/*";
    /**
     * The ./ paths are relative: getNodesFromXPath resolves them against its oSource node, so
     * ./details/description on a category element finds the description elements under that
     * category's own details children.
     */
    public static final String kstrXPathCategory = "./category";
    public static final String kstrXPathCategoryEvidenceDefaults = "./categoryDefaults/categoryEvidenceDefaults";
    public static final String kstrXPathEvidencePropagation = "./categoryDefaults/evidencePropagation";
    public static final String kstrXPathImpliedKeywordDefaults = "./categoryDefaults/impliedKeywordDefaults";
    public static final String kstrXPathKeywordDefaults = "./categoryDefaults/keywordDefaults";
    public static final String kstrXPathCategoryEvidence = "./categoryEvidence";
    public static final String kstrXPathCategoryLink = "./categoryLink";
    public static final String kstrXPathDefinition = "./definition";
    public static final String kstrXPathEvidence = "./definition/evidence";
    public static final String kstrXPathEvidenceSet = "./definition/evidence/evidenceSet";
    public static final String kstrXPathQualifier = "./definition/qualifiers/qualifier";
    public static final String kstrXPathDetails = "./details";
    public static final String kstrXPathDescription = "./details/description";
    public static final String kstrXPathOperation = "./details/operations/operation";
    public static final String kstrXPathSupportedLanguage = "./details/languageInfo/supportedLanguage";
    public static final String kstrXPathExtendedAttributes = "./details/extended_attributes/attribute";
    public static final String kstrXPathValue = "./value";

    public static final String kstrXPathOwner = "./details/owners/owner";
    public static final String kstrXPathKeyword = "./keyword";
    public static final String kstrXPathRemoveParentListWildcard = "./removeParentList/*";

    public static final String kstrNullDate = "nulldate";

    /******************************************************************************
     * 
     * Is a string valid for XML processing?
     * 
     * @param strAttribute	String to check
     * @return	true if the string is non-null and has length, false otherwise
     *  
     ******************************************************************************/
    public static boolean isXmlStringValid(String strAttribute)
    {
        // Only null and zero length count as invalid, so a value of a single space is valid. DOM
        // getAttribute returns an empty string for a missing attribute, so the getters below treat
        // a missing attribute and an empty one alike.
        if (strAttribute == null || strAttribute.length() == 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Folder on the classpath of the schemas that TEF and TEF action files name
     * (xsi:noNamespaceSchemaLocation): a schema is looked up there by its file name first.
     */
    private static final String kstrSchemaResourceFolder = "tef/";

    /**
     * Parses an XML input; with fUseSchemaInXml, validates it against the XML schema it names.
     * fAreExceptionsFatal only chooses the log level of a failure; the exception is rethrown.
     */
    public static Document getDocumentForInput(InputSource oSource, boolean fUseSchemaInXml,
            boolean fAreExceptionsFatal) throws ParserConfigurationException, SAXException, IOException
    {
        try
        {
            // A new factory is made on each call, so the settings below apply only to this parse.
            DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
            oFactory.setNamespaceAware(true);
            // Validation is switched on together with the schema language set below; without
            // fUseSchemaInXml the input is only checked for being well formed.
            oFactory.setValidating(fUseSchemaInXml);
            // Whitespace-only text between elements is dropped only in validating mode, where the
            // grammar says which elements hold element content. Without validation such text nodes
            // stay in the tree, which is why the child walks below check node types.
            oFactory.setIgnoringElementContentWhitespace(true);
            // Keep external entities out of the parsed document.
            try
            {
                // If the factory rejects either feature, the catch below ignores it and parsing
                // goes on with the factory's default entity handling.
                oFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                oFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException e)
            {
                // The parser does not support these features.
            }
            if (fUseSchemaInXml)
            {
                // Makes validation use W3C XML Schema instead of a DTD, so the schema named by
                // xsi:noNamespaceSchemaLocation in the input is what the document is checked
                // against.
                oFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                        "http://www.w3.org/2001/XMLSchema");
            }
            // The error handler and entity resolver are set on this builder only, so each call
            // gets its own.
            DocumentBuilder oDocumentBuilder = oFactory.newDocumentBuilder();
            oDocumentBuilder.setErrorHandler(new DefaultErrorHandler());
            oDocumentBuilder.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String strPublicId, String strSystemId)
                {
                    // A schema shipped on the classpath wins; anything else resolves as usual.
                    if (strSystemId == null)
                    {
                        // With no system ID there is no file name to look up, so default
                        // resolution applies.
                        return null;
                    }
                    // Keeps the text after the last slash: a system ID of
                    // file:/work/tef/actions.xsd gives actions.xsd and the resource
                    // tef/actions.xsd. An ID with no slash is used whole, because lastIndexOf
                    // returns -1 and the substring then starts at 0.
                    String strFileName = strSystemId.substring(strSystemId.lastIndexOf('/') + 1);
                    InputStream oStream = TefDefs.class.getClassLoader().getResourceAsStream(
                            kstrSchemaResourceFolder + strFileName);
                    if (oStream == null)
                    {
                        // Returning null makes the parser resolve the system ID itself.
                        return null;
                    }
                    InputSource oSchemaSource = new InputSource(oStream);
                    // Keeping the original system ID gives relative references inside the schema
                    // the same base they would have had without the classpath copy.
                    oSchemaSource.setSystemId(strSystemId);
                    return oSchemaSource;
                }
            });
            return oDocumentBuilder.parse(oSource);
        }
        catch (ParserConfigurationException | SAXException | IOException | RuntimeException
            | FactoryConfigurationError e)
        {
            logInputException(fAreExceptionsFatal, e);
            // The same exception object is rethrown, so callers see its original type. The
            // multi-catch also takes unchecked RuntimeException and FactoryConfigurationError,
            // which are logged and passed on in the same way.
            throw e;
        }
    }

    private static void logInputException(boolean fAreExceptionsFatal, Throwable e)
    {
        // Both branches log the message key Tef.Error.Exception with no arguments; only the
        // severity changes.
        if (fAreExceptionsFatal)
        {
            LogUtil.fatal(TefDefs.class, "Tef.Error.Exception", null, e);
        }
        else
        {
            LogUtil.error(TefDefs.class, "Tef.Error.Exception", null, e);
        }
    }

    public static NodeList getNodesFromXPath(Node oSource, String strXPath) throws TransformerException
    {
        // The prefix resolver takes its namespace declarations from oSource and its ancestors, so
        // a prefixed name in strXPath resolves as declared in scope at that node; the kstrXPath
        // constants themselves use no prefixes.
        PrefixResolverDefault oPrefixResolver = new PrefixResolverDefault(oSource);
        // A fresh XPathContext on each call means no evaluation state carries over from one call
        // to the next.
        XPathContext oXpathSupport = new XPathContext();
        XPath oXPath = new XPath(strXPath, null, oPrefixResolver, XPath.SELECT, null);
        // execute returns an XPath result object and nodelist() exposes it as a DOM NodeList, so
        // strXPath must select nodes rather than compute a string or a number.
        return oXPath.execute(oXpathSupport, oSource, oPrefixResolver).nodelist();
    }

    /**
     * @return the boolean value of an attribute ("true" in any case is true), or null if the
     *         attribute is empty
     */
    public static Boolean getBooleanXmlAttribute(Element oElement, String strAttribute)
    {
        String strValue = oElement.getAttribute(strAttribute);
        // Boolean.valueOf is true only for true in any letter case, so yes, 1, or TRUE with a
        // trailing space all give false rather than null; null comes only from a missing or empty
        // attribute.
        return isXmlStringValid(strValue) ? Boolean.valueOf(strValue) : null;
    }

    /**
     * @return the integer value of an attribute, or null if the attribute is empty or not a number
     */
    public static Integer getIntegerXmlAttribute(Element oElement, String strAttribute)
    {
        String strValue = oElement.getAttribute(strAttribute);
        if (isXmlStringValid(strValue))
        {
            try
            {
                // Integer.valueOf takes decimal digits with an optional sign: 42 gives 42, while
                // 42.0, 1e3, a padded 42 or a value beyond the int range throw and yield null.
                return Integer.valueOf(strValue);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the first direct text child of the element, or null
     */
    public static Text getFirstTextFromElement(Element oElement)
    {
        // Only direct children of type TEXT_NODE count. CDATA sections, comments and text inside
        // nested elements are skipped, so for <a><!--x--><b>y</b>z</a> the result is the text z.
        for (Node oNode = oElement.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
        {
            if (oNode.getNodeType() == Node.TEXT_NODE)
            {
                return (Text) oNode;
            }
        }
        return null;
    }

    /**
     * Adds one to a progress counter; a missing counter starts again at 0.
     * @return the new value
     */
    public static int incrementProgressValue(Map<String, Integer> oProgress, String strKey)
    {
        // A null map is allowed: nothing is read or stored, and the result is always 0.
        Integer oOldValue = (oProgress == null) ? null : oProgress.get(strKey);
        // The first call for a key stores 0, not 1. With no entry the result is 0, and an entry of
        // 4 becomes 5.
        int iNewValue = (oOldValue == null) ? 0 : oOldValue.intValue() + 1;
        if (oProgress != null)
        {
            oProgress.put(strKey, Integer.valueOf(iNewValue));
        }
        return iNewValue;
    }

    /**
     * @param oParent an element, or null
     * @return the first child element of that name, or null
     */
    public static Element getFirstSubElement(Element oParent, String strName)
    {
        NodeList oList = getSubElements(oParent, strName);
        // An empty list, including the one returned for a null parent, gives null instead of an
        // element.
        return (oList.getLength() == 0) ? null : (Element) oList.item(0);
    }

    /**
     * @param oParent an element, or null
     * @return the child elements of that name (none for a null parent)
     */
    public static NodeList getSubElements(Element oParent, String strName)
    {
        final List<Node> oElements = new ArrayList<Node>();
        if (oParent != null)
        {
            for (Node oNode = oParent.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
            {
                // getNodeName includes any namespace prefix, so an element written as x:owner does
                // not match owner. Text and comment children fail the type check.
                if (oNode.getNodeType() == Node.ELEMENT_NODE && oNode.getNodeName().equals(strName))
                {
                    oElements.add(oNode);
                }
            }
        }
        // The returned list is a snapshot, so children added or removed later do not change it,
        // unlike a live DOM NodeList. item returns null for an index outside 0 to getLength()-1,
        // as the NodeList contract expects.
        return new NodeList()
        {
            public Node item(int iIndex)
            {
                return (iIndex < 0 || iIndex >= oElements.size()) ? null : oElements.get(iIndex);
            }

            public int getLength()
            {
                return oElements.size();
            }
        };
    }

    /**
     * Children grouped under a wrapper element for readability, e.g. owners/owner.
     * @param oParent an element, or null
     * @return the strChild elements of the first strWrapper child (none if there is none)
     */
    public static NodeList getSubElementsFromReadabilityTag(Element oParent, String strWrapper, String strChild)
    {
        // getFirstSubElement returns null when there is no wrapper, and getSubElements turns that
        // into an empty list. With kstrOwners and kstrOwner this reads owner children of owners,
        // and only the first owners wrapper is read if there are several.
        return getSubElements(getFirstSubElement(oParent, strWrapper), strChild);
    }
}
