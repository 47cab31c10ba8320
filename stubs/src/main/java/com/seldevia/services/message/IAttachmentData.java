/*
 * Stand-in for the content repository's client library (message archive service): an attachment of an archived message.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.IDfId;

/**
 * An attachment of a message.
 */
public interface IAttachmentData
{
    /**
     * @return the repository object of the attachment, or null when it is kept in the message only
     */
    IDfId getObjectId();
}
