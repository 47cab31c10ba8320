/*
 * Holds the values a rule produced: either a non-empty collection of non-null values or the shared
 * NULL instance, which stands for no result and which callers detect by identity comparison.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;
import java.util.Collections;

/**
 * Object returned by metadata extraction rules.
 */
class MERuleResult
{
    /**
     * Has a null collection, so getValueCount returns 0 for it and getValues must not be called on
     * it.
     */
    static final MERuleResult NULL = new MERuleResult();
    
    private final Collection<ExtractedMetadataValue> m_values;
    
    MERuleResult(ExtractedMetadataValue value)
    {
        this(Collections.singleton(value));
    }
    
    MERuleResult(Collection<ExtractedMetadataValue> values)
    {
        assert checkValues(values);
        m_values = values;
    }
    
    private MERuleResult()
    {
        m_values = null;
    }

    Collection<ExtractedMetadataValue> getValues()
    {
        assert this != NULL;
        return m_values;
    }
    
    int getValueCount()
    {
        if (m_values == null)
            return 0;
        
        return m_values.size();
    }
    
    private static boolean checkValues(Collection<ExtractedMetadataValue> values)
    {
        assert !values.isEmpty();
        for (ExtractedMetadataValue value : values)
        {
            assert value != null;
        }
        return true;
    }
}
