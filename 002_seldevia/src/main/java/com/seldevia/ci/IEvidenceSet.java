package com.seldevia.ci;

import java.util.Vector;

/**
 * A set of evidence elements of a category definition; a category matches when one of its sets does.
 */
public interface IEvidenceSet
{
    /**
     * @return the elements of the set (the set's own list: changes to it change the set)
     */
    Vector getEvidence();

    void add(IEvidenceElement oElement);

    /**
     * @return a new element, not yet in the set
     */
    IEvidenceElement newEvidenceElement();
}
