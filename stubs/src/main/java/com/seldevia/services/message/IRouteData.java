/*
 * Stand-in for the content repository's client library (message archive service): an address of a message.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * An address a message was sent from or to.
 */
public interface IRouteData
{
    String getMessageAddress() throws DfException;
}
