/*
 * Declares a named taxonomy holding a reference and a list of categories.
 */
package com.seldevia.cis.yvv.taxo;

import java.util.List;

public interface Taxonomy
{
    Taxonomy addCategory(Category child);
    
    String getName();
    
	CategoryReference getReference();
	
    List<? extends Category> getCategories();
}
