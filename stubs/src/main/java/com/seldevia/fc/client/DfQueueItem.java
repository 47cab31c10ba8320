/*
 * Stand-in for the content repository's client library: an item of a user's queue.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * A queue item; IDfSysObject.queue makes it, IDfSession.dequeue marks it deleted.
 */
public class DfQueueItem extends DfPersistentObject implements IDfQueueItem
{
    public DfQueueItem()
    {
    }

    public IDfId getItemId() throws DfException
    {
        return getId("item_id");
    }

    public IDfTime getDateSent() throws DfException
    {
        return getTime("date_sent");
    }

    public String getTaskState() throws DfException
    {
        return getString("task_state");
    }
}
