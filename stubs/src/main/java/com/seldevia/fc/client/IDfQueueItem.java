/*
 * Stand-in for the content repository's client library: an item of a user's queue.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * A queue item (dmi_queue_item): the queued object, the event, the time it was sent.
 */
public interface IDfQueueItem extends IDfPersistentObject
{
    IDfId getItemId() throws DfException;

    IDfTime getDateSent() throws DfException;

    String getTaskState() throws DfException;
}
