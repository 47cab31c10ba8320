/*
 * Declares a named taxonomy node that exposes its categories as a List, a description, a category
 * reference and a taxonomy reference. The two mutators return a Taxonomy rather than void.
 */
package com.seldevia.cis.yvv.taxo.taxonomy;

import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.List;

/**
 * Represents the taxonomy object 
 */
public interface Taxonomy extends Node
{

    public Taxonomy addCategory(Category category);
    public String getName();
    public CategoryReference getReference();
    public TaxonomyReference getTaxonomyReference();
    public List<? extends Category> getCategories();
    public Taxonomy setDescription(String description);
    public String getDescription();
}
