package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * Base interface for text finder implementations.
 */
interface PositionFinder
{
	/**
	 * Initializes the internal structures for a given {@code targetZone} and {@code context}.
	 * <p>This method is in charge of optimizing search functions.
	 * @param targetZone the target zone where to find the pattern
	 * @param context the extraction context
	 */
	void init(TextZone targetZone, MEContext context);

	/**
	 * Attempts to find the next position matching the previously-defined rules.
	 * @param offset the offset in the target zone where the matching zone should start
	 * @return {@code true} if a match was found
	 * @throws MetadataExtractionException
	 */
	boolean find(int offset) throws MetadataExtractionException;

	/**
	 * Get the start index of the last match.
	 * @return the start index of last match
	 */
	int getMatchStart();

	/**
	 * Get the end index of the last match.
	 * @return the end index of last match
	 */
	int getMatchEnd();

	/**
	 * Returns a string representation of this object's content.
	 * <p>This method must be as fast as possible as it is used for logging.
	 */
	@Override
	String toString();
}
