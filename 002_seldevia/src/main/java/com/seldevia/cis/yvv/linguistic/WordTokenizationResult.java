package com.seldevia.cis.yvv.linguistic;

import com.seldevia.cis.yvv.status.ResultStatus;

/**
 * That interface defines the result of a word tokenization.
 *
 */
public interface WordTokenizationResult extends ResultStatus {

	/**
	 * Returns the sequence of words.
	 *
	 * @return						The sequence of words, or <code>null</code> if no sequence was built.
	 */
	WordSequence getWordSequence();

	/**
	 * Returns the execution statistics for the word tokenization.
	 *
	 * @return						The execution statistics, or <code>null</code> if no statistics were gathered.
	 */
	WordTokenizationStatistics getStats();
}
