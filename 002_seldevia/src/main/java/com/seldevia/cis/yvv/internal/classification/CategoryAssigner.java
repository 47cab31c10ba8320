package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.internal.classification.details.CategoryClassificationDetailsImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryAssignmentImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns categories to a given document.
 * <p>
 * Implementation may vary for the choice of the expression evaluation engine.
 * Look at {@link #visitCategoriesForAssignments()} method to see how the
 * category assignments are determined.
 * </p>
 * @param <P> type of the parameter required to visit any node of the taxonomy.
 */
abstract class CategoryAssigner<P> implements TaxoTreeVisitor<P, Integer> {

  /** A hit atom/count map. */
  protected final HitArray m_atomHits;

  /** The document language, or UNDEF if unknown. */
  protected final Language m_docLanguage;

  /** The taxonomy support data. */
  private final TaxoSupportData m_taxoSupportData;

  /** Categories scores, mapped on their category-index. */
  protected final int[] m_categoryScore;

  /** Flag indicating if the current assigner should record classification details. */
  protected boolean m_classificationDetailsRecorded;

  /** Classification details. */
  protected ClassificationDetailsImpl m_classificationDetails;

  /**
   * Creates a new assigner to be used to determine the category assignments of
   * the single atom hits provided as input.
   * @param atomHits the atom hits on which to evaluate the category
   *          expressions.
   * @param docLanguage the language of the document, or UNDEF if unknown.
   * @param taxoSupportData taxonomy support data.
   */
  CategoryAssigner(
      final HitArray atomHits,
      final Language docLanguage,
      final TaxoSupportData taxoSupportData) {
    assert taxoSupportData != null;
    m_atomHits = atomHits;
    m_docLanguage = docLanguage;
    m_taxoSupportData = taxoSupportData;
    // There is one score slot per category. Category indexes are used directly as array positions,
    // so they must lie between 0 and the count minus one.
    final int numCategories =
        taxoSupportData.getCategoryTraversalList().size();
    m_categoryScore = new int[numCategories];
    // The -1 fill runs only when assertions are enabled. Otherwise scores start at 0 and the
    // computed-twice check in the visit loop is not made.
    assert setUncomputedScoreForAssertion();
  }

  /**
   * Records classification details.
   * <p>
   * This method must be called before calling any of
   * computeCategoryAssignments methods in order to have classification details
   * registered by the evaluation of the expressions linked to the categories.
   * </p>
   * @param classificationDetails classification details to be recorded.
   */
  void recordClassificationDetails(
      final ClassificationDetailsImpl classificationDetails) {
    // A null argument turns recording off, so the flag and the details object always agree.
    m_classificationDetailsRecorded = classificationDetails != null;
    m_classificationDetails = classificationDetails;
  }

  /**
   * Visits the categories and returns the category assignments of the
   * document.
   * @return the category assignments of the document to classify.
   * @throws VisitorException in case of an error.
   */
  List<CategoryAssignment> visitCategoriesForAssignments()
      throws VisitorException {
    final List<CategoryAssignment> catAssignments =
        new ArrayList<CategoryAssignment>();
    // For all categories, in traversal order...
    for (final CategoryImpl category :
        m_taxoSupportData.getCategoryTraversalList()) {
      // With assertions on, a slot still at -1 means the category has not been scored yet. Each
      // category must be scored exactly once.
      assert m_categoryScore[category.getCategoryIndex()] < 0 : "computing "
          + "twice category " + category;
      // Compute & store the score.
      final int catScore = category.accept(this, null);
      // Scores are stored in traversal order, so when a category is visited, only categories
      // earlier in the list already have their score stored.
      m_categoryScore[category.getCategoryIndex()] = catScore;
      CategoryAssignmentImpl categoryAssignment = null;
      // Check if a category assignment should be added.
      if (catScore >= category.getCandidateThreshold()) {
        categoryAssignment = new CategoryAssignmentImpl(category, catScore);
        catAssignments.add(categoryAssignment);
      }
      if (m_classificationDetailsRecorded) {
        // Categories below the threshold get an assignment object only for the details. It is
        // never added to the returned list.
        if (categoryAssignment == null) {
          // Builds a dummy category assignment just to record the score of the
          // category.
          categoryAssignment = new CategoryAssignmentImpl(category, catScore);
        }
        m_classificationDetails.setClassificationDetails(
            category, new CategoryClassificationDetailsImpl(categoryAssignment));
      }
    }
    // Finally, visits the taxonomy.
    if (m_classificationDetailsRecorded) {
      // This runs only after every category has been scored and its details recorded.
      TaxonomyClassificationDetailsVisitor.visit(
          m_taxoSupportData.getRootNode(), m_classificationDetails);
    }
    return catAssignments;
  }

  /**
   * Initializes categories scores with negative value to check computation is
   * unique. Only called in an assertion.
   * @return <code>true</code> so that an assertion can be checked in one step.
   */
  private boolean setUncomputedScoreForAssertion() {
    for (int i = 0, categoryCount = m_categoryScore.length; i < categoryCount; ++i) {
      m_categoryScore[i] = -1;
    }
    return true;
  }

}
