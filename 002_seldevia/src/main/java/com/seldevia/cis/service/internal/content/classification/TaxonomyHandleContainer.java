/*
 * Wraps a taxonomy handle so it can serve in hashed sets. Two wrappers are equal when their
 * handles have the same execution mode and id, whatever the handle objects are.
 */
package com.seldevia.cis.service.internal.content.classification;

/**
 * Class holding a TaxonomyHandle instance
 */
class TaxonomyHandleContainer
{

    /**
     * The taxonomy handle
     */
    private final TaxonomyHandle m_taxHandle;


    /**
     * Constructor
     * @param taxHandle the taxonomy handle
     */
    TaxonomyHandleContainer(TaxonomyHandle taxHandle)
    {
        assert taxHandle != null;
        m_taxHandle = taxHandle;
    }


    /**
     * @return the taxonomy handle
     */
    TaxonomyHandle getTaxonomyHandle()
    {
        return m_taxHandle;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof TaxonomyHandleContainer))
            return false;

        TaxonomyHandle th = ((TaxonomyHandleContainer) obj).getTaxonomyHandle();
        return (th.getExecutionMode() == m_taxHandle.getExecutionMode()) && th.getId().equals(m_taxHandle.getId());
    }


    @Override
    public int hashCode()
    {
        int hash = 7;
        // Combines the same two values that equals compares, so equal containers hash alike: start
        // at 7, multiply by 31 and add the mode's hash, then multiply by 31 and add the id's hash.
        hash = 31 * hash + m_taxHandle.getExecutionMode().hashCode();
        hash = 31 * hash + m_taxHandle.getId().hashCode();
        return hash;
    }

}
