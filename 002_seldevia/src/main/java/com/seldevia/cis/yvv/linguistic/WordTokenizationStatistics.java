package com.seldevia.cis.yvv.linguistic;

/**
 * That interface defines the word tokenization statistics.
 *
 */
public interface WordTokenizationStatistics {

	/**
	 * Returns the time spent in the words tokenization, in ms.
	 *
	 * @return						The time spent in the words tokenization, in ms.
	 */
	long getWordTokenizationTime();

}
