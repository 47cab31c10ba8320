/*
 * Collects, for one document, the metadata that rules extract, keyed by metadata name, and gives
 * those rules the document's DocInfo, its attribute reader and its extracted properties.
 * MetadataExtractorImpl creates one per document and reads the collected values back after
 * processing.
 */
package com.seldevia.cis.yvv.internal.metadata.extractor;

import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.analysis.DocRepositoryAttributeReader;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DocMetadataSet
{
	private final DocInfo m_docInfo;
	private final Map<String, ExtractedMetadata> m_metadataMap;

	public DocMetadataSet(DocInfo docInfo)
	{
		assert docInfo != null;
		m_docInfo = docInfo;
		m_metadataMap = new HashMap<String, ExtractedMetadata>();
	}

	public DocInfo getDocInfo()
	{
		return m_docInfo;
	}

	public DocRepositoryAttributeReader getAttributeReader()
	{
		return m_docInfo.getAttributeReader();
	}

	public String getExtractedProperty(String name)
	{
		// Looks the name up in the DocInfo properties; the cast throws if the stored value is not
		// a String.
		return (String) m_docInfo.getProperties().get(name);
	}

    public ExtractedMetadata getMetadata(String name)
    {
        return m_metadataMap.get(name);
    }

	public void setMetadata(ExtractedMetadata metadata)
	{
		String name = metadata.getName();
		// A later metadata with the same name replaces the earlier one.
		m_metadataMap.put(name, metadata);
	}

	Collection<ExtractedMetadata> getMetadataSet()
    {
        return m_metadataMap.values();
    }

}
