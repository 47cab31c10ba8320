package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;

/**
 * <code>SumExpressionImpl</code> implements a sum expression in the
 * expression tree. It may be useful for other components to know
 * what kind of expression it is manipulating.
 *
 */
public class SumExpressionImpl
      extends    TwoOperandsExpressionImpl
      implements SumExpression
{
   // Constructors
   //

   SumExpressionImpl(Expression operand1, Expression operand2, TaxoSupportData tsd)
   {
      // Package-private: instances are created only from this package.
      super(operand1, operand2, tsd);
   }

   /**
    * Allow a <code>TaxoTreeVisitor</code> instance to act on this <code>SumExpressionImpl</code>
    * instance.
    *
    * @param visitor   The visitor.
    * @param parameter A visitor dependent parameter.
    * @return Visitor dependent result.
    *
    * @exception VisitorException The visitor was unable to execute this operation
    * successfully.
    */
   public <T,A> T accept(TaxoTreeVisitor<A,T> visitor, A parameter) throws VisitorException
   {
      // Double dispatch: the visitor's SUM-specific method is chosen here, not by the caller.
      return visitor.visitSumExpression(this, parameter);
   }

   // Methods overriding Object
   //

   public String toString()
   {
      // Prints only the operator. The operands are not included.
      return "SUM";
   }
}
