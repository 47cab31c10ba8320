package com.seldevia.cis.yvv.metadata;

import java.util.Collection;

/**
 * That interface represents some metadata that reach their confirmation
 * thresholds.
 *
 */
public interface ExtractedMetadata {

	/**
	 * Retreive the key for that metadata.
	 *
	 * @return						The metadata key. Cannot be <code>null</code>.
	 */
	ExtractedMetadataKey getKey();

	/**
	 * Retreive the name of the metadata.
	 * <p>
	 * The name is the immutable case of the name contained in the metadata key.
	 * </p>
	 *
	 * @return						The metadata name. Cannot be <code>null</code>.
	 */
	String getName();

	/**
	 * Retreive all the values for that metadata.
	 *
	 * @return						The collection of values, modifiable by the caller. Cannot be <code>null</code> but can be empty.
	 */
	Collection<ExtractedMetadataValue> getValues();

	/**
	 * Returns the minimum start index for the positions that match that metadata.
	 * <p>
	 * This is based on a 0 based character position.
	 * </p>
	 *
	 * @return						The minimum start index.
	 */
	int getMinStartIndex();

	/**
	 * Returns the maximum end index for the positions that match that metadata.
	 * <p>
	 * This is based on a 0 based character position.
	 * </p>
	 *
	 * @return						The maximum end index.
	 */
	int getMaxEndIndex();

	/**
	 * Retrieves a readable description of that metadata.
	 *
	 * @return						A readable description, with the name and the values.
	 */
	@Override
	public String toString();

}
