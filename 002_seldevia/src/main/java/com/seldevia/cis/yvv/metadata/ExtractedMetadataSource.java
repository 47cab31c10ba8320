package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;

import java.util.List;

/**
 * That class describes a set of sources for an extracted metadata. Each source keeps the trace
 * that led to create the analysis result.
 * <p>
 * Some extracted metadata might be associated to a given set of sources. They will keep one or
 * several traces, each one corresponding to a rule being processed to extract the values.
 * </p>
 * <p>
 * With that object, one can know exactly how a given metadata has been built, as each newly added
 * trace will indicate one additional information pattern matched, that led to the creation of the
 * metadata value.
 * </p>
 *
 */
public class ExtractedMetadataSource {

	/**
	 * Creates a new extracted metadata source.
	 *
	 * @param	p_positions				The possible positions in the documents for extracting that metadata.
	 * @param	p_trace					The metadata extraction trace that led to the creation of that metadata.
	 */
	public ExtractedMetadataSource(List<AnalysisResultPosition> p_positions, MetadataExtractionTrace p_trace) {
		// The list is stored as given, neither copied nor checked for null. Later changes made by
		// the caller show through getPositions.
		m_positions = p_positions;
		m_trace = p_trace;
	}

	/**
	 * Retrieves the position of that metadata source within the document.
	 *
	 * @return						The list of positions, or <code>null</code> if no positions were given at construction time. This list can be empty. Do not modify the returned value.
	 */
	public List<AnalysisResultPosition> getPositions() {
		// Returns the stored list itself, so any change here alters this source for every holder.
		return m_positions;
	}

	/**
	 * Retrieves the trace that led to the extraction of that metadata value.
	 *
	 * @return						The metadata extraction trace given at construction time.
	 */
	public MetadataExtractionTrace getTrace() {
		return m_trace;
	}

	private final List<AnalysisResultPosition> m_positions;

	private final MetadataExtractionTrace m_trace;
}
