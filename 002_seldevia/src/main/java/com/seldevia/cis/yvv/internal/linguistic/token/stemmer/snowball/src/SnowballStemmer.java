package com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball.src;

import com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball.YvvSnowballProgram;

/**
 * Base class of the Snowball stemmers, adding the abstract stem() method.
 */

public abstract class SnowballStemmer extends YvvSnowballProgram {

	/**
	 * Stems the word set by setWord by rewriting the buffer in place; false means the word was not
	 * stemmed.
	 */
	public abstract boolean stem();
}
