/*
 * Stand-in for the content repository's client library (message archive service): the objects an import made.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * The object an import made.
 */
public interface IMessageIdentities
{
    IDfId getObjectId() throws DfException;
}
