package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.analysis.AnalysisResult;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

/**
 * Outcome for one category. ON_TARGET_ASSIGN adds 1000 to getConfidence, so an on-target score of
 * 700 ranks as 1700, above any other strength whose value stays at most 1000.
 */
public interface CategoryAssignment extends AnalysisResult
    {
    Category getCategory();
    
    CategoryReference getCategoryReference();
    
    TaxonomyReference getTaxonomyReference();
    
    /** Returns an integer between 0 and 1000. 
     * <br>
     * <p>For category assigned value don't use this method as it returns -1 for
     * All Assigned and the scores of atoms for the two other modes (Ranked and In Scope)
     * <br>
     * <p>For category not assigned value it also doesn't make much sense as it returns
     * the (lowest) scores of atoms of the highest score category amongst all assigned or not
     * category in the current taxonomy.
     */
    @Override
    int getConfidence();

    /** Values are NOT_ASSIGNED, CANDIDATE_ASSIGN, ON_TARGET_ASSIGN.
     */
    AssignStrength getAssignmentStrength();

    /**
     * These values are used to calculate classification confidence for this category 
     * using values of getConfidence() 
     */   
    static enum AssignStrength 
        {
        /**
         * Confidence = getConfidence().
         */
        NOT_ASSIGNED, CANDIDATE_ASSIGN,
        /**
         * Confidence = getConfidence() + 1000
         */
        ON_TARGET_ASSIGN
        }   
    }
