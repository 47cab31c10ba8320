package com.seldevia.ci;

/**
 * Information about a docset, as the CIS server reports it.
 */
public interface IDocsetInfo
{
    /**
     * @return the name of the docset
     */
    String getName();

    /**
     * @return true if the classic category assignments are enabled for the docset
     */
    boolean isClassicAssignmentEnabled();
}
