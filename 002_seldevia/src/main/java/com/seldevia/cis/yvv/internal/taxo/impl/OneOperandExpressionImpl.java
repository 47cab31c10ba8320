package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.expression.Expression;

/**
 * Base class for the internal expressions having a single operand.
 */
public abstract class OneOperandExpressionImpl extends NodeImpl implements InternalExpression {
	
	/**
	 * The only Expression operand
	 */
	protected final InternalExpression m_operand;  
  
	   OneOperandExpressionImpl(Expression operand, TaxoSupportData tsd) {
		super(tsd);
		
		// An Expression that is not an InternalExpression fails here with ClassCastException. The
		// check and the marking below keep each expression under a single parent.
		InternalExpression operandInt = (InternalExpression) operand;
		if (operandInt.isAlreadyInTree()) {
			throw new IllegalStateException("expression already in taxonomy tree");
		}
		operandInt.setAddedToTree();
 		
		m_operand = operandInt;
	}
	
   /**
	 * Gets the Operand of this Expression.
	 */
	public InternalExpression getOperand() {
		return m_operand;
	}	

}
