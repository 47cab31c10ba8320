package com.seldevia.cis.service.internal.sequencing;

/**
 *
 * Identifier usable both as {@link TaskQueueId} and {@link TaskSetId},
 * equal only to itself.
 *
 *
 */

class IdentityId extends TaskQueueId implements TaskSetId {

    // ///////////////////////////////////////////////////
    // Construction interface
    // ///////////////////////////////////////////////////

    /**
     *
     * Constructor.
     *
     */
    IdentityId() {
        // do nothing
    }


    // ///////////////////////////////////////////////////
    // Identity-based equality
    // ///////////////////////////////////////////////////

    @Override
    public int hashCode() {
        // The identity hash matches identity equality, so each instance is its own key in
        // hash-based collections.
        return System.identityHashCode(this);
    }

    
    @Override
    public boolean equals(Object object) {
        // Two IdentityId instances are always distinct.
        return (object == this);
    }

}
