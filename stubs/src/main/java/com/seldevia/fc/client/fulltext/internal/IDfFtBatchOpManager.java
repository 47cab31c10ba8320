/*
 * Stand-in for the content repository's client library: runs batch retrievals of an export.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.Map;

import com.seldevia.fc.common.DfException;

/**
 * Runs a batch retrieval over the objects of an export (the caller's batch) and returns its
 * results by object id.
 */
public interface IDfFtBatchOpManager
{
    Map<?, ?> getBatchOpMap(IDfFtBatchOperation operation) throws DfException;
}
