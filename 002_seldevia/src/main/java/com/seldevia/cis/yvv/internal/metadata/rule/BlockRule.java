package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * Processing rule that works with blocks of text, delimited by start and end. It uses PositionFinders to specify the start and end, and
 * it processes the content between start and end with a sub-rule. If there is no sub-rule, the the block content is used as the result
 * value for the rule.
 * <p/>
 * The start and end may be included or excluded from block content. If several start/end pairs are found in the target string, then
 * the occurrence properties specify which pairs to use.
 */
class BlockRule extends MEProcessingRule {
	private final PositionFinder m_startFinder;
	private final boolean m_includeStart;
	private final PositionFinder m_endFinder;
	private final boolean m_includeEnd;
	private final int m_fromOccurrence;
	private final int m_toOccurrence;

	/**
	 * Constructs a BlockRule.
	 * @param startFinder finds the start of the block
	 * @param includeStart true to include the block's start in the block text, false to exclude
	 * @param endFinder finds the end of the block
	 * @param includeEnd true to include the block's end in the block text, false to exclude
	 * @param fromOccurrence the index of the first occurrence to include in processing (0-based)
	 * @param toOccurrence the index of the last block to include in processing, inclusive (0-based)
	 */
	BlockRule(PositionFinder startFinder, boolean includeStart, PositionFinder endFinder, boolean includeEnd, int fromOccurrence,
			int toOccurrence, MERule subRule) {
		super(subRule);
		assert startFinder != null;
		assert endFinder != null;
		assert fromOccurrence >= 0 && toOccurrence >= fromOccurrence : "fromOccurrence=" + fromOccurrence + ", toOccurrence="
				+ toOccurrence;
		m_startFinder = startFinder;
		m_includeStart = includeStart;
		m_endFinder = endFinder;
		m_includeEnd = includeEnd;
		m_fromOccurrence = fromOccurrence;
		m_toOccurrence = toOccurrence;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone targetZone, MEContext context) throws MetadataExtractionException {
		m_startFinder.init(targetZone, context);
		m_endFinder.init(targetZone, context);
		int searchIndex = 0;
		int nextOccurrence = 0;

		// skip to first block
		for (int i = m_fromOccurrence; i > 0; --i) {
			if (!m_startFinder.find(searchIndex))
				return MERuleResult.NULL;
			if (!m_endFinder.find(m_startFinder.getMatchEnd()))
				return MERuleResult.NULL;
			searchIndex = (m_includeEnd ? m_endFinder.getMatchEnd() : m_endFinder.getMatchStart());
			if (searchIndex <= m_startFinder.getMatchStart()) // just in case startFinder and endFinder can match the empty string
				searchIndex = m_startFinder.getMatchStart() + 1;
			++nextOccurrence;
		}

		MERuleResultBuilder builder = new MERuleResultBuilder();
		// Occurrences are counted whether or not their block holds any text, so an empty block
		// still uses up an index up to m_toOccurrence.
		while ((nextOccurrence <= m_toOccurrence) && m_startFinder.find(searchIndex)) {
			// A start with no matching end stops the search; blocks already collected are kept.
			if (!m_endFinder.find(m_startFinder.getMatchEnd()))
				break;
			int startFinderMatchStart = m_startFinder.getMatchStart();
			int startIndex = (m_includeStart ? startFinderMatchStart : m_startFinder.getMatchEnd());
			int endIndex = (m_includeEnd ? m_endFinder.getMatchEnd() : m_endFinder.getMatchStart());
			if (endIndex > startIndex) {
				// there is a block of text to process
				TextZone subTargetZone = targetZone.toSubZone(startIndex, endIndex);
				if (hasSubRule()) {
					// processing sub-rule
					MERuleResult subResult = getSubRule().process(subTargetZone, context);
					builder.addSubResult(subResult);
				}
				else {
					// no sub-rule, use the content as value
					builder.addValue(subTargetZone, context);
				}
				targetZone.relocate();
			}
			// repeat from end of end block (or end of start block if end block is empty)
			searchIndex = (endIndex > startFinderMatchStart ? endIndex : startFinderMatchStart + 1);
			++nextOccurrence;
		}
		return builder.createResult();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" m_startFinder=").append(m_startFinder);
		printOutput.append(" m_includeStart=").append(m_includeStart);
		printOutput.append(", m_endFinder=").append(m_endFinder);
		printOutput.append(" m_includeEnd=").append(m_includeEnd);
		printOutput.append(", m_fromOccurrence=").append(m_fromOccurrence);
		printOutput.append(", m_toOccurrence=").append(m_toOccurrence);
		super.printFields(indent, printOutput);
	}
}
