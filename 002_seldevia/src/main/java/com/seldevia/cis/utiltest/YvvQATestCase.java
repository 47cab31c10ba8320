/*
 * Abstract base for test cases that run under the module name qa_yvv.
 */
package com.seldevia.cis.utiltest;

public abstract class YvvQATestCase extends CisTestCase {

	private static final String MODULE_NAME = "qa_yvv";

	public YvvQATestCase() {
		super(MODULE_NAME);
	}
}
