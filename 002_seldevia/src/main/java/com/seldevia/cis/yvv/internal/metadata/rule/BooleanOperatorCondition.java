package com.seldevia.cis.yvv.internal.metadata.rule;

/**
 * abstraction class for boolean operator conditions which have sub-conditions.
 */
abstract class BooleanOperatorCondition extends Condition {
	private final Condition[] m_subConditions;

	/**
	 * Constructor with sub-conditions.
	 * @param subConditions List of sub-conditions. Must not be null or empty
	 */
	BooleanOperatorCondition(Condition[] subConditions) {
		// The check runs only when assertions are enabled. checkSubConditions always returns true,
		// so any failure comes from the asserts inside it.
		assert checkSubConditions(subConditions);
		m_subConditions = subConditions;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	Condition[] getSubConditions() {
		return m_subConditions;
	}

    /* 
     * @see com.seldevia.cis.yvv.internal.metadata.rule.Condition#printFields(int, StringBuilder)
     */
    protected void printFields(int indent, StringBuilder printOutput)
    {
        int subConditionIndent = indent + 1;
        for (Condition subCondition : m_subConditions) {
            printOutput.append('\n');
            subCondition.print(subConditionIndent, printOutput);
        }
    }

	private static boolean checkSubConditions(Condition[] subConditions) {
		assert subConditions != null;
		assert subConditions.length > 0;
		for (Condition subCondition : subConditions)
			assert subCondition != null;
		return true;
	}
}
