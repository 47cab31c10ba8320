/*
 * Fetches the strings a condition tests, from the source fixed at construction. That source is a
 * repository attribute read through the metadata set's attribute reader, a document property
 * extracted into the metadata set, or the values of a metadata already set there. Subclasses call
 * getValues with the current context; an absent property or metadata yields null, not an empty
 * array. printFields adds the name and source to the rule tree dump.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.DocRepositoryAttributeReader;
import com.seldevia.cis.yvv.analysis.DocRepositoryException;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;

/**
 * Super-class for all {@link Condition} checking values (of attributes or
 * properties).
 */
abstract class ValueCondition extends Condition
{
	/**
	 * Selects where getValues reads from; each constant maps to one private reader below.
	 */
	enum ValueSource
	{
		DOC_REPOSITORY_ATTRIBUTE, DOC_PROPERTY, METADATA;
	}

	private final String m_name;
	private final ValueSource m_source;

	ValueCondition(final String name, final ValueSource source)
	{
		m_name = name;
		m_source = source;
	}

	/**
	 * Gets all the values for the current {@link Condition}.
	 * @return all the values for the current {@link Condition}
	 * @throws MetadataExtractionException in case of error.
	 * @see ValueSource
	 */
	String[] getValues(final MEContext context)
	throws MetadataExtractionException
	{
		// Dispatches on the source chosen when the condition was built.
		switch (m_source)
		{
			case DOC_REPOSITORY_ATTRIBUTE:
			return getAttribute(context);

			case DOC_PROPERTY:
			return getProperty(context);

			case METADATA:
			return getMetadata(context);

			default:
			throw new IllegalArgumentException("Unsupported value source=" + m_source);
		}
	}

	private String[] getAttribute(final MEContext context)
	throws MetadataExtractionException
	{
		final DocRepositoryAttributeReader repositoryAttributeReader
		= context.getMetadataSet().getAttributeReader();

		try
		{
			return repositoryAttributeReader.readAttribute(m_name);
		}
		catch (DocRepositoryException e)
		{
			// Repository failures are wrapped so that callers only handle
			// MetadataExtractionException.
			throw new MetadataExtractionException(e);
		}
	}

	private String[] getProperty(final MEContext context)
	{
		final DocMetadataSet set = context.getMetadataSet();
		final String value = set.getExtractedProperty(m_name);
		// A missing property gives null rather than an empty array; a present one gives a
		// single-element array.
		return value == null ? null : new String[] { value };
	}

	private String[] getMetadata(final MEContext context)
	{
		final ExtractedMetadata metadata = context.getMetadataSet().getMetadata(m_name);
		// As in getProperty, a metadata that is not set gives null.
		if (metadata == null)
		{
			return null;
		}

		final Collection<ExtractedMetadataValue> values = metadata.getValues();
		// One string per value, in the collection's iteration order.
		final String[] strings = new String[values.size()];
		int index = 0;
		for (ExtractedMetadataValue value : values)
		{
			strings[index] = value.getValue();
			index++;
		}

		return strings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.seldevia.cis.yvv.internal.metadata.rule.Condition#printFields(int,
	 * java.lang.StringBuilder)
	 */
	@Override
	protected void printFields(final int indent, final StringBuilder printOutput)
	{
		printOutput.append(" name=").append(m_name);
		printOutput.append(", source=").append(m_source);
	}
}
