package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentId;

/**
 *
 * This is the implementation of {@link TaskSetId} for
 * the tasks to be created for a given content set ({@link ContentId}).
 *
 *
 */

class ContentTaskSetId implements TaskSetId {

    // /////////////////////////////////////////////////////
    // Instance variables
    // /////////////////////////////////////////////////////


    private final ContentId m_contentId;

    
    // ///////////////////////////////////////////////////
    // Construction interface
    // ///////////////////////////////////////////////////

    /**
     *
     * Constructor.
     *
     */
    ContentTaskSetId(ContentId contentId) {
        m_contentId = contentId;
    }


    
    // ///////////////////////////////////////////////////
    // TaskSetId implementation
    // ///////////////////////////////////////////////////

    @Override
    public int hashCode() {
        // Derived only from the content id, so instances for equal content ids hash alike, as
        // equals requires. The content id must be non-null here and in equals and toString.
        return 31 * m_contentId.hashCode();
    }


    
    @Override
    public boolean equals(Object object) {

        boolean result;

        // Equal only to another ContentTaskSetId with an equal content id. An IdentityId or other
        // TaskSetId never matches, and null gives false.
        if (object instanceof ContentTaskSetId)
            result = ((ContentTaskSetId)object).m_contentId.equals(m_contentId);
        else
            result = false;

        return result;

    }
    
    @Override
    public String toString() {
        return m_contentId.toString();
    }
}
