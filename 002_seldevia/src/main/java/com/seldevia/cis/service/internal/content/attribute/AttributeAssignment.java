package com.seldevia.cis.service.internal.content.attribute;

import com.seldevia.cis.yvv.analysis.AnalysisResult;

import java.util.Collection;

/**
 * Assigns an attribute to a document
 * <br>
 *
 */
public class AttributeAssignment
{

    private final String m_attributeName;
    private final Collection<AnalysisResult> m_results;


    /**
     * @param attributeName target attribute name
     * @param results list of AnalysisResult instances
     */
    public AttributeAssignment(String attributeName,
                               Collection<AnalysisResult> results)
    {
        // The null checks are assertions only. With assertions disabled, a null name or collection
        // is stored as is.
        assert (attributeName != null);
        assert (results != null);
        m_attributeName = attributeName;
        // The collection is kept by reference, and getResults returns this same instance, so later
        // changes by either side are visible to both.
        m_results = results;
    }


    /**
     * Gets the destination attribute name
     *
     * @return an attribute name
     */
    public String getAttributeName()
    {
        return m_attributeName;
    }


    /**
     * Returns the assigned analysis results
     *
     * @return a collection of AnalysisResult instances
     */
    public Collection<AnalysisResult> getResults()
    {
        return m_results;
    }

}
