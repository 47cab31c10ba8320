/*
 * Declares a reference that takes child references and a settable qualifier set.
 */
package com.seldevia.cis.yvv.taxo;

public interface CategoryReference
{
    public void addSubCategory(CategoryReference subRef);

    public void setQualifierSet(QualifierSet queries);
    
    public QualifierSet getQualifierSet();
}
