package com.seldevia.cis.yvv.util;

/**
 * A processor holding resources that are released by {@link #deInitialize()}.
 */
public interface DeInitializable {

    boolean isDeInitialized();

    void deInitialize();
}
