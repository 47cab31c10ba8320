package com.seldevia.cis.yvv.taxo.category;

/**
 * A factory, that allows to create category references. Category reference is a special entity that
 * is used by the parsers to refer to the category during the classification tree assembling.
 */
public interface CategoryReferenceFactory
{

    /**
     * Called by parsers to refer to a category under parentRef while the tree is assembled.
     */
    public CategoryReference createCategoryReference(String refName, String refTaxonomyName,
            String referencedCatAlias, CategoryReference parentRef);

}
