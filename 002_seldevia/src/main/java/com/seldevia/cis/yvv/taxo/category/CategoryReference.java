package com.seldevia.cis.yvv.taxo.category;

/**
 * This is the facility class that serves to refer to taxonomic categories and related metadata, and
 * is used during building the taxonomy tree
 */
public interface CategoryReference
{

    /**
     * Links a child reference while the taxonomy tree is being assembled.
     */
    public void addSubCategory(CategoryReference reference);

    public void setQualifierSet(QualifierSet qualifierSet);

    public QualifierSet getQualifierSet();

}
