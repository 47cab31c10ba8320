package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.atom.Atom;

/**
 * Base class for all the internal atoms used in the Taxonomy provider
 * library.
 */
public abstract class InternalAtom extends NodeImpl implements Atom {

    /**
     * The index used to identify the atom during the classification process. It
     * is an index in the hitArray. Atom indices are handed out by the support
     * data.
     */
    private int m_atomIndex = -1;

    /**
     * Create a new atom. Sub-classes assign the atom index.
     * 
     *@param tsd
     *            the TaxoSupportData instance to be used by this object for
     *            creating other referenced objects
     */
    public InternalAtom(TaxoSupportData tsd) {
        super(tsd);
    }

    /**
     * To be called by every sub-class to set the atom index of the atom
     * 
     */
    protected void assignAtomIndex() {
        // Throws IllegalStateException once the node has been made immutable.
        checkNotImmutable();
        // -1 marks an unassigned index. With assertions off, a second call takes a fresh index
        // from the support data and drops the first one.
        assert (m_atomIndex < 0) : "assignAtomIndex() called more than once on object";
        m_atomIndex = m_supportData.getNewAtomIndex();
    }

    /**
     * Get the atom index of this atom
     * 
     * @return the atom index
     */
    public int getAtomIndex() {
        // With assertions off, an unassigned atom returns -1, which is not a valid hit array
        // index.
        assert m_atomIndex >= 0 : "getAtomIndex() was never called on object";
        return m_atomIndex;
    }

    public String toString() {
        return toStringWithoutIndex() + "["
                + "index="
                + ((m_atomIndex >= 0) ? m_atomIndex : "???")
                + "]";
    }

    /**
     * To be implemented by sub-classes
     * 
     * @return the string representation, without a trailing string stating the
     *         atom index
     */
    public abstract String toStringWithoutIndex();
}
