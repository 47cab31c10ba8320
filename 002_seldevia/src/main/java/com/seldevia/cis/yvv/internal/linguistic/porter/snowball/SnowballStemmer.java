package com.seldevia.cis.yvv.internal.linguistic.porter.snowball;

import org.tartarus.snowball.SnowballProgram;

/**
 * Super class of the Snowball stemmers.
 * 
 */

public abstract class SnowballStemmer extends SnowballProgram {

	/**
	 * @return A boolean indicating whether the stemming succeeded.
	 */
	public abstract boolean stem();
}
