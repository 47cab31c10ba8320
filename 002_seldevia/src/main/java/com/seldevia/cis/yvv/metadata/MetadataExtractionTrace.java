package com.seldevia.cis.yvv.metadata;

import java.util.Collections;
import java.util.List;

/**
 * Holds a trace (i.e. a list of elements) describing how a metadata value has been extracted.
 * Trace are mainly to help understand results.
 * Note that tracking rules must be enabled before using traces.
 * @see com.seldevia.cis.yvv.metadata.MetadataExtractorFactory#create(boolean)
 */
public class MetadataExtractionTrace
{
    /** List of elements composing trace. */
    private final List<MetadataExtractionTraceElement> m_elements;

    /**
     * Creates a new trace.
     * @param elements list of elements composing trace
     */
    public MetadataExtractionTrace(List<MetadataExtractionTraceElement> elements)
    {
        // The list is stored as passed, not copied, so later changes by the caller show up in the
        // trace.
        m_elements = elements;
    }

    /**
     * Access list of elements composing trace.
     * @return read-only list of elements composing trace
     */
    public List<MetadataExtractionTraceElement> getElements()
    {
        // Read-only view over the same list, not a snapshot.
        return Collections.unmodifiableList(m_elements);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // One element per line, each followed by '\n' including the last; an empty trace gives an
        // empty string.
        for (MetadataExtractionTraceElement element : m_elements)
        {
            builder.append(element);
            builder.append('\n');
        }
        return builder.toString();
    }
}
