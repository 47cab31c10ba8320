/*
 * Stand-in for the content repository's client library (message archive service): the message archive service.
 */
package com.seldevia.services.message;

import java.net.URL;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;

/**
 * Imports message files as archived messages (dm_message_archive objects).
 */
public interface IMessageService extends IDfModule
{
    IMessagingFactory getMessagingFactory() throws DfException;

    IMessageIdentities importMessageURL(URL url, IMessageImportConfig config) throws DfException;
}
