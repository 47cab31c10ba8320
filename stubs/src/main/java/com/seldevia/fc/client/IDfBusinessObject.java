/*
 * Stand-in for the content repository's client library: a business object.
 */
package com.seldevia.fc.client;

/**
 * A business object: its version, vendor and features.
 */
public interface IDfBusinessObject
{
    String getVersion();

    String getVendorString();

    boolean isCompatible(String version);

    boolean supportsFeature(String feature);
}
