package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.extraction.DocExtractionResult;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.status.ProcessingStatus;

/**
 * Document analyzer interface. The document analyzer is used to call the different
 * linguistic components and returns the results of the linguistic analysis:
 * <ul>
 *	<li>extracted text</li>
 *	<li>language detection info</li>
 *	<li>entity detection results</li>
 *	<li>classification results</li>
 *	<li>metadata extraction results</li>
 * </ul>
 * 
 * The methods <code>analyze</code> allows to run different analysis plans with the
 * same document analyzer.
 */
public interface DocAnalyzer {

	/**
	 * To analyze the input document. The results can then be accessed via the other methods
	 * of the class:
	 * <ul>
	 *	<li>getDocExtractionResult</li>
	 *	<li>getLanguageDetectionResult</li>
	 *	<li>getEntityDetectionResult</li>
	 *	<li>getClassificationResult</li>
	 *	<li>getMetadataExtractionResult</li>
     * </ul>
     * If analyzing a doc one more time with another plan is needed, the method analyze
     * should be called again with arguments of the second analysis.
     *
	 * @param docInfo general info about the document (id, name, language if forced...)
	 * @param docExtractor the document extractor to read the document bytes
	 * @param analysisPlan the components to use
	 * @return Analysis status for this document
	 * @throws ConfigurationException if the properties are invalid
	 */
	public ProcessingStatus analyze(DocInfo docInfo, DocExtractor docExtractor, AnalysisPlan analysisPlan) throws ConfigurationException;

	/**
	 * Get the text extraction result for the document.
	 * 
	 * @return Extraction result
	 * @pre analyze has been called with a plan which configured extraction
	 */
	public DocExtractionResult getDocExtractionResult();
	
	/**
	 * Get the language detection result for the document.
	 * 
	 * @return Language detection result
	 * @pre analyze has been called with a plan which configured linguistic analysis
	 */
	public LanguageDetectionResult getLanguageDetectionResult();

	/**
	 * Get the entity detection result for the document.
	 * 
	 * @return Entity detection result
	 * @pre analyze has been called with a plan which configured entity detection
	 */
	public EntityDetectionResult getEntityDetectionResult();
	
	/**
	 * Get the classification result for the document.
	 * 
	 * @return classification result
	 * @pre analyze has been called with a plan which configured classification
	 */
	public ClassificationResult getClassificationResult();

	/**
	 * Get the metadata extraction result for the document.
	 * 
	 * @return metadata extraction result
	 * @pre analyze has been called with a plan which configured Metadata extraction
	 */
	public MetadataExtractionResult getMetadataExtractionResult();
}
