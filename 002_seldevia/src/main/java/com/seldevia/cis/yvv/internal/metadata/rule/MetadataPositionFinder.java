/*
 * A PositionFinder whose single match is the span of an already extracted metadata entry, looked
 * up by name in the context's metadata set. init stores the zone and context and clears the cached
 * entry. The first find then fetches the entry and converts its minimum start and maximum end from
 * absolute indexes to indexes relative to the zone. Those values stay cached until the next init.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

class MetadataPositionFinder implements PositionFinder
{
    private final String m_metadataName;

    private TextZone m_targetZone;
    private MEContext m_context;
    private ExtractedMetadata m_metadata;
    private int m_metadataRelativeStartIndex;
    private int m_metadataRelativeEndIndex;
    
    MetadataPositionFinder(String metadataName)
    {
        assert metadataName != null;
        m_metadataName = metadataName;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(TextZone targetZone, MEContext context) 
    {
        m_targetZone = targetZone;
        m_context = context;
        m_metadata = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean find(int fromIndex) 
    {
        if (m_metadata == null)
        {
            DocMetadataSet metadataSet = m_context.getMetadataSet();
            ExtractedMetadata metadata = metadataSet.getMetadata(m_metadataName);
            if (metadata == null)
            {
                if (Logger.isDebugEnabled(this))
                    Logger.logDebug(this, "Metadata '" + m_metadataName + "' not found");
                // The entry stays uncached, so a later find looks it up again.
                return false;
            }
            m_metadata = metadata;
            m_metadataRelativeStartIndex = 
                m_targetZone.convertAbsoluteToRelativeIndex(m_metadata.getMinStartIndex());
            m_metadataRelativeEndIndex = 
                m_targetZone.convertAbsoluteToRelativeIndex(m_metadata.getMaxEndIndex());
        }
            
        // A relative start of -1 counts as no match. In MatchRule, find(0) succeeds first, and the
        // next call passes the match end, or the start plus one for an empty span; the check then
        // fails, so at most one occurrence is ever produced.
        return (m_metadataRelativeStartIndex != -1 && m_metadataRelativeStartIndex >= fromIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMatchStart() 
    {
        // Valid only after a successful find.
        assert m_metadata != null;
        return m_metadataRelativeStartIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMatchEnd() 
    {
        assert m_metadata != null;
        return m_metadataRelativeEndIndex;
    }
    
    @Override
    public String toString()
    {
        return "{m_metadataName=" + m_metadataName + "}";
    }
}
