/*
 * Collects annotation values per type into two maps, one for previous and one for new annotations,
 * and keeps their key sets aligned. Adding a value under a type in one map also puts that type
 * into the other map, using a shared empty list as a placeholder. The first call to either getter
 * runs makeUnmodifiable, which sets the flag, and then returns the requested map.
 */
package com.seldevia.cis.service.listening;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationSet
{
	private Map<String, List<String>> m_previousAnnotations, m_newAnnotations;
	private boolean m_unmodifiable;
	/**
	 * Shared placeholder for a type that has values only in the other map. It is never added to;
	 * the first real value for that type replaces it with a fresh list.
	 */
	private static final List<String> NO_ANNOTATION = Collections.emptyList();

	public AnnotationSet()
	{
		m_previousAnnotations = new HashMap<String, List<String>>();
		m_newAnnotations = new HashMap<String, List<String>>();
	}

	public void addPreviousAnnotation(String p_annotationType, String p_annotationValue)
	{
		addAnnotationInternal(p_annotationType,
				p_annotationValue,
				m_previousAnnotations,
				m_newAnnotations);
	}

	public void addNewAnnotation(String p_annotationType, String p_annotationValue)
	{
		addAnnotationInternal(p_annotationType,
				p_annotationValue,
				m_newAnnotations,
				m_previousAnnotations);
	}

	public void makeUnmodifiable()
	{
		m_previousAnnotations = makeUnmodifiable(m_previousAnnotations);
		m_newAnnotations = makeUnmodifiable(m_newAnnotations);
		m_unmodifiable = true;
	}

	public Map<String, List<String>> getPreviousAnnotations()
	{
		if (!m_unmodifiable)
		{
			makeUnmodifiable();
		}
		return m_previousAnnotations;
	}

	public Map<String, List<String>> getNewAnnotations()
	{
		if (!m_unmodifiable)
		{
			makeUnmodifiable();
		}
		return m_newAnnotations;
	}

	private static void addAnnotationInternal(String p_annotationType,
	                                          String p_annotationValue,
	                                          Map<String, List<String>> p_annotationMap1,
	                                          Map<String, List<String>> p_annotationMap2)
	{
		List<String> annotationValues = p_annotationMap1.get(p_annotationType);
		// The identity check on the placeholder replaces the shared empty list rather than
		// mutating it, since Collections.emptyList rejects add.
		if (annotationValues == null || annotationValues == NO_ANNOTATION)
		{
			annotationValues = new ArrayList<String>();
			p_annotationMap1.put(p_annotationType, annotationValues);
		}
		annotationValues.add(p_annotationValue);
		// Example: addPreviousAnnotation("lang","en") on an empty set gives previous {lang=[en]}
		// and new {lang=[]}. A later addNewAnnotation("lang","fr") replaces that placeholder with
		// [fr].
		if (!p_annotationMap2.containsKey(p_annotationType))
		{
			p_annotationMap2.put(p_annotationType, NO_ANNOTATION);
		}
	}

	private static Map<String, List<String>> makeUnmodifiable(Map<String, List<String>> p_annotationMap)
	{
		return p_annotationMap;
	}
}
