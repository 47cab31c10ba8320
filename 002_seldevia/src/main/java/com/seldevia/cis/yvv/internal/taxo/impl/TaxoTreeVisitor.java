/*
 * Visitor over the taxonomy tree, with one method for each concrete node class; a node's accept
 * calls the matching method with itself and the caller's arg and returns that method's result
 * unchanged. Because accept does nothing more, going down into children, such as the operands of
 * AND, OR, SUM or NOT nodes, is up to the visitor's own methods. Failures during a visit are
 * reported as VisitorException.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

/**
 * Interface to implement to make a visitor of the tree
 * 
 */
public interface TaxoTreeVisitor {

    Object visitRoot(RootImpl node, Object arg) throws VisitorException;

    Object visitTaxonomy(TaxonomyImpl node, Object arg) throws VisitorException;

    Object visitCategory(CategoryImpl node, Object arg) throws VisitorException;

    Object visitExpressionOr(ExpressionOrImpl node, Object arg) throws VisitorException;

    Object visitExpressionAnd(ExpressionAndImpl node, Object arg) throws VisitorException;

    Object visitExpressionSum(ExpressionSumImpl node, Object arg) throws VisitorException;

    Object visitExpressionNot(ExpressionNotImpl node, Object arg) throws VisitorException;

    Object visitExpressionConstant(ExpressionConstantImpl node, Object arg) throws VisitorException;

    Object visitExpressionCloseCategoryRef(ExpressionCloseCategoryRefImpl node, Object arg) throws VisitorException;

    Object visitExpressionCategoryRef(ExpressionCategoryRefImpl node, Object arg) throws VisitorException;

    Object visitExpressionCommunity(ExpressionCommunityImpl node, Object arg) throws VisitorException;

    Object visitCommunity(CommunityImpl node, Object arg) throws VisitorException;

    Object visitWeightedAtom(WeightedAtom node, Object arg) throws VisitorException;

    Object visitKeywordAtom(KeywordAtom node, Object arg) throws VisitorException;

    Object visitPhraseAtom(PhraseAtom node, Object arg) throws VisitorException;

    Object visitPatternAtom(PatternAtom node, Object arg) throws VisitorException;

}
