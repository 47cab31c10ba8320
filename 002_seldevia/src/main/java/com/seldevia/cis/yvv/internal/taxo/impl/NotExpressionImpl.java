/*
 * Wraps a single operand expression as a logical negation node in the taxonomy tree, and visitors
 * reach it through visitNotExpression.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.NotExpression;

/**
 * Implementation of the <code>NotExpression</code> interface.
 *
 */
public class NotExpressionImpl extends OneOperandExpressionImpl 
	implements NotExpression {
	
   /**
    * Throws IllegalStateException if the operand already belongs to a tree, because the superclass
    * marks each operand as added on construction.
    */
   NotExpressionImpl(Expression operand, TaxoSupportData tsd) {
		super(operand, tsd);
	}
	
	/**
	 * Allows this NotExpressionImpl to be visited using a TaxoTreeVisitor
          * 
          */
	public <T,A> T accept(TaxoTreeVisitor<A,T> t, A arg) throws VisitorException {
		return t.visitNotExpression(this, arg);
	}
	   
	public String toString() {
		return "NOT";
	}

}
