package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;

import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for the unpacked FT XML file, accessed through DFC.
 */
class DfcFtXMLfile {

    /**
     * Metadata lives under an element named after the object type, so r_object_type is read first.
     * For type dm_document, the title path becomes /dmftdoc/dmftmetadata/dm_document/title.
     */
    private static final String XPATH_OBJECT_TYPE_EXPRESSION = "/dmftdoc/dmftinternal/r_object_type";
    private static final String XPATH_OBJECT_NAME_EXPRESSION = "/dmftdoc/dmftmetadata/%s/object_name";
	private static final String XPATH_TITLE_EXPRESSION = "/dmftdoc/dmftmetadata/%s/title";
	private static final String XPATH_SUBJECT_EXPRESSION = "/dmftdoc/dmftmetadata/%s/subject";
    private static final String XPATH_KEYWORDS_EXPRESSION = "/dmftdoc/dmftmetadata/%s/keywords";
	private static final String XPATH_ATTRIBUTE_EXPRESSION = "/dmftdoc/dmftmetadata/%s/%s";
    private static final String XPATH_CONTENT_EXPRESSION = "//dmftcontent/dmftcontentref";
    private static final String XPATH_COMMENT_EXPRESSION = "//dmftcustom/topic/comment/content";
    private static final String XPATH_CUSTOM_EXPRESSION = "//dmftcustom/richtext";

    private final Document m_document;
    private final XPath m_xpath;

	private final String m_objectName;
    private final String m_objectType;
	private final String m_title;
	private final String m_subject;
    

    /**
     * @param iDfFtExportResult DFC-based export result of a Fulltext index operation.
     * @throws ContentException internal error related to session or DFC
     */
    DfcFtXMLfile(IDfFtExportResult iDfFtExportResult) throws ContentException {
        m_document = iDfFtExportResult.getDocument();
        XPathFactory factory = XPathFactory.newInstance();
    	m_xpath =  factory.newXPath();

    	// If the type is absent, String.format inserts "null", the paths below match nothing, and
    	// name, title and subject all stay null.
    	m_objectType = readContentString(XPATH_OBJECT_TYPE_EXPRESSION);
        m_objectName = readContentString(String.format(XPATH_OBJECT_NAME_EXPRESSION, m_objectType));
    	m_title = readContentString(String.format(XPATH_TITLE_EXPRESSION, m_objectType));
    	m_subject = readContentString(String.format(XPATH_SUBJECT_EXPRESSION, m_objectType));

    	// The whole document is pretty-printed only when detailed logs and debug are both on. A
    	// transform failure is logged and does not fail construction.
    	if(Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
			try {
				StringWriter target = new StringWriter();
	    		TransformerFactory tFactory = TransformerFactory.newInstance();
	    		Transformer transformer = tFactory.newTransformer();
	    		DOMSource source = new DOMSource(m_document);
	    		StreamResult result = new StreamResult(target);
	    		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    		transformer.transform(source, result);

				Logger.logDebug(this, target.toString());
        	} catch (Exception e) {
				Logger.logError(this, e);
			}
    	}

    }

	
	/**
	 * @return object name, might be null
	 */
    String getObjectName() {
        return m_objectName;
    }

	
    /**
	 * @return Title of doc, might be null
	 */
	String getTitle() {
		return m_title;
	}


	/**
	 * @return Subject of doc, might be null
	 */
	String getSubject() {
		return m_subject;
	}
	
	
    /**
     * Retrieves the specific attribute from metadata.
     * @param attributeName attribute to lookup
     * @return might be null
     * @throws ContentException internal error related to session or DFC
     */
    String getAttribute(String attributeName) throws ContentException {
		// attributeName goes into the XPath as given. "authors" gives
		// /dmftdoc/dmftmetadata/<type>/authors, and only the first match is returned.
		return readContentString(String.format(XPATH_ATTRIBUTE_EXPRESSION, m_objectType, attributeName));
    }


    /**
     * @return links to the local copies of the actual content files, usually one or no element at all.
     * @throws ContentException internal error related to session or DFC (XML or invalid data)
     */
    List<File> getLocalFiles() throws ContentException {
		return getLinkedFiles(XPATH_CONTENT_EXPRESSION);
    }
	

    /**
     * @return user-defined keywords, may be null
     * @throws ContentException internal error related to session or DFC (XML or invalid data)
     */
    List<String> getKeywords() throws ContentException {
		// Re-reads the object type from the document rather than using m_objectType; the result is
		// the same.
		String objectType = readContentString(XPATH_OBJECT_TYPE_EXPRESSION);
		return readContentStrings(String.format(XPATH_KEYWORDS_EXPRESSION, objectType));
	}
	

    /**
     * @return user-defined custom attributes, may be null
     * @throws ContentException internal error related to session or DFC (XML or invalid data)
     */
    List<String> getCustomAttributes() throws ContentException {
		return readContentStrings(XPATH_CUSTOM_EXPRESSION);
	}


    /**
     * @return user-defined comments attributes, may be null
     * @throws ContentException internal error related to session or DFC (XML or invalid data)
     */
    List<String> getComments() throws ContentException {
		 return readContentStrings(XPATH_COMMENT_EXPRESSION); 
	 }


	/**
	 * @param expression XPath expression selecting the content URLs
	 * @return might be null 
	 * @throws ContentException internal error related to session or DFC (XML or invalid data)
	 */
    private List<File> getLinkedFiles(String expression) throws ContentException {

		// null, not an empty list, when there are no dmftcontentref nodes.
		List<String> values = readContentStrings(expression);	
		if(values == null) return null;
    	
    	try {
    		List<File> files = new ArrayList<File>(values.size());
			for (String value : values) {
				URL url = new URL(value);
				// Only the protocol and path are kept; host, query and fragment are dropped. This
				// constructor quotes illegal characters, so "/tmp/a b.txt" becomes
				// "/tmp/a%20b.txt", which File decodes back. new File(uri) accepts only a
				// hierarchical file URI and otherwise throws IllegalArgumentException, which is
				// not converted to ContentException.
				// An already escaped path is decoded first so that it is not quoted twice.
				URI uri = new URI(url.getProtocol(), null, decodePath(url.getPath()), null);
				files.add(new File(uri));
			}
			return files;
		} catch (MalformedURLException e) {
			throw new ContentException(e);
		} catch (URISyntaxException e) {
			throw new ContentException(e);
		}
    }


	/**
	 * @param path URL path, escaped or not
	 * @return the decoded path, or the path as given when it is not a valid escaped path
	 */
	private static String decodePath(String path) {
		try {
			return new URI("file://" + path).getPath();
		} catch (URISyntaxException e) {
			return path;
		}
	}

    
	/**
	 * @param expression XPath expression
	 * @return might be null, never an empty list
	 * @throws ContentException internal error related to session or DFC (XML or invalid data)
	 */
	private List<String> readContentStrings(String expression)
			throws ContentException {
		
		NodeList nodeList = readDmftNodes(expression);
		// A missing document and an empty match both give null, so callers never see an empty
		// list.
		if (nodeList == null || nodeList.getLength() == 0) return null;

        List<String> values = new ArrayList<String>(nodeList.getLength());    
		for (int i=0; i < nodeList.getLength(); i++) {
			String value = nodeList.item(i).getTextContent();				
        	values.add(value);
        }

		return values;
    }

	
	/**
	 * @param expression XPath expression
	 * @return might be null
	 * @throws ContentException internal error related to session or DFC (XML or invalid data)
	 */
	private String readContentString(String expression)
			throws ContentException {
		
		// Evaluation starts at the document's first child; absolute paths still resolve from the
		// document root.
		if (!m_document.hasChildNodes()) return null;
    	Node rootNode = m_document.getFirstChild();
    	try {
    		// The expression is compiled on every call, including the constant ones.
    		XPathExpression exp = m_xpath.compile(expression);
    		Node node = (Node) exp.evaluate(rootNode, XPathConstants.NODE);
    		// Only the first matching node in document order is read.
    		return (node == null) ? null : node.getTextContent();
    	} catch (XPathExpressionException xpee) {
			throw new ContentException(xpee);
    	}
    }
	

    /**
	 * @param expression XPath expression
	 * @return might be null or empty NodeList
	 * @throws ContentException internal error related to session or DFC (XML or invalid data)
	 */
	private NodeList readDmftNodes(String expression)
			throws ContentException {
		
		if (!m_document.hasChildNodes()) return null;

    	Node node = m_document.getFirstChild();
    	try {
			XPathExpression exp = m_xpath.compile(expression);
			return (NodeList) exp.evaluate(node, XPathConstants.NODESET);
		} catch (XPathExpressionException xpee) {
			throw new ContentException(xpee);
		}
    }

}
