/*
 * A handle on repository work that callers release and can mark long-running.
 */
package com.seldevia.cis.service.internal.content;

public interface ContentSession {
    void release();

    void setLongRun(boolean longRunning);
}
