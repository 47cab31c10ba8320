package com.seldevia.cis.yvv.linguistic;

import com.seldevia.cis.yvv.status.ResultStatus;

/**
 * That interface defines the result of an automatic languages detection.
 *
 */
public interface LanguageDetectionResult extends ResultStatus {

	/**
	 * Returns the detected language.
	 *
	 * @return						The detected language, or <code>null</code> if the detection was not performed successfully.
	 */
	Language getDetectedLanguage();

	/**
	 * Returns the execution statistics for the language detection.
	 *
	 * @return						The execution statistics, or <code>null</code> if no statistics were gathered.
	 */
	LanguageDetectionStatistics getStats();
}
