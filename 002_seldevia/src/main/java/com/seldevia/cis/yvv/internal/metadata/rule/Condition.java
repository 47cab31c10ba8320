package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * A boolean condition tested before processing rules.
 */
abstract class Condition {
	/**
	 * Returns the value of this condition.
	 * @param context the context associated to the current metadata extraction
	 * @return the value of this condition
	 * @throws MetadataExtractionException if an exception occurs
	 */
	abstract boolean isTrue(MEContext context) throws MetadataExtractionException;

	/**
	 * Return a human representation...
	 */
	public String toString() {
		// Printing starts at indent 0. Nested objects are printed by passing a deeper indent to
		// print.
		StringBuilder printOutput = new StringBuilder();
		print(0, printOutput);
		return printOutput.toString();
	}

	/**
	 * Prints this object's human representation.
	 * @param indent the number of white spaces in the leading indentation
	 * @param printOutput the stream receiving the human representation lines
	 */
	protected void print(int indent, StringBuilder printOutput) {
		// The output is the indent, the simple class name, then whatever the subclass adds in
		// printFields, with no trailing newline.
		PrintUtil.printIndent(indent, printOutput);
		printOutput.append(getClass().getSimpleName());
		printFields(indent, printOutput);
	}

	/**
	 * Prints some fields from this object in natural language
	 * @param indent the indentation to be used when printing this object
	 * @param printOutput the stream receiving the human representation lines
	 */
	protected abstract void printFields(int indent, StringBuilder printOutput);
}
