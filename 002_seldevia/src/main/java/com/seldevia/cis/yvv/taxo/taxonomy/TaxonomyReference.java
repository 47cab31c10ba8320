package com.seldevia.cis.yvv.taxo.taxonomy;

/**
 * This class serves to refer to taxonomies and related metadata, and is used during building the
 * taxonomy tree. Behaves like key value - so this class must obey
 * the rule: x.equals(y) implies x.hashCode() == y.hashCode()
 */
public interface TaxonomyReference
{

    @Override
    public boolean equals(Object anotherObject);

    /**
     * Equal references must return equal values here, because instances act as keys in hash-based
     * collections.
     */
    @Override
    public int hashCode();

}
