package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.yvv.internal.taxo.impl.CommunityImpl;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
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
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.NotExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/**
 * Visits a taxo tree and sets on each community the thresholds of the
 * category whose expression contains it
 */
public class ExpressionVisitor implements TaxoTreeVisitor<Category, Object>
{

  /**
   * Visits the tree and sets the thresholds of all the communities in all the
   * categories of all the taxonomies under this root
   * 
   * @param root
   *          The root of the taxo tree
   */
  static public void visit(Root root)
  {
    // A VisitorException can only come from SingleVisitChecker reporting a category circular
    // reference. It reaches the caller only through this assertion, so it is reported only when
    // the JVM runs with assertions enabled.
    try
    {
      // A new visitor is built on every call, so visit statuses from an earlier call never make a
      // category look already handled. The root needs no category, hence null.
      root.accept(new ExpressionVisitor(), null);
    }
    catch (VisitorException vexc)
    {
      // The above should never happen
      assert false : "Unexpected exception: " + vexc;
    }
  }

  /********** Constructor/s **********/

  private ExpressionVisitor()
  {
    // One checker serves the whole visit across all taxonomies. A category reachable from more
    // than one place has its expression visited only once.
    m_singleVisitChecker = new SingleVisitChecker();
  }

  /********** TaxoTreeVisitor implementation **********/

  /**
   * Visits all the taxonomies of the root
   * 
   * @param root
   * @param customParameter
   *          not relevant for this visitor
   */
  public Object visitRoot(Root root, Category customParameter) throws VisitorException
  {
    for (Taxonomy taxo : root.getTaxonomies())
    {
      // Null is passed because only expression nodes need a category; taxonomies and categories
      // ignore the parameter.
      taxo.accept(this, null);
    }
    return null;
  }

  /**
   * Visits all the top categories of the taxonomy
   * 
   * @param taxonomy
   * @param customParameter
   *          not relevant for this visitor
   */
  public Object visitTaxonomy(Taxonomy taxonomy, Category customParameter) throws VisitorException
  {
    for (Category category : taxonomy.getCategories())
    {
      category.accept(this, null);
    }
    return null;
  }

  /**
   * Visits the expression of the category, and then recursively all its sub
   * categories
   * 
   * @param category
   * @param customParameter
   *          not relevant for this visitor
   * @throws VisitorException 
   */
  public Object visitCategory(Category category, Category customParameter) throws VisitorException
  {
    // False means this category was already handled in this visit. The call throws if the category
    // is reached again while its own visit is still open.
    if (m_singleVisitChecker.startVisit(category))
    {
      Expression expression = category.getExpression();
      if (expression != null)
      {
        // The owning category is passed down so that every community anywhere in this expression
        // tree receives this category's thresholds.
        expression.accept(this, category);
      }
      // The category is marked VISITED before its subcategories are walked. A subcategory link
      // back to this category therefore ends the recursion instead of raising the
      // circular-reference error.
      m_singleVisitChecker.endVisit(category);
    
      for (Category subCategory : category.getSubcategories())
      {
          // Recursion depth follows category nesting depth.
          subCategory.accept(this, null);
      }
    }
    return null;
  }

  /**
   * Visits thes subexpressions of the boolean expression
   * 
   * @param orExpression
   *          The OrExpression's operands are visited
   * @throws VisitorException 
   */
  public Object visitOrExpression(OrExpression orExpression, Category expCategory) throws VisitorException
  {
    Expression operand = orExpression.getOperand1();
      // Both operands are visited with the same owning category. A null operand would throw
      // NullPointerException here, since there is no null check.
      operand.accept(this, expCategory);
    operand = orExpression.getOperand2();
      operand.accept(this, expCategory);
    return null;
  }

  /**
   * Visits thes subexpressions of the boolean expression
   * 
   * @param andExpression
   *          The AndExpression's operands are visited
   * @throws VisitorException 
   */
  public Object visitAndExpression(AndExpression andExpression, Category expCategory) throws VisitorException
  {
    Expression operand = andExpression.getOperand1();
      operand.accept(this, expCategory);
    operand = andExpression.getOperand2();
      operand.accept(this, expCategory);
    return null;
  }

  /**
   * Visits thes subexpressions of the boolean expression
   * 
   * @param sumExpression
   *          The SumExpression's operands are visited
   * @throws VisitorException 
   */
  public Object visitSumExpression(SumExpression sumExpression, Category expCategory) throws VisitorException
  {
    Expression operand = sumExpression.getOperand1();
      operand.accept(this, expCategory);
    operand = sumExpression.getOperand2();
      operand.accept(this, expCategory);
    return null;
  }

  /**
   * Visits thes subexpressions of the boolean expression
   * 
   * @param notExpression
   *          The NotExpression's operand is visited
   * @throws VisitorException 
   */
  public Object visitNotExpression(NotExpression notExpression, Category expCategory) throws VisitorException
  {
    Expression operand = notExpression.getOperand();
      // Communities under a NOT still get the owning category's thresholds. Negation does not
      // change which category they belong to.
      operand.accept(this, expCategory);
    return null;
  }

  /**
   * No operation
   * 
   * @param booleanConstantExpression
   * @param expCategory
   *          not relevant for this visitor
   */
  public Object visitBooleanConstantExpression(BooleanConstantExpression booleanConstantExpression, Category expCategory) throws VisitorException
  {
    return null;
  }

  /**
   * No operation
   * 
   * @param closeCategoryRefExpression
   * @param customParameter
   *          not relevant for this visitor
   */
  public Object visitCloseCategoryRefExpression(CloseCategoryRefExpression closeCategoryRefExpression, Category customParameter) throws VisitorException
  {
    // References are not followed. A referenced category's communities get thresholds when that
    // category is visited itself, never from the referring category.
    return null;
  }

  /**
   * No operation
   * 
   * @param categoryRefExpression
   * @param expCategory
   *          not relevant for this visitor
   */
  public Object visitCategoryRefExpression(CategoryRefExpression categoryRefExpression, Category expCategory) throws VisitorException
  {
    return null;
  }

  /**
   * Sets the thresholds of the category on the community
   * 
   * @param community
   * @param expCategory
   *          the category whose expression contains the community
   * @throws VisitorException 
   */
  public Object visitCommunity(Community community, Category expCategory) throws VisitorException
  {
    // Thresholds always come from the category whose expression holds the community. A community
    // found in several categories' expressions gets setThresholds once per such category, in visit
    // order. The cast below requires every Community to be a CommunityImpl; any other
    // implementation throws ClassCastException.
    int candidateThreshold = expCategory.getCandidateThreshold();
    int onTargetThreshold = expCategory.getOnTargetThreshold();
    ((CommunityImpl) community).setThresholds(candidateThreshold, onTargetThreshold);
    return null;
  }

  /**
   * No operation
   * 
   * @param weightedAtom
   * @param customParameter
   *          not relevant for this visitor
   */
  public Object visitWeightedAtom(WeightedAtom weightedAtom, Category customParameter) throws VisitorException
  {
    // Atoms carry no thresholds, and atoms inside a community are never reached by this visitor.
    return null;
  }

  public Object visitKeywordAtom(KeywordAtom keywordAtom, Category customParameter) throws VisitorException
  {
    return null;
  }

  public Object visitPhraseAtom(PhraseAtom phraseAtom, Category customParameter) throws VisitorException
  {
    return null;
  }

  public Object visitPatternAtom(PatternAtom patternAtom, Category customParameter) throws VisitorException
  {
    return null;
  }

  /********** Members **********/
  private final SingleVisitChecker m_singleVisitChecker;

}
