/*
 * Represents a taxonomy as a category whose version is stored in the "taxonomy_version" attribute.
 * Validation is handed to TaxonomyValidator, which adds taxonomy-specific checks.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ITaxonomy;
import com.seldevia.fc.common.DfException;

public class Taxonomy extends Category
        implements ITaxonomy, ITaxonomyInternal {
    /**
     * {@inheritDoc}
     */
    public String getTaxonomyVersion()
            throws DfException {
        return getString("taxonomy_version");
    }

    /**
     * {@inheritDoc}
     */
    public void setTaxonomyVersion(String taxonomyVersion)
            throws DfException {
        setString("taxonomy_version", taxonomyVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() throws DfException {
    	// A new validator is built on every call and holds this object, so its checks read the
    	// current attribute values.
    	TaxonomyValidator validator = new TaxonomyValidator(this);
    	validator.validate();
    }
}
