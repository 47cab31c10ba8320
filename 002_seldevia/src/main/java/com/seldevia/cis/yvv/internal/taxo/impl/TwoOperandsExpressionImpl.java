/*
 * Base for expression nodes with two operands. The constructor rejects an operand already attached
 * to a taxonomy tree, then marks both operands as attached and keeps them in final fields.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.expression.Expression;

public abstract class TwoOperandsExpressionImpl extends NodeImpl
                                                implements InternalExpression
{
  protected final InternalExpression m_operand1;
  protected final InternalExpression m_operand2;


  TwoOperandsExpressionImpl(Expression operand1, Expression operand2,
                            TaxoSupportData tsd)
  {
    super(tsd);
    
    final InternalExpression operandInt1 = (InternalExpression) operand1;
    // Both operands are checked before either is marked, so rejecting the second operand leaves
    // the first one unmarked and still usable.
    if (operandInt1.isAlreadyInTree()) {
      throw new IllegalStateException("first expression already in taxonomy tree");
    }
    
    final InternalExpression operandInt2 = (InternalExpression) operand2;
    if (operandInt2.isAlreadyInTree()) {
      throw new IllegalStateException("second expression already in taxonomy tree");
    }
    
    operandInt1.setAddedToTree();
    operandInt2.setAddedToTree();
    
    m_operand1 = operandInt1;
    m_operand2 = operandInt2;
  }
  
  
  public InternalExpression getOperand1()
  {
    return m_operand1;
  }


  public InternalExpression getOperand2()
  {
    return m_operand2;
  }
}
