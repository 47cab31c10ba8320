package com.seldevia.cis.yvv.internal.metadata.rule;

/**
 * Helper to print {@link MERule} tree.
 */
class PrintUtil
{
	/**
	 * Appends leading spaces according to the {@code indent} level.
	 * @param indent the indent level; two spaces are appended per level.
	 * @param printOutput the output to append the spaces to
	 */
	static void printIndent(final int indent, final StringBuilder printOutput)
	{
		// Two spaces per level, so indent 3 appends six spaces; an indent of zero or less appends
		// nothing.
		final int spaceCount = indent * 2;
		for (int i = 0; i < spaceCount; i++)
		{
			printOutput.append(' ');
		}
	}
}
