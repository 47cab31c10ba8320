/*
 * Exposes the details recorded for one classification. They can be walked with a visitor, either
 * across the whole tree or from a given node down. They can also be looked up directly for a
 * single taxonomy, category, expression or weighted atom.
 */
package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.classification.details.CategoryClassificationDetails;
import com.seldevia.cis.yvv.classification.details.ClassificationDetailsVisitor;
import com.seldevia.cis.yvv.classification.details.ExpressionClassificationDetails;
import com.seldevia.cis.yvv.classification.details.TaxonomyClassificationDetails;
import com.seldevia.cis.yvv.classification.details.WeightedAtomClassificationDetails;
import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

public interface ClassificationDetails
    {
    void visitClassificationDetails(final ClassificationDetailsVisitor inVisitor);
    /**
     * Walks the details from inStartNode only, instead of from the whole tree as the one-argument
     * form does.
     */
    void visitClassificationDetails(final Node inStartNode, final ClassificationDetailsVisitor inVisitor);

    TaxonomyClassificationDetails getTaxonomyClassificationDetails(final Taxonomy inTaxonomy);
    CategoryClassificationDetails getCategoryClassificationDetails(final Category inCategory);
    ExpressionClassificationDetails getExpressionClassificationDetails(final Expression inExpression);
    WeightedAtomClassificationDetails getWeightedAtomClassificationDetails(final WeightedAtom inWeightedAtom);
    }
