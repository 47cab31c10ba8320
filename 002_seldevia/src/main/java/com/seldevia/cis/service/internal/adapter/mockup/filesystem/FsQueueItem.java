package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.QueueItem;

/**
 * Queue of documents waiting for processing. The file system has no processing queue, so the
 * queue is always empty.
 */
class FsQueueItem {

    @SuppressWarnings("unchecked")
    static ContentIterator<QueueItem> getQueueProcessingDocs() {
        return ContentIterator.EMPTY_ITERATOR;
    }
}
