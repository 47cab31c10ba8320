/*
 * Records how strongly one category is assigned, given a confidence score. The constructor
 * classifies the score against the category's two thresholds and stores the chain of category
 * names from the root down. The getters then return these fixed values or delegate the category
 * and taxonomy references to the category itself.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryAssignmentImpl implements CategoryAssignment
{
    private final CategoryImpl m_category;
    private final int m_assignConfidence;
    private final AssignStrength m_strength;
    private final List<String> path; 

    public CategoryAssignmentImpl(CategoryImpl cat, int assignConfidence)
    {
        assert cat != null;
        // Confidence is a percentage from 0 to 100, the same range CategoryImpl asserts for its
        // thresholds.
        assert assignConfidence >=0 && assignConfidence <= 100;

        m_category = cat;
        m_assignConfidence = assignConfidence;
        // The thresholds are checked lowest first; with candidate 40 and on-target 70, confidence
        // 39 gives NOT_ASSIGNED, 40 to 69 give CANDIDATE_ASSIGN, and 70 or more give
        // ON_TARGET_ASSIGN.
        if (assignConfidence < cat.getCandidateThreshold())
        {
            m_strength = AssignStrength.NOT_ASSIGNED;
        }
        else if (assignConfidence < cat.getOnTargetThreshold())
        {
            m_strength = AssignStrength.CANDIDATE_ASSIGN;
        }
        else
        {
            m_strength = AssignStrength.ON_TARGET_ASSIGN;
        }

        List<String> reversePath = new ArrayList<String>();
        // Walks up the parent links until it reaches a category with no parent; for a category
        // with several parents, only the parent recorded first is followed.
        for (CategoryImpl parent = cat; parent != null; parent = parent.getParent())
        {
            reversePath.add(parent.getName());
        }
        // The walk collects names leaf first, so reversing puts the root first: Sports above
        // Football gives [Sports, Football].
        Collections.reverse(reversePath);
        path = Collections.unmodifiableList(reversePath);
    }

    /*
     * (non-Javadoc)
     * @see com.seldevia.cis.yvv.classification.CategoryAssignment#getPath()
     */
    public List<String> getPath()
    {
        return path;
    }


    
    //-------------------------------------------------------------------------
    public CategoryImpl getCategory()
    {
        return m_category;
    }


    //-------------------------------------------------------------------------
    public CategoryReference getCategoryReference() 
    {
        return m_category.getReference();  
    }

    
    //-------------------------------------------------------------------------
    public TaxonomyReference getTaxonomyReference() 
    {
        return m_category.getTaxonomyReference();
    }
    

    //-------------------------------------------------------------------------
    public int getConfidence()
    {
        return m_assignConfidence;
    }


    //-------------------------------------------------------------------------
    public AssignStrength getAssignmentStrength()
    {
        return m_strength;
    }

    
    //-------------------------------------------------------------------------
    public List<AnalysisResultPosition> getPositions() 
    {
        return null;
    }


    //-------------------------------------------------------------------------
    public String toString()
    {
        return "[" + m_category + ", " + m_assignConfidence + ": " + m_strength + "]";
    }
}
