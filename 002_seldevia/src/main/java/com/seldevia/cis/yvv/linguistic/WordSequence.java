package com.seldevia.cis.yvv.linguistic;

/**
 * That interface represents a sequence of tokenized words.
 *
 */
public interface WordSequence {

	/**
	 * Retrieves the sequence length.
	 *
	 * @return						The sequence length.
	 */
	int length();

	/**
	 * This method resets the word sequence iteration. One should call it at
	 * the end of the iteration if simultaneous iteration are not supported.
	 */
	void reset();

	/**
	 * This method returns the next word from the sequence.
	 * 
	 * @return						The next word in the sequence, or <code>null</code> if there is no more words to iterate on.
	 * 
	 */
	Word nextWord();

}
