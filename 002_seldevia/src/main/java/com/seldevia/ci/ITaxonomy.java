package com.seldevia.ci;

import com.seldevia.fc.common.DfException;

/**
 * The top category of a tree of categories, with a version.
 */
public interface ITaxonomy extends ICategory
{
    String getTaxonomyVersion() throws DfException;
    void setTaxonomyVersion(String taxonomyVersion) throws DfException;
}
