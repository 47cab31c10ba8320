/*
 * Queued work item that, within a content session, yields its document handle, tells whether it
 * can be taken, and records in-progress, completed or failed.
 */
package com.seldevia.cis.service.internal.content;

public interface QueueItem {
    DocHandle getDocHandle(ContentSession session) throws ContentException;

    boolean isAvailableForProcessing(ContentSession session) throws ContentException;

    void markInProgress(ContentSession session) throws ContentException;

    void markCompleted(ContentSession session) throws ContentException;

    void markFailed(ContentSession session) throws ContentException;
}
