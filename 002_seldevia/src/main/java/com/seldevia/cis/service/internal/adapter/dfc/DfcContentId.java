/*
 * Wraps a repository IDfId as a ContentId, and takes equality, hash code and string form from the
 * wrapped id, so equal ids match as map keys.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.fc.common.IDfId;

class DfcContentId implements ContentId {

    private final IDfId m_id;

    DfcContentId(IDfId id) {
        m_id = id;
    }
    
    IDfId getIDfId() {
        return m_id;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only another DfcContentId can be equal, and only when the wrapped ids are equal.
        if (obj instanceof DfcContentId) {
            DfcContentId other = (DfcContentId)obj;
            return m_id.equals(other.m_id);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return m_id.hashCode();
    }
    
    @Override
    public String toString() {
        return m_id.getId();
    }
    
    /**
     * Throws ClassCastException for any ContentId that is not a DfcContentId.
     */
    static IDfId extractIDfId(ContentId id) {
        return ((DfcContentId)id).getIDfId();
    }
}
