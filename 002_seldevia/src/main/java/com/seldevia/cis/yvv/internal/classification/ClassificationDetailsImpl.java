package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.classification.details.CategoryClassificationDetails;
import com.seldevia.cis.yvv.classification.details.ClassificationDetailsVisitor;
import com.seldevia.cis.yvv.classification.details.ExpressionClassificationDetails;
import com.seldevia.cis.yvv.classification.details.TaxonomyClassificationDetails;
import com.seldevia.cis.yvv.classification.details.WeightedAtomClassificationDetails;
import com.seldevia.cis.yvv.internal.classification.details.InternalClassificationDetails;
import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.util.HashMap;
import java.util.Map;

/**
 * Classification details implementation.
 */
class ClassificationDetailsImpl implements ClassificationDetails {

  /**
   * The root of the taxonomy.
   */
  private final Root m_rootNode;

  /**
   * Map associating a node of the taxonomy tree to its classification details.
   * The only checked value is the type of the key, we do not use generics for
   * simplicity.
   */
  private final Map<Node, InternalClassificationDetails> m_nodeToClassificationDetailsMap;

  /**
   * Creates a new {@link ClassificationDetailsImpl} object initialized with
   * given root node.
   * @param rootNode the root of the classification taxonomy.
   */
  ClassificationDetailsImpl(final Root rootNode) {
    m_rootNode = rootNode;
    // Keys are taxonomy nodes of several kinds. Each getter casts the stored value to the kind it
    // asks for.
    m_nodeToClassificationDetailsMap = new HashMap<Node, InternalClassificationDetails>();
  }

  /**
   * Sets classification details.
   * @param node the node of the taxonomy to which details are linked.
   * @param classificationDetails classification details for given node.
   */
  <T extends Node> void setClassificationDetails(final T node,
      final InternalClassificationDetails<T> classificationDetails) {
    // A second call for the same node replaces the details recorded earlier.
    m_nodeToClassificationDetailsMap.put(node, classificationDetails);
  }

  /**
   * Visits the classification details from taxonomy.
   * @param visitor the visitor of the classification details.
   */
  @Override
  public void visitClassificationDetails(final ClassificationDetailsVisitor visitor) {
    // A whole-tree visit always starts at the root given at construction.
    visitClassificationDetails(m_rootNode, visitor);
  }

  /**
   * Visits the classification details of a given node.
   * @param node the node for which to visit details.
   * @param visitor the visitor of the classification details.
   */
  @Override
  public void visitClassificationDetails(
      final Node node, final ClassificationDetailsVisitor visitor) {
    // The visitor receives this object so that it can look up the details of each node it reaches.
    visitor.visit(node, this);
  }

  /**
   * Gets the classification details of a given taxonomy.
   * @param taxonomy the nodes for which to retrieve the details.
   * @return the classification details of the given node.
   */
  @Override
  public TaxonomyClassificationDetails getTaxonomyClassificationDetails(
      final Taxonomy taxonomy) {
    // Returns null for a node with no recorded details. A node whose details are of another kind
    // makes this cast throw ClassCastException.
    return (TaxonomyClassificationDetails) m_nodeToClassificationDetailsMap
        .get(taxonomy);
  }

  /**
   * Gets the classification details of a given category.
   * @param category the category for which to retrieve the details.
   * @return the classification details of the given category.
   */
  @Override
  public CategoryClassificationDetails getCategoryClassificationDetails(
      final Category category) {
    // The same lookup rules apply as for taxonomies: null when nothing was recorded, and
    // ClassCastException for another kind.
    return (CategoryClassificationDetails) m_nodeToClassificationDetailsMap
        .get(category);
  }

  /**
   * Gets the classification details of a given expression.
   * @param expression the expression for which to retrieve the details.
   * @return the classification details of the given expression.
   */
  @Override
  public ExpressionClassificationDetails getExpressionClassificationDetails(
      final Expression expression) {
    // The same lookup rules apply as for taxonomies.
    return (ExpressionClassificationDetails) m_nodeToClassificationDetailsMap
        .get(expression);
  }

  /**
   * Gets the classification details of a given weighted atom.
   * @param weightedAtom the weighted atom for which to retrieve the details.
   * @return the classification details of the given weighted atom.
   */
  @Override
  public WeightedAtomClassificationDetails getWeightedAtomClassificationDetails(
      final WeightedAtom weightedAtom) {
    // The same lookup rules apply as for taxonomies.
    return (WeightedAtomClassificationDetails) m_nodeToClassificationDetailsMap
        .get(weightedAtom);
  }

}
