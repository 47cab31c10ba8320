/*
 * Turns a stream of content ids into objects on demand. Each call to next hands the factory a
 * single-entry map whose "id" key holds the id's string form. hasNext defers to the id iterator,
 * and close releases nothing.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

class FsContentIterator<T> implements ContentIterator<T> {

    private final Iterator<ContentId> m_contentIds;
    private final ContentIteratorObjectFactory<T> m_cif;

    FsContentIterator(Iterator<ContentId> contentIds, ContentIteratorObjectFactory<T> cif) {
        assert contentIds != null;
        assert cif != null;
        m_contentIds = contentIds;
        m_cif = cif;
    }

    public boolean hasNext() {
        return m_contentIds.hasNext();
    }

    public T next() throws ContentException {
        // Collections.singletonMap is immutable, so the factory cannot add to the map.
        Map<String,String> map = Collections.singletonMap("id", m_contentIds.next().toString());
        return m_cif.createIteratedObject(map);
    }

    public void close() {
    }
}
