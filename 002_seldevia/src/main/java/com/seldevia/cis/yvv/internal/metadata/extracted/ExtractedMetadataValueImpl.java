/*
 * Holds one extracted value as given, a cleaned form with non-alphanumeric characters stripped
 * from both ends, and the source it came from. The cleaned form is computed once in the
 * constructor, so the value string must not be null.
 */
package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;

/**
 * Implementation of extracted metadata value.
 * 
 */
public class ExtractedMetadataValueImpl implements ExtractedMetadataValue {

    private final String m_rawValue;
    private final String m_cleanValue;
    private final ExtractedMetadataSource m_source;

    /**
     * Creates value.
     * 
     * @param value value string
     * @param source value source
     */
    public ExtractedMetadataValueImpl(String value, ExtractedMetadataSource source) {
        m_rawValue = value;
        m_cleanValue = cleanValue(value);
        m_source = source;
    }

    public String getRawValue() {
        return m_rawValue;
    }

    public String getCleanValue() {
        return m_cleanValue;
    }

    public ExtractedMetadataSource getSource() {
        return m_source;
    }
    
    /**
     * Returns the clean value followed by the source positions.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(m_cleanValue);
        Collection<AnalysisResultPosition> positions = m_source.getPositions();
        // Without positions only the clean value is printed; with them the result looks like
        // ACME{3-8,20-25}, each position written as start-end.
        if (positions != null) {
            builder.append('{');
            boolean firstPosition = true;
            for (AnalysisResultPosition position : positions) {
                if (firstPosition) {
                    firstPosition = false;
                }
                else {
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

    private static String cleanValue(String value) {
        int startIndex = 0;
        int endIndex = value.length() - 1;
        // find first alphanumeric character
        for (; startIndex < value.length(); startIndex++) {
            char c = value.charAt(startIndex);
            if (Character.isLetterOrDigit(c)) {
                break;
            }
        }
        // find last alphanumeric character
        for (; endIndex > startIndex; endIndex--) {
            char c = value.charAt(endIndex);
            if (Character.isLetterOrDigit(c)) {
                break;
            }
        }
        // "  (ACME Ltd.)" cleans to "ACME Ltd"; when there is no letter or digit, startIndex
        // reaches the length and substring(length, length) gives an empty string, and an empty
        // input also gives an empty string.
        return value.substring(startIndex, endIndex + 1);
    }
    
}
