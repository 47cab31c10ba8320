/*
 * Collects extracted values into one MERuleResult, merging values that differ only in case. Values
 * come either from a matched text zone, cleaned and tagged with its position and the current rule
 * trace, or from a sub-result. Both paths feed the private addValue, which keys each value by its
 * lower-cased text. A repeat keeps the first spelling and the first insertion order but joins the
 * positions and trace elements of both sources; createResult returns MERuleResult.NULL when
 * nothing was added.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTrace;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTraceElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class helps to build a {@link MERuleResult} object 
 * from several sub results.
 */
class MERuleResultBuilder
{
    /**
     * The key is the lower-cased value; the LinkedHashMap keeps values in the order their key was
     * first seen.
     */
    private Map<String, ExtractedMetadataValue> m_values;
    
    MERuleResultBuilder()
    {
        m_values = new LinkedHashMap<String, ExtractedMetadataValue>();
    }

    /**
     * Adds a new value from the specified text zone
     * @param zone
     * @param context
     */
    void addValue(TextZone zone, MEContext context)
    {
        AnalysisResultPosition position = zone.createPosition();
        // Captures the rule stack as it stands at this moment, innermost rule first, or null when
        // tracking is off.
        MetadataExtractionTrace trace = context.createTrace();
        ExtractedMetadataSource source = 
            new ExtractedMetadataSource(Collections.singletonList(position), trace);
        String cleanValue = ExtractedMetadataValueFactory.cleanValue(zone.toString());
        // Text that cleans down to nothing adds no value.
        if (cleanValue.length() != 0)
            addValue(cleanValue, source);
    }

    /**
     * Adds values from a result.
     * @param result
     */
    void addSubResult(MERuleResult result)
    {
        // NULL has no collection, so it is skipped before getValues is called.
        if (result == MERuleResult.NULL)
            return;
        
        Collection<ExtractedMetadataValue> values = result.getValues();
        for (ExtractedMetadataValue value : values)
            addValue(value.getValue(), value.getSource());
    }
    
    private void addValue(String value, ExtractedMetadataSource source)
    {
        // Example: adding "Paris" then "PARIS" gives one entry under "paris" whose value stays
        // "Paris" and whose positions hold both matches.
        String key = value.toLowerCase();
        ExtractedMetadataValue existing = m_values.get(key);
        if (existing != null)
        {
            // The value already exists. 
            // Use the existing value (to keep the original case)
            // but merge sources information.
            value = existing.getValue();
            ExtractedMetadataSource newSource = mergeSources(existing.getSource(), source);
            ExtractedMetadataValue metadata = ExtractedMetadataValueFactory
                    .createValue(value, newSource);
            m_values.put(key, metadata);
        }
        else
        {
            ExtractedMetadataValue metadata = ExtractedMetadataValueFactory
                    .createValue(value, source);
            m_values.put(key, metadata);
        }
    }
    
    private ExtractedMetadataSource mergeSources(ExtractedMetadataSource old, 
            ExtractedMetadataSource added)
    {
        MetadataExtractionTrace trace = mergeTraces(old.getTrace(), added.getTrace());
        List<AnalysisResultPosition> positions = mergePositions(old, added);
        return new ExtractedMetadataSource(positions, trace);
    }
    
    private List<AnalysisResultPosition> mergePositions(ExtractedMetadataSource old, 
            ExtractedMetadataSource added)
    {
        List<AnalysisResultPosition> oldPositions = old.getPositions();
        List<AnalysisResultPosition> newPositions = added.getPositions();
        // When one side's list is null, the other side's list is returned as is; when both are
        // null, the result is null.
        if (oldPositions == null && newPositions == null)
            return null;
        
        if (oldPositions == null)
            return newPositions;
        
        if (newPositions == null)
            return oldPositions;
        
        // Old positions come first, then the new ones; duplicates are not removed.
        List<AnalysisResultPosition> positions = new ArrayList<AnalysisResultPosition>();
        positions.addAll(oldPositions);
        positions.addAll(newPositions);
        return positions;
    }
    
    private MetadataExtractionTrace mergeTraces(MetadataExtractionTrace old, 
            MetadataExtractionTrace added)
    {
        if (old == null && added == null)
            return null;
        
        if (old == null)
            return added;
        
        if (added == null)
            return old;
        
        // Old trace elements come first, then the added ones.
        List<MetadataExtractionTraceElement> elements = new ArrayList<MetadataExtractionTraceElement>();
        elements.addAll(old.getElements());
        elements.addAll(added.getElements());
        return new MetadataExtractionTrace(elements);
    }
    
    MERuleResult createResult()
    {
        if (m_values.isEmpty())
            return MERuleResult.NULL;
        
        // Hands over the map's live values view, not a copy.
        return new MERuleResult(m_values.values());
    }
}
