package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.log.Logger;

/**
 * Base class for all the internal entities used in the Taxonomy provider library.
 */
public abstract class NodeImpl implements InternalNode {
    
	 /**
	  * The TaxoSupportData instance meant to be used by each node for creating other
	  * nodes
	  */   
	protected final TaxoSupportData m_supportData;
	
	/**
	 * true: this entity is already part of some taxonomy tree
	 */	
	private boolean mGotAdded;
	
	/**
	 * For debugging: a trace of when the object was created
	 */
	private Exception mCreatedAt;
	
	/** This flag is set to true to indicate that this node is not meant to accept modifications
	 * anymore, for consistency reasons
	 */
	private boolean mIsImmutable;

    /**
     * Constructs a new <code>NodeImpl</code> instance.
	 * 
	 *@param supportData
	 *            The support data that must be used to get other referenced
	 *            objects
	 */
	public NodeImpl(TaxoSupportData supportData) {

		m_supportData = supportData;
    // The node is registered with the support data during construction, before any subclass field
    // is set. A null support data throws NullPointerException here.
    m_supportData.addNodeRef(this);
	  // The exception is never thrown; it only captures the creation stack and is kept until
	  // makeImmutable.
	  mCreatedAt = new Exception("Node creation stack");
	}
	
	/**
	 * Sets this node as already part of some taxonomy tree
	 * <p>
	 * To be called by sub-classes each time an instance is effectively added to
	 * a tree
	 */
	public void setAddedToTree() {
		// Marking a node added after it became immutable throws IllegalStateException.
		checkNotImmutable();
		mGotAdded = true;
	}
	
	/**
	 * Check if this node is already part of some taxonomy tree
	 * 
	 * @return true: the node is already part of some tree
	 */
	public boolean isAlreadyInTree() {
		return mGotAdded;
	}
	
	/**
	 * Makes the object unmodifiable and releases the creation stack trace.
	 * <p>
	 * Any later modification attempt throws an IllegalStateException.
	 */
	public void makeImmutable() {
		// A second call throws IllegalStateException.
		checkNotImmutable();
		mIsImmutable = true;
		mCreatedAt = null;
	}
	
	protected void checkNotImmutable() {
		if (mIsImmutable) {
			throw new IllegalStateException("Node update illegal - object is immutable");
		}		
	}

    /**
     * Get stack info from when the object was created. To be used when 
     * throwing an exception.
     * 
     * @return the stack, as a String
     */
    public String stackAtCreation() {
      // After makeImmutable the trace has been dropped, and null is passed.
      return Logger.stack2string(mCreatedAt);
   }
}
