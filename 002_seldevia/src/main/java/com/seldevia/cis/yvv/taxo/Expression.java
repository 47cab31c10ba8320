package com.seldevia.cis.yvv.taxo;

public interface Expression
{
  /**
   * A category reference expression may be evaluated to a score
   * in the range from 0 to 100.
   */
  public static final int MAX_SCORE = 100;

    /**
     * A category named only relative to the current one; createCloseCategoryRefExpression pairs it
     * with a level.
     */
    public enum CloseCatRefType	{
          PARENT,
          OR_CHILDREN,
          AND_CHILDREN
    }
}
