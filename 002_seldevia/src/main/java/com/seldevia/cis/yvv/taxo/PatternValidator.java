package com.seldevia.cis.yvv.taxo;

/**
 * Classes that implement this interface provide a callback mechanism to check
 * whether a regular expression is acceptable. 
 */
public interface PatternValidator
{
	/**
	 * Check a regular expression.
	 * 
	 * @param regExp The regular expression
	 * 
	 * @return {@code true} if the regular expression is acceptable, 
	 * {@code false} otherwise
	 */
	public boolean acceptRegExp(String regExp);
}
