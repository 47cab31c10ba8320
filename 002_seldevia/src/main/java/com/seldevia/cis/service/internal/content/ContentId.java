package com.seldevia.cis.service.internal.content;

/**
 * Identifies a content object.
 *
 * Note: Please ensure that the provided hashCode() of each implementing
 * class is unique otherwise there will be problems.
 *
 * Note: in general, compare the return values of toString() to compare
 * two instances of this class.
 */
public interface ContentId {
	/**
	 * Redeclared only. Object already supplies these methods, so implementations are not forced to
	 * override them.
	 */
	public boolean equals(Object other);
	public int     hashCode();
	public String  toString();
}
