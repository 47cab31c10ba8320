/*
 * One trace step: the simple class name of a rule, the position of the zone it was working on and
 * a snippet of that zone's text. All three are captured when the element is built, and toString
 * shows them as "name [position] [snippet]".
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTraceElement;

/**
 * Default implementation of the {@link MetadataExtractionTraceElement} interface.
 */
class MetadataExtractionTraceElementImpl implements MetadataExtractionTraceElement
{
    /**
     * Longest zone text kept whole; longer texts keep half this many characters from each end.
     */
    private static final int TEXT_ZONE_CHUNCK_MAX_SIZE = 100;
    
    private static final int TEXT_ZONE_CHUNCK_HALF_SIZE = TEXT_ZONE_CHUNCK_MAX_SIZE / 2;
    
    private final String m_ruleDescription;
    private final AnalysisResultPosition m_position;

    private final String m_textZoneChunk;

    MetadataExtractionTraceElementImpl(String ruleDescription, TextZone textZone)
    {
        m_ruleDescription = ruleDescription;
        m_position = textZone.createPosition();
        // Interned so elements with identical snippets share one string instance.
        m_textZoneChunk = cutTextZone(textZone).intern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(m_ruleDescription);
        builder.append(" [");
        builder.append(m_position);
        builder.append(']');
        builder.append(" [");
        builder.append(m_textZoneChunk);
        builder.append(']');
        return builder.toString();
    }

    private static String cutTextZone(TextZone textZone)
    {
        int textZoneLength = textZone.getLength();
        // Zones of up to 100 characters are kept whole; a 250-character zone becomes characters
        // 0-49, then "...", then characters 200-249.
        if (textZoneLength <= TEXT_ZONE_CHUNCK_MAX_SIZE)
        {
            return textZone.toString();
        }
        return textZone.toSubZone(0, TEXT_ZONE_CHUNCK_HALF_SIZE).toString()
                + "..." + textZone.toSubZone(textZoneLength - TEXT_ZONE_CHUNCK_HALF_SIZE, textZoneLength)
                        .toString();
    }
}
