/*
 * Stand-in for the content repository's client library: a business object module.
 */
package com.seldevia.fc.client;

/**
 * A module that IDfClient.newModule makes by its registered name.
 */
public interface IDfModule
{
}
