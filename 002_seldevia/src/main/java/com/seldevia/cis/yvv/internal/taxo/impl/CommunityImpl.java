/*
 * Collects weighted atoms into a community expression and keeps two counters: atoms added with
 * weight -22 count as required, and all others count as weighted. Before each add, the new atom is
 * compared with those already held; if it overrides any of them, it is dropped with a rate-limited
 * warning, so the first entry for an atom wins. Thresholds start at a sentinel, and with
 * assertions enabled setThresholds must run before either threshold getter.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.expression.Community;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class is the implementation of the "community of atoms" concept.
 *
 */
public class CommunityImpl extends NodeImpl implements Community, InternalExpression
{

    /**
     * Sentinel meaning setThresholds has not run yet; with assertions enabled, a real threshold
     * equal to this value is refused.
     */
    private static final int NO_THREASHOLD_DEFINED = 999999;
    
    /** Max amount of warnings that will be logged when duplicate atoms are found */
    private static final int WARNING_LOG_MAX = 5;
    /** Amount of duplicate atom warnings logged so far */
    private static int s_warningLogCount = 0;
    
    /**
     * Holds required and weighted atoms alike, in insertion order; its size is always the sum of
     * both counters.
     */
    private final Collection<WeightedAtomImpl> mWeightedAtoms = new ArrayList<WeightedAtomImpl>();

    private int m_requiredAtomNb = 0;
    private int m_weightedAtomNb = 0;
    private int m_candidateThreshold = NO_THREASHOLD_DEFINED;
    private int m_ontargetThreshold = NO_THREASHOLD_DEFINED;


    //-------------------------------------------------------------------------
    CommunityImpl(TaxoSupportData tsd)
    {
        super(tsd);
    }

    
    //-------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     *
     * @see com.seldevia.cis.yvv.taxo.expression.Community#addAtom(com.seldevia.cis.yvv.taxo.atom.Atom, int)
     */
    public Community addAtom(Atom atom, int weight)
    {
        checkNotImmutable();
        // Only this package's InternalAtom implementations are accepted; any other Atom throws
        // ClassCastException at this cast.
        WeightedAtomImpl weightedAtom = new WeightedAtomImpl((InternalAtom)atom, weight);
        // A dropped duplicate leaves both counters untouched, so they count only atoms actually
        // stored.
        if (!isAtomOverriding(weightedAtom))
        {
            mWeightedAtoms.add(weightedAtom);

            // -22 marks an atom that must be contained
            if (weight == -22)
            {
                m_requiredAtomNb++;
            }
            else m_weightedAtomNb++;
        }

        return this;
    }

    
    //-------------------------------------------------------------------------
    public int getCandidateThreshold() 
    {   
        // Fails under assertions when read before setThresholds.
        assert m_candidateThreshold != NO_THREASHOLD_DEFINED;
        return m_candidateThreshold;
    }
    
    
    //-------------------------------------------------------------------------
    public int getOntargetThreshold() 
    {
        assert m_ontargetThreshold != NO_THREASHOLD_DEFINED;
        return m_ontargetThreshold;
    }
    
    
    //-------------------------------------------------------------------------
    public void setThresholds(int candidateThreshold, int ontargetThreshold) 
    {
        checkNotImmutable();
        assert candidateThreshold != NO_THREASHOLD_DEFINED;
        assert ontargetThreshold != NO_THREASHOLD_DEFINED;
        
        m_candidateThreshold = candidateThreshold;
        m_ontargetThreshold = ontargetThreshold;
    }

    
    //-------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     *
     * @see com.seldevia.cis.yvv.taxo.expression.Community#getWeightedAtoms()
     */
    public Collection<WeightedAtomImpl> getWeightedAtoms()
    {
        // Returns the live collection, so callers see later additions.
        return mWeightedAtoms; 
    }
    
        
    //-------------------------------------------------------------------------
    public int getWeightedAtomsNb() 
    {
        return m_weightedAtomNb;
    }


    //-------------------------------------------------------------------------
    public int getRequiredAtomNb() 
    {
        return m_requiredAtomNb;
    }

    
    //-------------------------------------------------------------------------
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitCommunity(this, arg);
    }


    //-------------------------------------------------------------------------
    public String toString()
    {
        // The count includes required and weighted atoms together.
        return Integer.toString(mWeightedAtoms.size()) + " weighted atom(s)";
    }


    //-------------------------------------------------------------------------
    /**
     * Check if added atom overrides one of the existing ones
     *
     * @param weightedAtom the weighted atom being added
     *
     * @return true if atom already exists in the community, is considered as overriding
     */
    private boolean isAtomOverriding(WeightedAtomImpl weightedAtom)
    {
        // Scans the held atoms and stops at the first one that the new atom overrides.
        Iterator<WeightedAtomImpl> iterator = mWeightedAtoms.iterator();

        while (iterator.hasNext())
        {
            WeightedAtomImpl wa = iterator.next();
            if (weightedAtom.overrides(wa))
            {
                // The counter is static and shared by all communities: with WARNING_LOG_MAX at 5,
                // counts 0 to 4 each log one duplicate, count 5 logs the closing notice, and from
                // count 6 on nothing is logged, though duplicates are still dropped.
                if (s_warningLogCount <= WARNING_LOG_MAX)
                {
                    String msg = s_warningLogCount == WARNING_LOG_MAX
                                 ? "More duplicate entries ignored for Atoms... No warning will be logged anymore..."
                                 : "Duplicate entry ignored for Atom [" + weightedAtom.getAtom() + "] "
                                   + (weightedAtom.isRequired() ? "(required atom)"
                                                                : "(ignored weight is " + weightedAtom.getWeight() + ")");

                    if (Logger.isWarnEnabled(this))
                    {
                        Logger.logWarn(this, msg);
                    }

                    // The counter is incremented even when warn logging is disabled, so the cap
                    // counts attempted warnings, not written ones.
                    s_warningLogCount++;
                }
                return true;
            }
        }

        return false;
    }
}
