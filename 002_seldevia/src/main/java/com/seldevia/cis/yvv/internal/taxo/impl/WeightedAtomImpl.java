/*
 * Pairs an atom with an integer weight and marks the atom as attached to the tree on construction.
 * The required flag is derived once from the weight, and getWeight asserts it is false, so callers
 * check isRequired first. toString gives foo(3) for an atom printed as foo with weight 3, and
 * foo(required) for a required one.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;

public class WeightedAtomImpl implements WeightedAtom
{
  private final InternalAtom m_atom;
  
  private final int m_weight;

  private final boolean m_required;


  WeightedAtomImpl(InternalAtom atom, int weight)
  {
    this.m_atom = atom;
    this.m_atom.setAddedToTree();
    this.m_weight = weight;
    // a weight of -22 marks a required atom
    m_required = (weight == -22);
  }
  
  
  public InternalAtom getAtom()
  {
    return m_atom;
  }


  public boolean isRequired()
  {
    return m_required;
  }


  public int getWeight()
  {
    assert !m_required;
    
    return m_weight;
  }
  
  
  public <T, A> T accept(TaxoTreeVisitor<A, T> visitor, A arg) throws VisitorException
  {
    return visitor.visitWeightedAtom(this, arg);
  }


  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    builder.append(m_atom);
    builder.append("(");
    if (m_required) {
      builder.append("required");
    }
    else {
      builder.append(m_weight);
    }
    builder.append(")");

    return builder.toString();
  }


  /**
   * Weights are ignored: non-required entries for equal atoms with weights 3 and 7 override each
   * other, while a required and a non-required entry never do.
   */
  boolean overrides(WeightedAtomImpl weightedAtom)
  {
    return m_required == weightedAtom.m_required &&
           m_atom.equals(weightedAtom.m_atom);
  }
}
