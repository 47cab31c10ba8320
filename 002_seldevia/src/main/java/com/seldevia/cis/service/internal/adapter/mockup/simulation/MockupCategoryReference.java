package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;

/**
 * Keeps name, id, target attribute and parent through the superclass. Sub categories and qualifier
 * sets are discarded.
 */
public class MockupCategoryReference extends AbstractCategoryReference {
	/**
	 * Creates a category reference.
	 *
	 * @param name The name of the category.
	 * @param id The id of the category.
	 * @param targetAttribute The name of the metadata attribute targeted by the category.
	 */
	public MockupCategoryReference(String name, String id, String targetAttribute, AbstractCategoryReference taxo) {
		super(name, id, targetAttribute, taxo);
	}

	/**
	 * Adds a sub category reference to this category reference
	 *
	 * @param scat the sub category reference
	 */
	public void addSubCategory(CategoryReference scat) {
		//Do nothing
	}

	public void setQualifierSet(QualifierSet qs) {
		//Do nothing
	}

	/**
	 * Always null, whatever was passed to setQualifierSet.
	 */
	public QualifierSet getQualifierSet() {
		return null;
	}
}
