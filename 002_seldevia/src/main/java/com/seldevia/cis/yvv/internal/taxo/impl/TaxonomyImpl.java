/*
 * Holds a named taxonomy as a node of the taxonomy tree and collects its child categories in the
 * order they are added. The constructor passes the category reference up to TaxoCatNodeImpl and
 * records the taxonomy reference. Mutators check immutability first and return this, so calls can
 * be chained. getCategories returns the backing list itself rather than a copy.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.ArrayList;
import java.util.List;

public class TaxonomyImpl extends TaxoCatNodeImpl
                          implements Taxonomy, InternalNode
{
  private final String m_name;
  
  /**
   * Duplicates are not filtered; adding the same category twice stores it twice.
   */
  private final List<CategoryImpl> m_categories = new ArrayList<CategoryImpl>();

  private String m_description;


  TaxonomyImpl(String name, TaxonomyReference taxonomyRef,
               CategoryReference categoryRef, TaxoSupportData tsd)
  {
    super(categoryRef, tsd);
    setTaxonomyReference(taxonomyRef);
    m_name = name;
  }
  
  
  public String getName()
  {
    return m_name;
  }


  public Taxonomy addCategory(Category category)
  {
    checkNotImmutable();
    
    // The cast throws ClassCastException for any Category that is not a CategoryImpl.
    CategoryImpl categoryImpl = (CategoryImpl) category;
    categoryImpl.setAddedToTree();
    m_categories.add(categoryImpl);
    
    return this;
  }
  
  
  public List<CategoryImpl> getCategories()
  {
    return m_categories;
  }


  public Taxonomy setDescription(String description)
  {
    checkNotImmutable();
    
    this.m_description = description;
    
    return this;
  }


  public String getDescription()
  {
    return m_description;
  }


  public <T, A> T accept(TaxoTreeVisitor<A,T> visitor, A arg) throws VisitorException
  {
    return visitor.visitTaxonomy(this, arg);
  }


  @Override
  public String toString()
  {
    // Only the name is printed; the description and categories are left out.
    return m_name;
  }
}
