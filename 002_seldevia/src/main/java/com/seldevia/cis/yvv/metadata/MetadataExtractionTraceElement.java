package com.seldevia.cis.yvv.metadata;

/**
 * Trace elements are here only to describe how metadata has been extracted.
 */
public interface MetadataExtractionTraceElement
{
    /**
     * Human-readable String description of the trace element.
     * @return human-readable String description of the trace element
     */
    public String toString();
}
