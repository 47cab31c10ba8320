/*
 * Holds what one document received when categories were assigned to it: its handle, the category
 * references, the raw assignments and the scheduling properties, all kept as passed in and not
 * copied. From these it builds a list of name and confidence pairs that is used only to print the
 * document as text. Instances order by document name, so a sorted list of them reads in name
 * order.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the category assignments that were computed for a single document
 */
public class CategoryAssignmentsPerDoc implements Comparable<CategoryAssignmentsPerDoc>{
	private final DocHandle m_docHandle;
	private final List<AbstractCategoryReference> m_categoryRefs;
	private final List<CategoryAssignment> m_categoryAssignments;
	private final SchedulingProperties m_schedulingProperties;

	private final String m_docName;
	/**
	 * One name-and-confidence pair per category reference, in the same order; filled once in the
	 * constructor and read only by toString.
	 */
	private final List<CategoryAssignmentPerDoc> m_categoryAssignmentPerDocs;

	private static class CategoryAssignmentPerDoc {
		private final String m_categoryName;
		private final int m_assignmentConfidence;

		private CategoryAssignmentPerDoc(String categoryName, int assignmentConfidence) {
			m_categoryName = categoryName;
			m_assignmentConfidence = assignmentConfidence;
		}

		public String toString () {
			// Prints as [name(confidence)], for example [Sports(80)].
			return '[' + m_categoryName + '(' + m_assignmentConfidence + ")]";
		}
	}

	public CategoryAssignmentsPerDoc(String docName, DocHandle docHandle, List<String> categoryNames, List<AbstractCategoryReference> categoryRefs,
									 List<CategoryAssignment> categoryAssignments, SchedulingProperties schedulingProperties) {
		assert docName != null;
		assert docHandle != null;
		assert categoryRefs != null;
		assert categoryAssignments != null;
		assert schedulingProperties != null;
		
		m_docName = docName;
		m_docHandle = docHandle;
		m_categoryRefs = categoryRefs;
		m_categoryAssignments = categoryAssignments;
		m_schedulingProperties = schedulingProperties;

		// The loop count comes from categoryRefs, so categoryNames and categoryAssignments must
		// each hold at least that many entries, aligned by index; a shorter list makes get throw
		// IndexOutOfBoundsException, and empty lists give no pairs.
		int assignedCategoryCount = m_categoryRefs.size();
		m_categoryAssignmentPerDocs = new ArrayList<CategoryAssignmentPerDoc>(assignedCategoryCount);

		for (int i=0; i<assignedCategoryCount; i++) {
			String categoryName = categoryNames.get(i);
			int assignmentConfidence = categoryAssignments.get(i).getConfidence();
			m_categoryAssignmentPerDocs.add(new CategoryAssignmentPerDoc(categoryName, assignmentConfidence));
		}
	}

	public DocHandle getDocHandle() {
		return m_docHandle;
	}

	public List<AbstractCategoryReference> getCategoryRefs() {
		return m_categoryRefs;
	}

	public List<CategoryAssignment> getCategoryAssignments() {
		return m_categoryAssignments;
	}

	public SchedulingProperties getSchedulingProperties() {
		return m_schedulingProperties;
	}

	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder(500);

		// Produces the document name, a colon, then each pair preceded by a space, e.g. doc1:
		// [Sports(80)] [News(45)], or just doc1: when nothing was assigned.
		sBuilder. append(m_docName).append(":");
		for (CategoryAssignmentPerDoc catAssignPerDoc : m_categoryAssignmentPerDocs) {
			sBuilder.append(' ').append(catAssignPerDoc);
		}

		return sBuilder.toString();
	}

	public int compareTo(CategoryAssignmentsPerDoc categoryAssignmentsPerDoc) {
		// String.compareTo is case-sensitive and goes by character code, so "B" sorts before "a";
		// two records with the same name compare as equal.
		return m_docName.compareTo(categoryAssignmentsPerDoc.m_docName);
	}

}
