/*
 * Declares a category node with a name, a parent, two thresholds, a language, an expression, a
 * reference and subcategories; the setter and the adder return a Category rather than void.
 */
package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.linguistic.Language;

import java.util.Collection;

public interface Category
{
    Category setExpression(Expression expr);

    Category addSubCategory(Category subCategory);

    String                   getName();
    Category                 getParent();
    int						 getCandidateThreshold();
    int						 getOnTargetThreshold();
    Language			 	 getLanguage();
    Expression				 getExpression();
    CategoryReference 		 getReference();
	Collection<? extends Category> getSubcategories();
}
