package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Community;

/**
 * Represents an atom-weight pair.
 */
public class WeightedAtom
{
    /**
     * Creates a weighted atom. A weight equal to
     * {@link Community#MUST_HAVE_WEIGHT} marks the atom as must-have.
     *
     * @param atom       the atom
     * @param weight     the atom weight
     */
    WeightedAtom(InternalAtom atom, int weight)
    {
        m_atom = atom;
        // Flags the atom as added to a tree as soon as it is wrapped; a null atom fails here with
        // a NullPointerException.
        m_atom.setAddedToTree();
        m_weight = weight;
        m_isMustHave = weight == Community.MUST_HAVE_WEIGHT;
    }

    public boolean isMustHave()
    {
        return m_isMustHave;
    }

    public InternalAtom getAtom()
    {
        return m_atom;
    }

    /**
     * A must-have atom stores the marker value, not a real weight, so callers check isMustHave
     * first.
     */
    public int getWeight()
    {
        assert !m_isMustHave;
        return m_weight;
    }

    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException
    {
        return t.visitWeightedAtom(this, arg);
    }

    private final InternalAtom	m_atom;
    private final int			m_weight;
    private final boolean		m_isMustHave;
}
