/*
 * Produces references that hold only a name and drop any sub-categories added to them.
 */
package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;

/**
 * Null implementation of {@link CategoryReferenceFactory}
 * <p/>
 * The only instance is {@link #SINGLETON}.
 */
public class NullCategoryReferenceFactory implements CategoryReferenceFactory {

    public static final NullCategoryReferenceFactory SINGLETON = new NullCategoryReferenceFactory();

    private NullCategoryReferenceFactory() {
        super();
    }

    /**
     * Ignores id, targetAttribute and tax, and keeps only name, which the reference returns from
     * toString.
     */
    public CategoryReference createCategoryReference(String name, String id, String targetAttribute, CategoryReference tax) {
        return new NullCategoryReference(name);
    }
}
