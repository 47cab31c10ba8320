package com.seldevia.cis.yvv.classification.details;

/**
 * Represents details about the classification score of a weighted atom.
 */
public interface WeightedAtomClassificationDetails
{
    /**
     * Gets the weighted atom score.
     * @return positive number equal to the product of weight associated to the weighted atom by the
     * occurrence count of the atom.
     */
    int getScore();

    /**
     * Gets the number of times the atom was found in the document
     * @return positive number.
     */
    int getOccurrenceCount();
    
    /** 
     * Gets the number of different positions (including offset lengths) the corresponding atom was
     * matching the document being classified.
     * 
     * <p>The number of occurrences is greater than the number of matches because an atom can be 
     * found several times at the same position.</p>
     * <p>E.g. if a phrase atom "aaa ->2%aaa" is matching 2 positions "aaa" and "aaa aaa" of the 
     * document "aaa", then the match count is 2 and occurrence count is 3.</p>
     * @return positive value smaller than or equal to the value returned by {@link #getOccurrenceCount()}
     */
    int getMatchCount();
    
}
