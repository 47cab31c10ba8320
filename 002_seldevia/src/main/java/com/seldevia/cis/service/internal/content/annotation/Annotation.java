/*
 * Pairs an annotation type string with the AnalysisResult it came from. Path, confidence,
 * positions and toString are all read from that result on each call, so an Annotation is a typed
 * view over one result.
 */
package com.seldevia.cis.service.internal.content.annotation;

import com.seldevia.cis.yvv.analysis.AnalysisResult;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;

import java.util.List;

public class Annotation {
    private final String m_type;
    private final AnalysisResult m_result;
    
    public Annotation(String type, AnalysisResult result) {
        // Both arguments must be non-null; these checks only run when assertions are enabled, for
        // example with -ea.
        assert(type != null);
        assert(result != null);

        m_type = type;
        m_result = result;
    }
    
    public String getType() {
        return m_type;
    }
    
    public AnalysisResult getResult() {
        return m_result;
    }

    public List<String> getPath() {
        return m_result.getPath();
    }

    public int getConfidence() {
        return m_result.getConfidence();
    }

    public List<AnalysisResultPosition> getPositions() {
        return m_result.getPositions();
    }
    
    public String toString() {
        return m_result.toString();
    }
}
