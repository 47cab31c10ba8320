/*
 * Combines two category assignment managers so that writes reach both while lookups use only one.
 * assignCategories and filterOutCategories forward the same document and list to the main manager
 * and then to the secondary. docsetStarted and every name, id, target attribute and reference
 * lookup go to the main manager alone, so the secondary manager never shapes what those calls
 * return.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.List;

class CompoundCategoryAssignManager implements CategoryAssignManager {
	
	private final CategoryAssignManager m_main;
	private final CategoryAssignManager m_secondary;
	
	CompoundCategoryAssignManager(CategoryAssignManager main,
			CategoryAssignManager secondary) {
		m_main = main;
		m_secondary = secondary;
	}

	public void assignCategories(DocHandle docHandle,
			List<CategoryAssignment> assignments,
			SchedulingProperties schedulingProperties) throws ContentException {
		
		m_main.assignCategories(docHandle,assignments,schedulingProperties);
		m_secondary.assignCategories(docHandle,assignments,schedulingProperties);
	}

	public void filterOutCategories(DocHandle docHandle,
			List<CategoryAssignment> assignments) throws ContentException {
		
		// Both managers receive the same List instance, so any change the main manager makes to it
		// is what the secondary manager sees.
		m_main.filterOutCategories(docHandle,assignments);
		m_secondary.filterOutCategories(docHandle,assignments);
	}

	/**
	 * Only the main manager is told that a docset started; the secondary manager gets no such
	 * notification.
	 */
	public void docsetStarted() {
		m_main.docsetStarted();
	}

	public String getAssignedCategoryName(CategoryAssignment assignment) {
		return m_main.getAssignedCategoryName(assignment);
	}

	public String getAssignedCategoryId(CategoryAssignment assignment) {
		return m_main.getAssignedCategoryId(assignment);
	}

	public String getAssignmentTargetAttribute(CategoryAssignment assignment) {
		return m_main.getAssignmentTargetAttribute(assignment);
	}

	public AbstractCategoryReference getCategoryReference(String tid) {
		return m_main.getCategoryReference(tid);
	}

	public CategoryReference createCategoryReference(String name,
			String id, String targetAttribute, CategoryReference tax) {
		
		return m_main.createCategoryReference(name,id,targetAttribute,tax);
		
	}

}
