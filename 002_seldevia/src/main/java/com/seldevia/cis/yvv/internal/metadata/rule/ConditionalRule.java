package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * A rule whose result depends on a condition.
 */
class ConditionalRule extends MERule {
	private final Condition m_condition;

	private final MERule m_then;

	private final MERule m_else;

	/**
	 * Constructs a ConditionalRule
	 * @param condition the condition used to determine which rule is used
	 * @param then the rule used if the condition is true. Must not be null
	 * @param elze the rule used if the condition is false. May be null
	 */
	ConditionalRule(Condition condition, MERule then, MERule elze) {
		assert condition != null;
		assert then != null;
		m_condition = condition;
		m_then = then;
		m_else = elze;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone target, MEContext context) throws MetadataExtractionException {
		// The condition sees only the context. The target zone is passed unchanged to whichever
		// branch is chosen.
		boolean state = m_condition.isTrue(context);
		if (state)
			return m_then.process(target, context);
		if (m_else != null)
			return m_else.process(target, context);
		// Without an else rule, a false condition yields no value rather than an error.
		return MERuleResult.NULL;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		// Labels are printed one level deeper than the rule and branch rules two levels deeper.
		// The Else section appears only when an else rule exists.
		int ifRuleIndent = indent + 1;
		int subRuleIndent = ifRuleIndent + 1;
		printOutput.append('\n');
		PrintUtil.printIndent(ifRuleIndent, printOutput);
		printOutput.append("If:\n");
		m_condition.print(subRuleIndent, printOutput);
		printOutput.append('\n');
		PrintUtil.printIndent(ifRuleIndent, printOutput);
		printOutput.append("Then:\n");
		m_then.print(subRuleIndent, printOutput);
		if (m_else != null) {
			printOutput.append('\n');
			PrintUtil.printIndent(ifRuleIndent, printOutput);
			printOutput.append("Else:\n");
			m_else.print(subRuleIndent, printOutput);
		}
	}
}
