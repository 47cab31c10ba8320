/*
 * Stand-in for the content repository's client library (message archive service): makes import configurations.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * Makes import configurations.
 */
public interface IMessagingFactory
{
    IMessageImportConfig createMessageImportConfig() throws DfException;
}
