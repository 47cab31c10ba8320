/*
 * Finds matches of its finder inside a target zone and processes a zero-based, inclusive range of
 * them. The first m_fromOccurrence matches are skipped. Each following match up to m_toOccurrence
 * is either handed to the sub-rule as a sub-zone or, when there is no sub-rule, added as a value
 * itself. A MERuleResultBuilder merges all the results.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * Rule object that allows to process one or several matches of a specific pattern.
 */
class MatchRule extends MEProcessingRule
{
    private final PositionFinder m_matchFinder;
    private final int m_fromOccurrence;
    private final int m_toOccurrence;

    MatchRule(PositionFinder matchFinder, 
        int fromOccurrence, int toOccurrence, MERule subRule)
    {
        super(subRule);
        assert matchFinder != null;
        // Occurrences are zero-based and inclusive: from=1, to=2 skips the first match and
        // processes the second and third.
        assert fromOccurrence >= 0 && toOccurrence >= fromOccurrence :
            "fromOccurrence=" + fromOccurrence + ", toOccurrence=" + toOccurrence;
        
        m_matchFinder = matchFinder;
        m_fromOccurrence = fromOccurrence;
        m_toOccurrence = toOccurrence;
    }
    
    @Override
    MERuleResult doProcess(TextZone targetZone, MEContext context) throws MetadataExtractionException
    {
        m_matchFinder.init(targetZone, context);
        int searchIndex = 0;
        int nextOccurrence = 0;
        for (int i = m_fromOccurrence; i > 0; i--)
        {
            // Fewer matches than the number to skip means no result at all.
            if (m_matchFinder.find(searchIndex) == false)
                return MERuleResult.NULL;
            searchIndex = m_matchFinder.getMatchEnd();
            // An empty match would leave the search index in place; stepping one past its start
            // keeps the loop moving, and the empty match still counts as an occurrence.
            if (searchIndex <= m_matchFinder.getMatchStart())
                searchIndex = m_matchFinder.getMatchStart() + 1;
            nextOccurrence++;
        }
        
        MERuleResultBuilder builder = new MERuleResultBuilder();
        // With LAST_OCCURRENCE as the upper bound, the loop ends only when find fails.
        for ( /*nothing*/; 
            nextOccurrence <= m_toOccurrence && m_matchFinder.find(searchIndex); 
            nextOccurrence++)
        {
            int startIndex = m_matchFinder.getMatchStart();
            int endIndex = m_matchFinder.getMatchEnd();
            // Empty matches count toward the range but yield no value.
            if (endIndex > startIndex)
            {
                TextZone subTargetZone = targetZone.toSubZone(startIndex, endIndex);
                if (hasSubRule())
                {
                    MERuleResult subResult = getSubRule().process(subTargetZone, context);
                    builder.addSubResult(subResult);
                }
                else
                    builder.addValue(subTargetZone, context);
                searchIndex = endIndex;
            }
            else
            {
                searchIndex = startIndex + 1;
            }
            // Relocate the target zone, since processing the sub rule
            // may have altered the underlying text.
            targetZone.relocate();
        }
        return builder.createResult();
    }

    @Override
    protected void printFields(int indent, StringBuilder printOutput)
    {
        printOutput.append(" m_matchFinder=").append(m_matchFinder);
        printOutput.append(", m_fromOccurrence=").append(m_fromOccurrence);
        printOutput.append(", m_toOccurrence=").append(m_toOccurrence);
        super.printFields(indent, printOutput);
    }
}
