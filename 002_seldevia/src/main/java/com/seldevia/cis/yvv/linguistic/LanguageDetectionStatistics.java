package com.seldevia.cis.yvv.linguistic;

/**
 * That interface defines the language detection statistics.
 *
 */
public interface LanguageDetectionStatistics {

	/**
	 * Returns the time spent in detecting the languages, in ms.
	 *
	 * @return						The time spent in detecting the languages, in ms.
	 */
	long getLanguageDetectionTime();

}
