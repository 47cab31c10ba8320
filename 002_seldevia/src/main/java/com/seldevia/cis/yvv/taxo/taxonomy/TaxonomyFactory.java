package com.seldevia.cis.yvv.taxo.taxonomy;

import com.seldevia.cis.yvv.taxo.category.CategoryReference;

/**
 * A factory, that may be used to create a taxonomy object
 */
public interface TaxonomyFactory
{

    /**
     * taxoRef behaves like a key, so it must follow the equals and hashCode rule.
     */
    public Taxonomy createTaxonomy(String taxoName, TaxonomyReference taxoRef,
            CategoryReference superCategoryRef);

}
