package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * This rules is capable to limit scope of other metadata extraction rules
 * to a sub-zone of a {@link TextZone}.
 */
class ZoneRule extends MEProcessingRule
{
    /**
     * Index in target zone to start.
     * <p>If it is not less than the length of the target zone, metadata
     * extraction results in "no matches".
     */
    private final int m_startIndex;

    /**
     * Index in target zone to stop.
     * <p>Could be greater than the length of the target zone, in which case
     * the length of the target zone is used instead.
     */
    private final int m_endIndex;


    /**
     * Initializes sub-zone extraction and matching rule.
     *
     * @param startIndex    defines start index on internal zones for later reference in processing
     * @param endIndex      defines end index on internal zones for later reference in processing
     * @param rule          rule to be invoked on matching zones
     */
    ZoneRule(final int startIndex, final int endIndex, final MERule rule)
    {
        // The sub-rule is passed to the parent, which runs it on each sub-zone that this rule
        // produces.
        super(rule);
        m_startIndex = startIndex;
        m_endIndex = endIndex;
    }


    /**
     * Performs processing of the {@link TextZone} through registered rules (sub-rules).
     * @see MEProcessingRule#doProcess(TextZone, MEContext)
     */
    protected MERuleResult doProcess(final TextZone targetZone, final MEContext context)
            throws MetadataExtractionException
    {
        final int targetLength = targetZone.getLength();
        // This check comes before toSubZone so that toSubZone never gets a start index beyond the
        // zone. For example, with length 10 and start 10 the result is MERuleResult.NULL.
        if(m_startIndex >= targetLength)
            return MERuleResult.NULL;

        final TextZone subTargetZone;
        // The end is clamped to the zone length. For example, with length 10, start 3 and
        // m_endIndex 25, the sub-zone is 3..10.
        final int end = Math.min(targetLength, m_endIndex);
        subTargetZone = targetZone.toSubZone(m_startIndex, end);

        // When a sub-rule is present, its result is returned unchanged. Otherwise the whole
        // sub-zone becomes the single value.
        if(hasSubRule())
            return getSubRule().process(subTargetZone, context);

        final MERuleResultBuilder builder = new MERuleResultBuilder();
        builder.addValue(subTargetZone, context);

        return builder.createResult();
    }


    /**
     * Supports printing of rule internals.
     * @see MEProcessingRule#printFields(int, StringBuilder)
     * @param indent    indentation passed on to the parent rule
     * @param printOutput       the buffer the contents to be output to
     */
    protected void printFields(final int indent, final StringBuilder printOutput)
    {
        // This rule's fields are printed before the parent's fields.
        printOutput.append(" m_startIndex=").append(m_startIndex);
        printOutput.append(", m_endIndex=").append(m_endIndex);
        super.printFields(indent, printOutput);
    }

}
