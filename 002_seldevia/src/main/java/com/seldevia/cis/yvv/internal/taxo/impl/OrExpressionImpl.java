/*
 * Combines two operand expressions into a logical OR node in the taxonomy tree, and visitors reach
 * it through visitOrExpression.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;

/**
 * Implementation of the <code>OrExpression</code> interface.
 *
 */
public class OrExpressionImpl extends TwoOperandsExpressionImpl
	implements OrExpression {


	
	/**
	 * The constructor is package-private, so code outside the package gets instances through
	 * NodeFactoryImpl.createOrExpression.
	 */
	OrExpressionImpl(Expression operand1, Expression operand2, TaxoSupportData tsd) {
		super(operand1, operand2, tsd);
	}
	
	/**
	 * Allows this OrExpressionImpl to be visited using a TaxoTreeVisitor
          * 
          */	
	public <T,A> T accept(TaxoTreeVisitor<A,T> visitor, A arg) throws VisitorException {
		return visitor.visitOrExpression(this, arg);
	}
	   
	/**
	 * Returns only the operator name and omits the operands, so a printed tree shows one label per
	 * node.
	 */
	public String toString() {
		return "OR";
	}
}
