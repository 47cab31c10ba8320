package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Factory for metadata values.
 * 
 * 
 */
public class ExtractedMetadataValueFactory {

	/**
	 * Creates an ExtractedMetadataValue.
	 * 
	 * @param value
	 *            the raw value, cleaned of unwanted characters before use, not
	 *            null
	 * @param source
	 *            the extracted metadata source, not null
	 * 
	 * @return a new metadata value if non empty otherwise null
	 */
	public static ExtractedMetadataValue createValue(final String value,
			final ExtractedMetadataSource source) {

		final String cleanValue = cleanValue(value);

		//don't create empty values
		return cleanValue.length() == 0 ? null : new ExtractedMetadataValueImpl(
				cleanValue, source);
	}

	/**
	 * Cleans the raw value:
	 * <ul>
	 * <li> removes whitespaces at its beginning and end
	 * <li> '\n' characters which are not at the beginning or end of the string
	 * are replaced by ' '
	 * <li> other invalid (non defined, ISO control) characters which are not at
	 * the beginning or end of the string are removed
	 * </ul>
	 * 
	 * @param rawValue
	 *            the value as found in the document
	 * 
	 * @return the cleaned value
	 */
	public static String cleanValue(final String rawValue) {

		int startIndex = 0;
		final int length = rawValue.length();
		int lastIndex = length - 1;

		// find first valid char a.k.a skip leading white spaces and invalid
		// chars
		for (; startIndex < length; startIndex++) {
			final char c = rawValue.charAt(startIndex);
			if (!Character.isWhitespace(c) && isCharacterValid(c)) {
				break;
			}
		}

		for (; lastIndex >startIndex; lastIndex--) {
			final char c = rawValue.charAt(lastIndex);
			if (!Character.isWhitespace(c) && isCharacterValid(c)) {
				break;
			}
		}

		for (int i = startIndex; i <= lastIndex; i++) {
			if (!isCharacterValid(rawValue.charAt(i))) {
				return removeInvalidCharacters(rawValue, startIndex, lastIndex,
						i);
			}
		}
		return rawValue.substring(startIndex, lastIndex + 1);
	}

	/**
	 * Removes the invalid chars between startIndex and lastIndex and replaces
	 * '\n' by space
	 * 
	 * @param rawValue
	 *            the value to clean
	 * @param firstInvalidCharacterIndex
	 *            the first invalid char index
	 * @param startIndex
	 *            index of the first valid character
	 * @param lastIndex
	 *            index of the last valid character
	 */
	private static String removeInvalidCharacters(final String rawValue,
			final int startIndex, final int lastIndex,
			final int firstInvalidCharacterIndex) {
		final StringBuilder cleanValueBuilder = new StringBuilder(rawValue
				.substring(startIndex, firstInvalidCharacterIndex));

		for (int i = firstInvalidCharacterIndex; i <= lastIndex; i++) {
			final char c = rawValue.charAt(i);
			if (isCharacterValid(c)) {
				cleanValueBuilder.append(c);
			} else {
				switch (c) {
				case '\n':
					cleanValueBuilder.append(' ');
					break;
				}
			}
		}
		return cleanValueBuilder.toString();
	}

	private static boolean isCharacterValid(final char c) {
		return Character.isDefined(c) && !Character.isISOControl(c);
	}	
	
    private static class ExtractedMetadataValueImpl implements ExtractedMetadataValue {

    	private final String m_value;
    	private final ExtractedMetadataSource m_source;
    	
        /**
        * Creates a new ExtractedMetadataValueImpl
        * @param value metadata final cleaned value. Not null not empty
        * @param source source of this metadata value,not null 
        */
    	private ExtractedMetadataValueImpl(final String value, final ExtractedMetadataSource source) {
    		assert ((value != null) && (value.length() > 0));
        	assert (source != null);

    		m_value = value;
    		m_source = source;  	
    	}
    	
    	@Override
    	public String getValue() {
    		return m_value;
    	}


    	/**
    	 * Returns a singleton List containing only this value
    	 * 
    	 * @return a singleton List containing only this value
    	 */
		@Override
		public List<String> getPath() {
			return Collections.singletonList(m_value);
		}
		
    	@Override
    	public int getConfidence() {

    		return 0;
    	}
    	
    	@Override
    	public ExtractedMetadataSource getSource() {
    		return m_source;
    	}

		@Override
		public List<AnalysisResultPosition> getPositions() {
			return m_source.getPositions();
		}    	
		
		@Override
		public String toString() {
			
			final StringBuilder builder = new StringBuilder();
			builder.append(m_value);
			
			final Collection<AnalysisResultPosition> positions =
				m_source.getPositions();
			if(positions != null) {
				builder.append('{');
				boolean firstPosition = true;
				for( final AnalysisResultPosition position: positions) {
					if(firstPosition) {
						firstPosition = false;
					} else {
						builder.append(',');
					}
					
					builder.append(position.getStartIndex());
					builder.append('-');
					builder.append(position.getEndIndex());
				}
				builder.append('}');
			}
			
			return builder.toString();
		}

    }	
	
}
