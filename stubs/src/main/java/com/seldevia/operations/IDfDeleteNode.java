/*
 * Stand-in for the content repository's client library: an object of a delete operation.
 */
package com.seldevia.operations;

/**
 * An object to delete.
 */
public interface IDfDeleteNode
{
}
