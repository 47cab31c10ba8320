package com.seldevia.cis.yvv.taxo;

/**
 * Base interface for elements of a classification metamodel tree structure.
 * A <code>Node</code> is the base element of a classification engine.  <i>Node</i>
 * represents any possible type of element in a classification engine, including atoms,
 * for instance.<br/><br/>
 * <code>Node</code> and its implementations adhere to the visitor pattern,
 * so an instance of {@link TaxoTreeVisitor} generic interface can visit any tree model,
 * beginning from a typed root to its leaves.
 * @see Root
 * @see TaxoTreeVisitor
 */
public interface Node {
  /**
   * Accepts the visit of <code>visitor</code>.<br/>
   * The implementation of this method must invoke the visit method of the visitor that corresponds to the type of this node.
   * @param visitor visitor instance
   * @param arg argument passed to the visit method
   * @return the result of the visit
   * @throws VisitorException if visitor throws an exception during one of visit methods invocation
   * @see TaxoTreeVisitor
   */
  public <T,A> T accept(TaxoTreeVisitor<A,T> visitor, A arg) throws VisitorException;
}
