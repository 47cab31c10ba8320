package com.seldevia.cis.yvv.linguistic;

/**
 * That interface represents a word found by the word tokenization.
 *
 */
public interface Word {

	/**
	 * Retrieves the start position of that word.
	 *
	 * @return						The start position of that word.
	 */
	int getStart();

	/**
	 * Retrieves the end position of that word.
	 *
	 * @return						The end position of that word.
	 */
	int getEnd();

	/**
	 * Retrieves the value of the word, based on the source characters sequence
	 * used to create the word sequence.
	 *
	 * @return 						The word value.
	 */
	CharSequence getValue();

	/**
	 * Retrieves the stem of the word.
	 *
	 * @return						The stem of that word.
	 */
	CharSequence getStem();
}
