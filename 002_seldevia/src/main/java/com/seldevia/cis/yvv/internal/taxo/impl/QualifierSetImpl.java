package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.category.Qualifier;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * @see Qualifier
 */
public class QualifierSetImpl
      implements QualifierSet
{
   // Attributes
   //

   /** The set of qualifiers. */
   private final Collection<Qualifier> m_qualifiers;

   /** The evaluation policy for this set. */
   private EvaluationPolicy m_evaluationPolicy;

   // Constructors
   //
   public QualifierSetImpl()
   {
      // Keeps insertion order and allows the same qualifier to be added twice.
      m_qualifiers = new ArrayList<Qualifier>();
      // ALL_QUALIFIERS applies unless setEvaluationPolicy is called.
      m_evaluationPolicy = EvaluationPolicy.ALL_QUALIFIERS;
   }

   // Methods implementing QualifierSet
   //
   /**
    * The qualifiers are added to the set.
    *
    * @param qualifier
    */
   public void add(Qualifier qualifier)
   {
      assert qualifier != null;
      m_qualifiers.add(qualifier);
   }
   
   public Collection<Qualifier> getQualifiers()
   {
      // Returns the live collection, so additions made through it skip the null assertion in
      // add().
      return m_qualifiers;
   }

   public void setEvaluationPolicy(EvaluationPolicy evaluationPolicy)
   {
      assert evaluationPolicy != null;
      m_evaluationPolicy = evaluationPolicy;
   }

   public EvaluationPolicy getEvaluationPolicy()
   {
      return m_evaluationPolicy;
   }
}
