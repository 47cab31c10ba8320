package com.seldevia.cis.yvv.internal.taxo.impl;

/**
 * An interface for internal elements of the taxonomy tree.
 * 
 */
public interface Node {
    /**
     * Marks the object as being in the taxonomy tree.
     */
    public void setAddedToTree();

    /**
     * Return true if the object is already in the taxonomy tree.
     * @return true or false
     */
    public boolean isAlreadyInTree();

    /**
     * The accept method is part of the Visitor pattern: implement
     * the visitor with an appropriate call to the <tt>visit*</tt> method
     * of the given visitor.
     * @param t the visitor
     * @return whatever the visitor returns
     * @throws VisitorException
     */
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException;

    public String stackAtCreation();
}
