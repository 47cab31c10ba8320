package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of ExtractedMetadata.
 * 
 * This class is immutable if the ExtractedMetadataValue elements are immutable 
 * (= their values are not modified during the lifetime of this instance). 
 * 
 * 
 * 
 */
public class ExtractedMetadataImpl implements ExtractedMetadata {

	/**
	 * The key
	 */
	private final ExtractedMetadataKey m_key;

	private final Collection<ExtractedMetadataValue>  m_values;

	//-- lazily created properties 
	private int m_minStartIndex;
	private int m_maxEndIndex;

	
	/**
	 * 
	 * Creates a new ExtractedMetadataImpl from a single value
	 */
	public ExtractedMetadataImpl(final ExtractedMetadataKey key,
			final ExtractedMetadataValue value) {
		this(key, Collections.singleton(value));
	}

	/**
	 * Creates a new ExtractedMetadataImpl 
	 * @param key key of the extracted metadata, not null
	 * @param values collection of values, not null, at least one element, no null element
	 */
	public ExtractedMetadataImpl(final ExtractedMetadataKey key,
			final Collection<ExtractedMetadataValue> values) {
		assert (key != null);
		assert (checkValues(values));
		
		m_key = key;

		m_values = values;

		m_minStartIndex = -1;
		m_maxEndIndex = -1;
	}
	
	
	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.metadata.ExtractedMetadata#getKey()
	 */
	@Override
	public ExtractedMetadataKey getKey() {
		return m_key;
	}
	
	@Override
	public String getName() {
		return m_key.getMetadataName();
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.metadata.ExtractedMetadata#getValues()
	 */
	@Override
	public Collection<ExtractedMetadataValue> getValues() {
		return m_values;
	}

	@Override
	public int getMinStartIndex() {

		if (m_minStartIndex ==-1){
			int minStartIndex = Integer.MAX_VALUE;
			for (final ExtractedMetadataValue value: m_values) {
				final List<AnalysisResultPosition> positions = value.getPositions();
				if (positions!=null) {
					for (final AnalysisResultPosition position: positions) {
						final int valueStartIndex = position.getStartIndex();
						if (valueStartIndex < minStartIndex)
							minStartIndex = valueStartIndex;
					}
				}
			}
			m_minStartIndex= minStartIndex;
		}
		return m_minStartIndex;

	}
	

	@Override
	public int getMaxEndIndex() {
		if(m_maxEndIndex==-1){
			int maxEndIndex = Integer.MIN_VALUE;
			for (final ExtractedMetadataValue value: m_values) {
				final List<AnalysisResultPosition> positions = value.getPositions();
				if (positions!=null) {
					for (final AnalysisResultPosition position : positions){
						final int valueEndIndex = position.getEndIndex();
						if(valueEndIndex > maxEndIndex)
							maxEndIndex = valueEndIndex;
					}
				}
			}
			m_maxEndIndex = maxEndIndex;
		}
		return m_maxEndIndex;
	}
	

	
	@Override
	public String toString() {
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append('{').append(m_key.getMetadataName());
		sBuilder.append("} = {").append(m_values).append("}");
		return sBuilder.toString();
	}


	private boolean checkValues(final Collection<ExtractedMetadataValue> values) {
		assert (values.size()>0);
		for (final ExtractedMetadataValue value : values) {
			assert (value != null);
		}
		return true;
	}

	
}
