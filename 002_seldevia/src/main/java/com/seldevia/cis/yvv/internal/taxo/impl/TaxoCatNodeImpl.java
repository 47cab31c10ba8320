package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

/**
 * A super class for TaxonomyImpl and CategoryImpl
 *
 */
public abstract class TaxoCatNodeImpl extends NodeImpl
{
   // Attributes
   //

   /** The category reference for this node. */
   private final CategoryReference m_categoryRef ;

   /** The taxonomy reference for this node. */
   private TaxonomyReference m_taxonomyRef ;

   // Constructors
   //

   /**
    * Creates a <code>TaxoCatNodeImpl</code> instance with the given
    * category reference.
    */
   public TaxoCatNodeImpl(CategoryReference categoryRef, final TaxoSupportData supportData)
   {
      super(supportData);
      // Fixed at construction and not checked for null.
      m_categoryRef = categoryRef;
   }


   public CategoryReference getReference()
   {
      return m_categoryRef;
   }

   public void setTaxonomyReference(final TaxonomyReference taxonomyRef)
   {
      // Can be set or replaced after construction. Null until first set.
      m_taxonomyRef = taxonomyRef;
   }

   public TaxonomyReference getTaxonomyReference()
   {
      return m_taxonomyRef;
   }
}
