/*
 * Stand-in for the content repository's client library: options of a full-text export.
 */
package com.seldevia.fc.client.fulltext.internal;

/**
 * Options of a full-text export.
 */
public interface IDfFtOptions
{
}
