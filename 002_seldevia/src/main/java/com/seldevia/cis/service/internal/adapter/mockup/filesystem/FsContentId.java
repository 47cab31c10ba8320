/*
 * Identifies content by a file path string, which must not be null. Equality, hashing and the
 * string form all come from that path alone, so two ids with the same path are interchangeable as
 * map keys.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentId;

class FsContentId implements ContentId {

    private final String m_filePath;


    FsContentId(String filePath) {
        assert filePath != null;
        m_filePath = filePath;
    }

    public String getFilePath() {
        return m_filePath;
    }

    public boolean equals(Object other) {
        if (!(other instanceof FsContentId)) return false;

        return m_filePath.equals(((FsContentId)other).m_filePath);
    }

    public int hashCode() {
        return m_filePath.hashCode();
    }

    public String toString() {
        return m_filePath;
    }
}
