/*
 * Counts, for each taxonomy under a root, how many of its categories (nested subcategories
 * included) have each assignment strength, and stores those counts in a shared
 * ClassificationDetailsImpl. The static entry point starts a visitor that walks root, then
 * taxonomies, then categories depth-first. Each taxonomy gets a new mutable counter that is passed
 * down through every category visit. The counter is then frozen into an immutable
 * TaxonomyClassificationDetailsImpl and stored against that taxonomy. Every category's assignment
 * details must already be recorded in the shared object before the walk starts, because each
 * category visit reads them.
 */
package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.yvv.classification.details.CategoryClassificationDetails;
import com.seldevia.cis.yvv.internal.classification.details.TaxonomyClassificationDetailsImpl;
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
import com.seldevia.cis.yvv.taxo.expression.NotExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/**
 * Responsible for collecting classification details for a taxonomy.
 */
class TaxonomyClassificationDetailsVisitor {

  /**
   * The null context given to the root is ignored, because per-taxonomy counters are created lower
   * in the walk. None of the visit methods below throws, so a VisitorException is treated as
   * impossible: with assertions disabled it is dropped and visit returns normally.
   */
  static void visit(Root root, ClassificationDetailsImpl classificationDetails) {
    try {
      root.accept(new InternalTaxonomyClassificationDetailsVisitor(classificationDetails), null);
    } catch (VisitorException t) {
      assert false: "Unexpected exception: " + t;
    }
  }
  
  /**
   * The type parameter is the per-taxonomy counter, passed down as the visit context; every method
   * returns null and no return value is used.
   */
  private static class InternalTaxonomyClassificationDetailsVisitor
          implements TaxoTreeVisitor<EditableTaxonomyClassificationDetails, Object> {

    /**
     * Context data to be filled-in.
     */
    private final ClassificationDetailsImpl m_classificationDetails;

    /**
     * Creates a new instance.
     */
    private InternalTaxonomyClassificationDetailsVisitor(ClassificationDetailsImpl classificationDetails) {
      assert classificationDetails != null;
      // One shared object serves as both input (category assignments are read from it) and output
      // (taxonomy counts are written to it).
      m_classificationDetails = classificationDetails;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitRoot(com.seldevia.cis.yvv.taxo.Root, 
     * java.lang.Object)
     */
    public Object visitRoot(Root root,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // Each taxonomy is visited with a null context, so visitTaxonomy must not rely on its
      // incoming details argument.
      for (Taxonomy taxo : root.getTaxonomies()) {
        taxo.accept(this, null);
      }
      return null;
    }
        
    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitTaxonomy(com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy, 
     * java.lang.Object)
     */
    public Object visitTaxonomy(Taxonomy taxonomy,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // The parameter is replaced so each taxonomy counts on its own. For example, if taxonomy A
      // has 3 categories and taxonomy B has 2, their totals are 3 and 2, not 3 and 5.
      details = new EditableTaxonomyClassificationDetails();
      for (Category category : taxonomy.getCategories()) {
        category.accept(this, details);
      }
      // This runs only after the loop has visited every category of the taxonomy, nested ones
      // included, so the stored snapshot holds the final counts.
      m_classificationDetails.setClassificationDetails(taxonomy, details.convertToImmutable());
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitCategory(com.seldevia.cis.yvv.taxo.category.Category, 
     * java.lang.Object)
     */
    public Object visitCategory(Category category,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // Every visited category adds one to the total, and the switch below adds exactly one to one
      // bucket, so the total always equals the sum of the three buckets. For example, an ON_TARGET
      // category with a CANDIDATE child and a NOT_ASSIGNED child gives on-target 1, candidate 1,
      // unassigned 1 and total 3.
      details.m_totalCategoryCount += 1;
      // The lookup result is dereferenced at once, so a category without recorded details fails
      // here with a NullPointerException.
      CategoryClassificationDetails categoryClassificationDetails
              = m_classificationDetails.getCategoryClassificationDetails(category);
      switch (categoryClassificationDetails.getCategoryAssignment().getAssignmentStrength()) {
        case CANDIDATE_ASSIGN:        
          details.m_candidateCategoryCount += 1;
          break;
        case ON_TARGET_ASSIGN:
          details.m_onTargetCategoryCount += 1;
          break;
        case NOT_ASSIGNED:
          details.m_unassignedCategoryCount += 1;
          break;
        // An unknown strength trips the assertion when assertions are on. Otherwise it is counted
        // as unassigned, which keeps the total equal to the sum of the buckets.
        default:
          assert false: "Unsupported assignment strength " + 
                  categoryClassificationDetails.getCategoryAssignment().getAssignmentStrength();
          details.m_unassignedCategoryCount += 1;
      }
      // The subcategories share the parent's counter object, so the whole subtree is counted into
      // the same taxonomy totals.
      for (Category subCategory : category.getSubcategories()) {
        subCategory.accept(this, details);
      }
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitOrExpression(com.seldevia.cis.yvv.taxo.expression.OrExpression, 
     * java.lang.Object)
     */
    public Object visitOrExpression(OrExpression orExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // The walk descends only through taxonomies, categories and subcategories, never into
      // category expressions, so reaching this method means the traversal changed. With assertions
      // disabled, it returns null and counts nothing.
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitAndExpression(com.seldevia.cis.yvv.taxo.expression.AndExpression, 
     * java.lang.Object)
     */
    public Object visitAndExpression(AndExpression andExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // Like the other expression visits, this is a guard only: any counting of expression nodes
      // would have to be added here and in the category descent.
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitSumExpression(com.seldevia.cis.yvv.taxo.expression.SumExpression, 
     * java.lang.Object)
     */
    public Object visitSumExpression(SumExpression sumExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitNotExpression(com.seldevia.cis.yvv.taxo.expression.NotExpression, 
     * java.lang.Object)
     */
    public Object visitNotExpression(NotExpression notExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitBooleanConstantExpression(com.seldevia.cis.yvv.taxo.expression.BooleanConstantExpression, 
     * java.lang.Object)
     */
    public Object visitBooleanConstantExpression(BooleanConstantExpression booleanConstantExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitCloseCategoryRefExpression(com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression, 
     * java.lang.Object)
     */
    public Object visitCloseCategoryRefExpression(CloseCategoryRefExpression closeCategoryRefExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitCategoryRefExpression(com.seldevia.cis.yvv.taxo.expression.CategoryRefExpression, 
     * java.lang.Object)
     */
    public Object visitCategoryRefExpression(CategoryRefExpression categoryRefExpression,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitCommunity(com.seldevia.cis.yvv.taxo.expression.Community, 
     * java.lang.Object)
     */
    public Object visitCommunity(Community community,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitWeightedAtom(com.seldevia.cis.yvv.taxo.atom.WeightedAtom, 
     * java.lang.Object)
     */
    public Object visitWeightedAtom(WeightedAtom weightedAtom,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      // Atom nodes sit below expressions and are also never reached by this walk; the same
      // assert-then-return-null pattern holds for all four atom types.
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitKeywordAtom(com.seldevia.cis.yvv.taxo.atom.KeywordAtom, 
     * java.lang.Object)
     */
    public Object visitKeywordAtom(KeywordAtom keywordAtom,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitPhraseAtom(com.seldevia.cis.yvv.taxo.atom.PhraseAtom, 
     * java.lang.Object)
     */
    public Object visitPhraseAtom(PhraseAtom phraseAtom,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

    /*
     * (non-Javadoc)
     * @see 
     * com.seldevia.cis.yvv.taxo.TaxoTreeVisitor#visitPatternAtom(com.seldevia.cis.yvv.taxo.atom.PatternAtom, 
     * java.lang.Object)
     */
    public Object visitPatternAtom(PatternAtom patternAtom,
            EditableTaxonomyClassificationDetails details) throws VisitorException {
      assert false: "Unexpected call";
      return null;
    }

  }

  /**
   * Classification details.
   */
  private static class EditableTaxonomyClassificationDetails {

    /**
     * Number of on-target categories.
     */
    private int m_onTargetCategoryCount;

    /**
     * Number of candidate categories.
     */
    private int m_candidateCategoryCount;

    /**
     * Number of unassigned categories.
     */
    private int m_unassignedCategoryCount;

    /**
     * Number of categories.
     */
    private int m_totalCategoryCount;

    /**
     * Converts into an immutable object.
     */
    private TaxonomyClassificationDetailsImpl convertToImmutable() {
      // The four ints are passed positionally as on-target, candidate, unassigned, then total.
      // Swapping two of them would still compile and would silently mislabel the counts.
      return new TaxonomyClassificationDetailsImpl(m_onTargetCategoryCount, m_candidateCategoryCount,
              m_unassignedCategoryCount, m_totalCategoryCount);
    }
  }
}
