package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Node;

/**
 * An internal object representing a CE Taxonomy node.
 * <p>
 * This interface defines the type of all operands of an Expression Taxonomy Node
 * of any kind, e.g. category, community, expression, etc.. Every implementation of any
 * derived interface of the Node public interface must also implement the
 * InternalNode public interface
 */
public interface InternalNode extends Node {

	/**
	 * Sets this node as already part of some taxonomy tree
	 * <p>
	 * To be called by sub-classes each time an instance is effectively added to
	 * a tree
	 */
	public void setAddedToTree();
	   
	   /**
	    * Check if this node is already part of some taxonomy tree 
	    * 
	    * @return true: the node is already part of some tree
	    */
	   public boolean isAlreadyInTree();

    /**
     * Get stack info from when the object was created. To be used when throwing
     * an exception.
     * 
     * @return the stack, as a String
     */
    String stackAtCreation();
}
