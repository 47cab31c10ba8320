package com.seldevia.cis.yvv.taxo.expression;

import com.seldevia.cis.yvv.taxo.Node;

/**
 * This class serves to define some expression within the taxonomic tree.
 * It may be used to specify logical evaluation
 * or should contain an atom to check in the document
 */
public interface Expression extends Node
{

    /**
     * Maximum possible score of an expression match
     */
    public static final int MAX_SCORE = 100;

}
