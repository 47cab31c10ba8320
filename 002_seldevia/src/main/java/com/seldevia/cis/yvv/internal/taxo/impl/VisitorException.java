package com.seldevia.cis.yvv.internal.taxo.impl;

/**
 * Exception thrown when something goes wrong during
 * the process of visiting the tree
 * 
 */
public class VisitorException extends Exception {

    /**
     * Creates a VisitorException wrapping an exception thrown during the visit.
     * @param nested
     */
    public VisitorException(Exception nested) {
        // The failure is kept as the cause, available through getCause.
        super(nested);
    }

}
