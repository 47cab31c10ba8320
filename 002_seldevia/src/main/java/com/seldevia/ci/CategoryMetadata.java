package com.seldevia.ci;

/**
 * Holder for identified category metadata.
 * 
 * This class only contains the meta-data.
 */
public class CategoryMetadata extends MetadataElement implements ICategoryMetadata
{
    /**
     * Metadata type
     * 
     * @return Always 1 (category metadata).
     */
    public int getMetadataType()
    {
        // MetadataSet uses this number as the key that groups elements, so it has to differ from
        // the other metadata types.
        return 1;
    }

    /**
     * Gets the category id.
     * 
     * @return Category ID.
     */
    public String getCategoryId()
    {
        return mstrCategoryId;
    }

    /**
     * Sets the category id.
     * 
     * @param strCategoryId
     *            Category ID to be set.
     */
    public void setCategoryId(String strCategoryId)
    {
        mstrCategoryId = strCategoryId;
    }
    
    /**
     * Gets the category name.
     * 
     * @return Category name.
     */
    public String getCategoryName()
    {
        return m_name;
    }

    /**
     * Sets the category name.
     * 
     * @param name
     *            Category Name to be set.
     */
    public void setCategoryName(String name)
    {
    	m_name  = name;
    }

    /**
     * Gets the category is-candidate flag.
     * 
     * @return Category is-candidate flag:
     * - true - the category is candidate.
     * - false - the category is assigned.
     */
    public boolean getIsCandidate()
    {
        return mfIsCandidate;
    }

    /**
     * Sets the category is-candidate flag.
     * 
     * @param fIsCandidate
     *            Category is-candidate flag to be set:
     * - true - the category is candidate.
     * - false - the category is assigned.
     */
    public void setIsCandidate(boolean fIsCandidate)
    {
        mfIsCandidate = fIsCandidate;
    }

    /**
     * Gets the category relevance.
     * 
     * @return Relevance value (in range from -100 to +100).
     */
    public int getRelevance()
    {
        return miRelevance;
    }

    /**
     * Sets the category relevance.
     * 
     * @param iRelevance
     *            Category relevance value to be set. Values out of range (from
     *            -100 to +100) will trimmed to the nearest limit.
     */
    public void setRelevance(int iRelevance)
    {
        // store the Relevance value
        miRelevance = iRelevance;

        // check upper limit
        if (miRelevance > 100)
        {
            // Out-of-range values are clamped, not rejected: 250 becomes 100, -300 becomes -100
            // and 42 is kept. The field is written only here and by its initializer, so it always
            // stays within -100..100.
            miRelevance = 100;
        }
        // check lower limit
        else if (miRelevance < -100)
        {
            miRelevance = -100;
        }
    }

    /**
     * String representation of this object. For debugging.  Uses member variables.
     * 
     * @return String containing all fields in a meaningful string.
     */
    public String toString()
    {
        StringBuffer oBuffer = new StringBuffer(256);
        oBuffer.append("CategoryMetadata:");
        oBuffer.append(" Category Id=");
        oBuffer.append(mstrCategoryId);
        oBuffer.append(" Relevance=");
        oBuffer.append(miRelevance);
        oBuffer.append(" Is Candidate=");
        oBuffer.append(mfIsCandidate);
        oBuffer.append(super.toString());
        return oBuffer.toString();
    }

    // Member variables.
    /**
     * CI category object id.
     */
    private String mstrCategoryId = "";

    /**
     * Category name.
     */
    private String m_name = "";
    
    /**
     * Relevancy ranking.
     */
    private int miRelevance = 0;
    
    /**
     * Is-candidate flag.
     */
    private boolean mfIsCandidate = false;
}
