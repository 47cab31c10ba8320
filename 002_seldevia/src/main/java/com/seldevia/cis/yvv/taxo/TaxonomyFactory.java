/*
 * Builds a taxonomy from a name and a category reference.
 */
package com.seldevia.cis.yvv.taxo;

public interface TaxonomyFactory
{
	Taxonomy createTaxonomy(String taxonomyName, CategoryReference reference);
}
