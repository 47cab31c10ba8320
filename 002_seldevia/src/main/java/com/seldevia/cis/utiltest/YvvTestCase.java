/*
 * Abstract base for test cases bound to the module name yvv.
 */
package com.seldevia.cis.utiltest;

public abstract class YvvTestCase extends CisTestCase {
	private static final String MODULE_NAME = "yvv";

	public YvvTestCase() {
		super(MODULE_NAME);
	}
}
