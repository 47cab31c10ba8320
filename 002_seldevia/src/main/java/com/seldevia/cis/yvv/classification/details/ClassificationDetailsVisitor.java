/*
 * Walks a taxonomy tree and passes every node that has classification details to one of four
 * abstract callbacks, so subclasses handle only the details and not the tree navigation. visit
 * stores the details object in one private inner visitor and then starts the node's accept with
 * it. The inner visitor descends from root to taxonomies, categories, each category's expression,
 * nested operands, communities and weighted atoms. At each node it asks the stored details for
 * that node's entry and calls the matching callback only when one exists. Callbacks come in
 * pre-order: a node's details are reported before those of its children.
 */
package com.seldevia.cis.yvv.classification.details;

import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.taxo.Node;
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
import com.seldevia.cis.yvv.taxo.expression.OneOperandExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.expression.TwoOperandsExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/**
 * A visitor to traverse the tree of classification details.
 * @see ClassificationDetails
 */
public abstract class ClassificationDetailsVisitor
{
    /**
     * Protected, so only subclasses can be created; each instance gets its own inner visitor.
     */
    protected ClassificationDetailsVisitor()
    {
    }

    /**
     * Visits the tree.
     * @param root the root of the category/taxonomy trees.
     * @param classificationDetails classification details bound to one or more nodes in the trees.
     */
    public void visit(Node root, ClassificationDetails classificationDetails)
    {
        // The details must be stored before traversal starts, because every inner visit method
        // reads them from this field rather than from a parameter; the custom parameter is passed
        // as null throughout.
        m_taxoTreeVisitor.setClassificationDetails(classificationDetails);
        try
        {
            // The node's accept dispatches into the inner visitor, which then recurses through the
            // children itself.
            root.accept(m_taxoTreeVisitor, null);
        }
        catch (VisitorException e)
        {
            // No inner visit method throws VisitorException itself, and the abstract callbacks
            // cannot throw it, so reaching this block counts as a programming error; with
            // assertions disabled it is ignored and visit returns normally.
            assert false : "Unexpected exception " + e;
        }
    }

    /**
     * Visits classification details for a taxonomy.
     * @param node corresponding taxonomy.
     * @param classificationDetails classification details for the taxonomy.
     */
    protected abstract void visitTaxonomyClassificationDetails(Taxonomy node, TaxonomyClassificationDetails classificationDetails);

    /**
     * Visits classification details for a category.
     * @param node corresponding category.
     * @param classificationDetails classification details for the category.
     */
    protected abstract void visitCategoryClassificationDetails(Category node, CategoryClassificationDetails classificationDetails);

    /**
     * Visits classification details for an expression.
     * @param node corresponding expression.
     * @param classificationDetails classification details for the expression.
     */
    protected abstract void visitExpressionClassificationDetails(Expression node, ExpressionClassificationDetails classificationDetails);

    /**
     * Visits classification details for a weighted atom.
     * @param node corresponding weighted atom.
     * @param classificationDetails classification details for the weighted atom.
     */
    protected abstract void visitWeightedAtomClassificationDetails(WeightedAtom node, WeightedAtomClassificationDetails classificationDetails);


    /**
     * One inner visitor is created with the instance and reused by every visit call; the details
     * field set by the latest call is the one every callback sees.
     */
    private final InternalTaxoTreeVisitor m_taxoTreeVisitor = new InternalTaxoTreeVisitor();

    /**
     * Adapter for the generic tree visitor; its return values and custom parameters carry nothing
     * and are always null.
     */
    private class InternalTaxoTreeVisitor implements TaxoTreeVisitor<Object, Object>
    {
        /**
         * Sets the current classification details to the passed value.
         * @param classificationDetails new value passed to this method.
         */
        private void setClassificationDetails(ClassificationDetails classificationDetails)
        {
            // Overwrites the details from any earlier call.
            m_classificationDetails = classificationDetails;
        }

        public Object visitRoot(Root root, Object customParameter) throws VisitorException
        {
            // The root has no details lookup of its own; only its taxonomies are visited, in the
            // order getTaxonomies returns them.
            for (Taxonomy taxo : root.getTaxonomies())
            {
                taxo.accept(this, null);
            }
            return null;
        }

        public Object visitTaxonomy(Taxonomy taxonomy, Object customParameter) throws VisitorException
        {
            // A null result means no details were recorded for this taxonomy; the callback is
            // skipped, but its categories are still walked because they can have details of their
            // own.
            TaxonomyClassificationDetails classificationDetails = m_classificationDetails.getTaxonomyClassificationDetails(taxonomy);
            if (classificationDetails != null)
            {
                visitTaxonomyClassificationDetails(taxonomy, classificationDetails);
            }
            for (Category child : taxonomy.getCategories())
            {
                child.accept(this, null);
            }
            return null;
        }

        public Object visitCategory(Category category, Object customParameter) throws VisitorException
        {
            // Order is the category's own details, then its expression tree, then its
            // subcategories, so a subclass sees a category before anything beneath it.
            CategoryClassificationDetails classificationDetails = m_classificationDetails.getCategoryClassificationDetails(category);
            if (classificationDetails != null)
            {
                visitCategoryClassificationDetails(category, classificationDetails);
            }
            Expression expression = category.getExpression();
            // A category may have no expression, in which case only its subcategories are walked.
            if (expression != null)
            {
                expression.accept(this, null);
            }
            for (Category child : category.getSubcategories())
            {
                child.accept(this, null);
            }
            return null;
        }

        public Object visitOrExpression(OrExpression orExpression, Object customParameter) throws VisitorException
        {
            // Or, And and Sum share one helper: the expression's own details, then operand 1, then
            // operand 2.
            return visitTwoOperandsExpression(orExpression);
        }

        public Object visitAndExpression(AndExpression andExpression, Object customParameter) throws VisitorException
        {
            return visitTwoOperandsExpression(andExpression);
        }

        public Object visitSumExpression(SumExpression sumExpression, Object customParameter) throws VisitorException
        {
            return visitTwoOperandsExpression(sumExpression);
        }

        public Object visitNotExpression(NotExpression notExpression, Object customParameter) throws VisitorException
        {
            return visitOneOperandExpression(notExpression);
        }

        /**
         * A boolean constant has no details lookup and no children, so it never reaches a
         * callback.
         */
        public Object visitBooleanConstantExpression(BooleanConstantExpression booleanConstantExpression, Object customParameter)
        {
            return null;
        }

        public Object visitCloseCategoryRefExpression(CloseCategoryRefExpression closeCategoryRefExpression,
                Object customParameter) throws VisitorException
        {
            // Category references are leaves here: only their own details are reported, and the
            // referenced category is not followed from this point.
            ExpressionClassificationDetails classificationDetails = m_classificationDetails.getExpressionClassificationDetails(closeCategoryRefExpression);
            if (classificationDetails != null)
            {
                visitExpressionClassificationDetails(closeCategoryRefExpression, classificationDetails);
            }
            return null;
        }

        public Object visitCategoryRefExpression(CategoryRefExpression categoryRefExpression, Object customParameter)
            throws VisitorException
        {
            ExpressionClassificationDetails classificationDetails = m_classificationDetails.getExpressionClassificationDetails(categoryRefExpression);
            if (classificationDetails != null)
            {
                visitExpressionClassificationDetails(categoryRefExpression, classificationDetails);
            }
            return null;
        }

        public Object visitCommunity(Community community, Object customParameter) throws VisitorException
        {
            // The community's details are reported before those of its weighted atoms.
            ExpressionClassificationDetails classificationDetails = m_classificationDetails.getExpressionClassificationDetails(community);
            if (classificationDetails != null)
            {
                visitExpressionClassificationDetails(community, classificationDetails);
            }
            for (WeightedAtom weightedAtom : community.getWeightedAtoms())
            {
                // Each weighted atom is visited, but visitWeightedAtom does not descend into the
                // atom it wraps.
                weightedAtom.accept(this, null);
            }
            return null;
        }

        public Object visitWeightedAtom(WeightedAtom weightedAtom, Object customParameter) throws VisitorException
        {
            WeightedAtomClassificationDetails classificationDetails = m_classificationDetails.getWeightedAtomClassificationDetails(weightedAtom);
            if (classificationDetails != null)
            {
                visitWeightedAtomClassificationDetails(weightedAtom, classificationDetails);
            }
            return null;
        }

        public Object visitKeywordAtom(KeywordAtom keywordAtom, Object customParameter) throws VisitorException
        {
            // Keyword, phrase and pattern atoms are never reached, because the walk stops at
            // weighted atoms; with assertions disabled this returns null and does nothing.
            assert false : "Unexpected call";
            return null;
        }

        public Object visitPhraseAtom(PhraseAtom phraseAtom, Object customParameter) throws VisitorException
        {
            assert false : "Unexpected call";
            return null;
        }

        public Object visitPatternAtom(PatternAtom patternAtom, Object customParameter) throws VisitorException
        {
            assert false : "Unexpected call";
            return null;
        }


        /**
         * Shared by all binary expressions: report the expression's details, then recurse left to
         * right.
         */
        private Object visitTwoOperandsExpression(TwoOperandsExpression twoOperandsExpression) throws VisitorException
        {
            ExpressionClassificationDetails classificationDetails = m_classificationDetails.getExpressionClassificationDetails(twoOperandsExpression);
            if (classificationDetails != null)
            {
                visitExpressionClassificationDetails(twoOperandsExpression, classificationDetails);
            }
            // Operand 1 is visited before operand 2, so callbacks follow the left-to-right order
            // of the expression.
            twoOperandsExpression.getOperand1().accept(this, null);
            twoOperandsExpression.getOperand2().accept(this, null);
            return null;
        }

        /**
         * Same scheme for single-operand expressions such as Not: own details first, then the
         * operand.
         */
        private Object visitOneOperandExpression(OneOperandExpression oneOperandExpression) throws VisitorException
        {
            ExpressionClassificationDetails classificationDetails = m_classificationDetails.getExpressionClassificationDetails(oneOperandExpression);
            if (classificationDetails != null)
            {
                visitExpressionClassificationDetails(oneOperandExpression, classificationDetails);
            }
            oneOperandExpression.getOperand().accept(this, null);
            return null;
        }

        /**
         * Set by visit before each traversal and null until the first call.
         */
        private ClassificationDetails m_classificationDetails;
    }
}
