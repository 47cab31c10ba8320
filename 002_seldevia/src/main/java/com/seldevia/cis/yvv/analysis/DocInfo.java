package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.yvv.linguistic.Language;

import java.util.HashMap;
import java.util.Map;

/**
 * Document info provides general information about a document.
 * 
 * In addition to the name, uniq id and language, other info is stored in the property
 * map. This allows to keep the list of properties more flexible and the content of
 * those properties more flexible. A primary property is the document language.
 * 
 * Id and name are stored in immutable fields.
 */
public class DocInfo {
	
	/**
	 * The language has no field of its own. It lives in the property map under this key, as
	 * Language.getName().
	 */
	public static final String PROPERTY_LANGUAGE = "language";
	
	private final String m_docId;
	private final String m_docName;
	private final Map<String, String> m_docProperties;
	private final DocRepositoryAttributeReader m_repositoryAttributeReader;
	private final String m_additionalInfo;
	
	/**
	 * Constructor with mandatory information to identify the document.<br>
	 * No repository attributes and no additional info are given.
	 * 
	 * @param docId document id
	 * @param docName document name
	 * @param language the document language (if null, it may be set later using {@link #setLanguage})
	 * 
	 */
	public DocInfo(String docId, String docName, Language language) {
		this(docId, docName, language, null, null);
	}

	/**
	 * Full ctor: id, name, language (or null), 
	 * repository attributes reader and additional information
	 * 
	 * @param docId document id
	 * @param docName document name
	 * @param language the document language (may be null)
	 * @param repositoryAttributeReader Repository attribute reader, may be <code>null</code>
	 * @param additionalInfo additional information, may be <code>null</code>
	 */
	public DocInfo(String docId, String docName, Language language, DocRepositoryAttributeReader repositoryAttributeReader, String additionalInfo) {
		m_docId = docId;
		m_docName = docName;
		// The map must exist before setLanguage, which writes into it.
		m_docProperties = new HashMap<String, String>();
		setLanguage(language);
		m_repositoryAttributeReader = repositoryAttributeReader;
		m_additionalInfo = additionalInfo;
	}

	/**
	 * @return The document id
	 */
	public String getDocId() {
		return m_docId;
	}

	/**
	 * @return The document name
	 */
	public String getDocName() {
		return m_docName;
	}
	
	/**
	 * Get the specified property
	 * @param propertyName the property name
	 * @return the property value or null if the property is undefined
	 */
	public String getProperty(String propertyName) {
		return m_docProperties.get(propertyName);
	}
	
	/**
	 * Gets the map of document properties, including the language.
	 * @return The Map between property name and their associated value.
	 */
	public Map<String, String> getProperties() {
		// Returns the live map, so changes made through it, including to "language", are seen by
		// getLanguage.
		return m_docProperties;
	}
	
	/**
	 * Get the document language
	 * @return the document language. Null if not defined yet
	 */
	public Language getLanguage() {
		// The language is parsed again from its stored name on every call.
		String languageName = m_docProperties.get(PROPERTY_LANGUAGE);
		return Language.parseLanguage(languageName);
	}
	
	/**
	 * Set the document language
	 * @param language may be null, which removes the language property
	 */
	public void setLanguage(Language language) {
		// Null removes the key, so the map never holds a null language value.
		if (language == null) {
			m_docProperties.remove(PROPERTY_LANGUAGE);
		} else {
			m_docProperties.put(PROPERTY_LANGUAGE, language.getName());
		}
	}

	/**
	 * {@link DocRepositoryAttributeReader} provides a callback to read
	 * repository document attributes.
	 * @return Repository document attributes reader, may be <code>null</code>
	 */
	public DocRepositoryAttributeReader getAttributeReader() {
		return m_repositoryAttributeReader;
	}

	/**
	 * Additional information given when the document info was built.
	 * @return May be <code>null</code> if it is not provided.
	 */
	public String getAdditionalInfo() {
		return m_additionalInfo;
	}
	
	@Override
	public String toString() {
		// The language appears twice: once parsed, and once inside the properties.
		return "name=" + m_docName + ", id=" + m_docId + ", language=" + getLanguage() + ", properties=" + m_docProperties;
	}
}
