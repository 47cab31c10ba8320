package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * An exception thrown when attempting to construct an invalid EntityType.
 */
public class EntityTypeException extends ConfigurationException {
	/**
	 * Subclasses ConfigurationException, so handlers of configuration errors also catch it.
	 */
	public EntityTypeException(String msg) {
		super(msg);
	}
}
