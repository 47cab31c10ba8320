/*
 * A session without state or resources: releasing it and setting the long-run flag have no effect.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentSession;

class FsContentSession implements ContentSession {

    FsContentSession() {
    }

    public void release() {
    }

    public void setLongRun(boolean longRun) {
    }
}
