package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.taxo.atom.KeywordAtom;
import com.seldevia.cis.yvv.taxo.atom.PatternAtom;
import com.seldevia.cis.yvv.taxo.atom.PhraseAtom;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.AndExpression;
import com.seldevia.cis.yvv.taxo.expression.BooleanConstantExpression;
import com.seldevia.cis.yvv.taxo.expression.CategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.NotExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/**
 * Visits a classification engine tree model, to extract information from all its elements and context in order to make some specific treatment, like for instance
 * classification, analysis, transformation, ...
 * <p/>
 * Each node is invited to accept a visitor by using its <code>accept</code> method. Accepting a visitor
 * allows the node to call the <code>visit</code> function that corresponds to its type.
 * <p/>
 * That's the job for this class to<br/><br/>
 * - Receive visits when nodes are invited to accept its visit,<br/>
 * - Execute its implementation specific job,<br/>
 * - Return a state of elements that were visited.<br/>
 * <p/>
 * A visitor may throw a {@link VisitorException} to stop visiting the whole model.
 *
 * @param <P> type of parameter passed along with each visit
 * @param <R> type of the result returned by each visit
 * @see Node#accept(TaxoTreeVisitor, Object)
 */
public interface TaxoTreeVisitor<P, R> {

  /**
   * Visit a <code>Root</code>.
   *
   * @param root   root current instance
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return the visitor specific state for visited node
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitRoot(Root root, P params) throws VisitorException;

  /**
   * Visit a <code>Taxonomy</code>.
   *
   * @param taxonomy taxonomy current instance
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor state for visited taxonomy
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitTaxonomy(Taxonomy taxonomy, P params) throws VisitorException;

  /**
   * Visit a <code>Category</code>.
   *
   * @param category category current instance
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited category
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitCategory(Category category, P params) throws VisitorException;

  /**
   * Visit a <code>OrExpression</code>.
   *
   * @param expression orExpression current instance.
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitOrExpression(OrExpression expression, P params) throws VisitorException;

  /**
   * Visit a <code>AndExpression</code>.
   *
   * @param expression the current <code>AndExpression</code> instance to visit
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitAndExpression(AndExpression expression, P params) throws VisitorException;

  /**
   * Visit a <code>SumExpression</code>.
   *
   * @param expression current <code>SumExpression</code> instance to process
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitSumExpression(SumExpression expression, P params) throws VisitorException;

  /**
   * visit a <code>NotExpression</code>.
   *
   * @param expression the current <code>NotExpression</code> to process
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitNotExpression(NotExpression expression, P params) throws VisitorException;

  /**
   * visit a <code>BooleanConstantExpression</code>.
   *
   * @param expression the current <code>BooleanConstantExpression</code> to process
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitBooleanConstantExpression(BooleanConstantExpression expression, P params) throws VisitorException;

  /**
   * visit a <code>CloseCategoryRefExpression</code>
   *
   * @param expression current statement to specific process
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitCloseCategoryRefExpression(final CloseCategoryRefExpression expression, final P params) throws VisitorException;

  /**
   * visit a <code>CategoryRefExpression</code>
   *
   * @param expression current statement to specific process
   * @param params parameters of which type may be used to make actual elements processing
   * @return visitor's state for visited expression
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitCategoryRefExpression(CategoryRefExpression expression, P params) throws VisitorException;

  /**
   * Visit a <code>Community</code>
   *
   * @param community current <code>Community</code> instance related to model
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state for visited community
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitCommunity(Community community, P params) throws VisitorException;

  /**
   * Visit a <code>WeightedAtom</code> instance.
   *
   * @param atom current atom that must be visited
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state when visit is finished
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitWeightedAtom(WeightedAtom atom, P params) throws VisitorException;

  /**
   * Visit a <code>KeywordAtom</code> instance.
   *
   * @param atom current atom that must be visited
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state when visit is finished
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitKeywordAtom(KeywordAtom atom, P params) throws VisitorException;

  /**
   * Visit a <code>PhraseAtom</code> instance.
   *
   * @param atom current atom that must be visited
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state when visit is finished
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitPhraseAtom(PhraseAtom atom, P params) throws VisitorException;

  /**
   * Visit a <code>PatternAtom</code> instance.
   *
   * @param atom current atom that must be visited
   * @param params parameters of which type may be used to make actual elements processing
   *
   * @return visitor's state when visit is finished
   *
   * @throws VisitorException if the visit cannot be completed
   */
  R visitPatternAtom(PatternAtom atom, P params) throws VisitorException;
}
