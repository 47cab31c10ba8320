package com.seldevia.cis.yvv.analysis;

import java.util.List;

/**
 * Simple structure to hold result of analysis: the path of the entity/classification plus
 * the confidence level.
 */
public interface AnalysisResult {
	
	/**
	 * Gets the path for the entity/classification.
	 * 
	 * @return path elements for entity/classification. If the path has a single element then the path is just this 
	 * element. 
	 */
	public List<String> getPath();
	
	/**
	 * The item confidence value which depends on the engine.
	 * It is possible to use the item confidence value to sort the result items. <b>Only</b> the item confidence values resulting from the same
	 * operation can be compared in that way.
	 */
	public int getConfidence();
	
	/**
	 * The list of positions for this item in the stream. If this list is empty, the item applies to the whole stream/field.
	 */
	public List<AnalysisResultPosition> getPositions();
}
