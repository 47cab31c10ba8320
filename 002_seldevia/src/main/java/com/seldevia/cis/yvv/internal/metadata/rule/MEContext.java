/*
 * Carries the per-run state that rules share during extraction: the document metadata set and,
 * when tracking is on, a stack of the rules currently being evaluated. MERule.process pushes an
 * entry with startRule before its work and pops it with endRule after, so the deque mirrors the
 * nesting of rule calls at any moment. createTrace copies that stack into a
 * MetadataExtractionTrace, innermost rule first, and returns null when tracking is off.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTrace;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTraceElement;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MEContext
{
    private final DocMetadataSet m_metadataSet;
    private final boolean m_trackRules;
    /**
     * Null unless tracking is on; every access is guarded by m_trackRules.
     */
    private final Deque<RuleEvaluation> m_evaluations;
    
    MEContext(DocMetadataSet docMetadataSet)
    {
        this(docMetadataSet, false);
    }
    
    MEContext(DocMetadataSet docMetadataSet, boolean trackRules)
    {
        m_metadataSet = docMetadataSet;
        m_trackRules = trackRules;
        m_evaluations = trackRules ? new LinkedList<RuleEvaluation>() : null;
    }

    DocMetadataSet getMetadataSet()
    {
        return m_metadataSet;
    }
    
    MetadataExtractionTrace createTrace()
    {
        if (!m_trackRules)
            return null;
        
        List<MetadataExtractionTraceElement> list = 
            new ArrayList<MetadataExtractionTraceElement>(m_evaluations.size());
        // Walks from the last pushed rule, the one now running, back to the outermost; for a match
        // rule nested in a block rule the trace lists the match rule, then the block rule.
        Iterator<RuleEvaluation> iterator = m_evaluations.descendingIterator();
        while (iterator.hasNext())
        {
            RuleEvaluation evaluation = iterator.next();
            MetadataExtractionTraceElement element = evaluation.createElement();
            list.add(element);
        }
        return new MetadataExtractionTrace(list);
    }
    
    void startRule(MERule rule, TextZone target)
    {
        if (m_trackRules)
        {
            RuleEvaluation evaluation = new RuleEvaluation(rule, target);
            m_evaluations.add(evaluation);
        }
    }
    
    void endRule()
    {
        if (m_trackRules)
            m_evaluations.removeLast();
    }
    
    private static class RuleEvaluation
    {
        private final MERule m_rule;
        private final TextZone m_zone;

        private RuleEvaluation(MERule rule, TextZone zone)
        {
            m_rule = rule;
            m_zone = zone;
        }

        private MetadataExtractionTraceElement createElement()
        {
            String desc = m_rule.getClass().getSimpleName();
            return new MetadataExtractionTraceElementImpl(desc, m_zone);
        }
    }
}
