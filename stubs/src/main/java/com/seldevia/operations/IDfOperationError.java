/*
 * Stand-in for the content repository's client library: an error of an operation.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

/**
 * What went wrong with one node of an operation.
 */
public interface IDfOperationError
{
    String getMessage() throws DfException;
}
