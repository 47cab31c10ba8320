package com.seldevia.ci.imp;

import com.seldevia.ci.IEvidenceElement;
import com.seldevia.ci.IEvidenceSet;

import java.util.Vector;

/**
 * A set of evidence elements, kept in the order they are added.
 */
public class EvidenceSet implements IEvidenceSet
{
    public Vector getEvidence()
    {
        return mEvidence;
    }

    public void add(IEvidenceElement oElement)
    {
        mEvidence.add(oElement);
    }

    public IEvidenceElement newEvidenceElement()
    {
        return new EvidenceElement();
    }

    private final Vector mEvidence = new Vector();
}
