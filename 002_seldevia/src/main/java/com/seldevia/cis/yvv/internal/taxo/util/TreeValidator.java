package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.RootImpl;
import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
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
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Validate the classification rule tree for proper structure.
 * This visitor is intended for use specifically with classification
 * rules.
 */
public class TreeValidator implements TaxoTreeVisitor<TaxonomyReference,Object>
{
    /**
     * Determine if the tree is valid. This visitor fills in the
     * taxonomy reference field of each category as it traverses the tree.
     *
     * @param root is the Root node of the tree (the tree that must be validated)
     * @param nodeSet is all the nodes in the tree
     * @throws TreeDefinitionException with appropriate error message if there
     *      is a problem with the tree structure.
     */
    public static void validateTree(RootImpl root, Collection<NodeImpl> nodeSet)
        throws TreeDefinitionException
    {
        // The set is copied so the caller's collection is not emptied by the removals made during
        // the walk.
        Collection<NodeImpl> nodeSetCopy = new ArrayList<NodeImpl>(nodeSet);
        // Every node must be linked into the tree.
        for(NodeImpl node : nodeSetCopy){
            // Every node must report being linked into the tree before the walk starts. The first
            // one that is not stops validation.
            if(!node.isAlreadyInTree()){
                throw new TreeDefinitionException("Node " + node +
                    " (" + node.getClass() + ") isn't linked into " +
                    "the taxonomy tree. Created at: " + node.stackAtCreation());
            }
        }

        TreeValidator tv = new TreeValidator(nodeSetCopy);
        try {
            // The walk fills in taxonomy references on categories as a side effect, even if a
            // later check fails.
            root.accept(tv, null);
        } catch(VisitorException e) {
            // Every VisitorException raised by this validator wraps a TreeDefinitionException, so
            // the cast unwraps it for the caller.
            throw ((TreeDefinitionException) e.getCause());
        }

        // Visited nodes are removed from the set, so any node left over
        // is not reachable from the Root.
        if (!nodeSetCopy.isEmpty()) {
            // Only the first leftover node is reported, even when several are unreachable.
            NodeImpl node = nodeSetCopy.iterator().next();
            throw new TreeDefinitionException("Node " + node +
                " added to taxonomy tree but is not reachable from taxonomy tree root. " +
                "Created at: " + node.stackAtCreation());
        }
    }

    private TreeValidator(Collection<NodeImpl> nodeSet) {
        m_nodeSet = nodeSet;
    }

    /**
     * This is the same collection validateTree inspects after the walk. Each visit removes its
     * node, so whatever remains was never reached.
     */
    private final Collection<? extends Node> m_nodeSet;

    // *******************************////////////
    // This part of the class contains the methods
    // that implement the TaxoTreeVisitor<TaxonomyReference,Object> interface.
    // *******************************////////////

    public Object visitRoot(Root root, TaxonomyReference taxonomyReference)
        throws VisitorException
    {
        m_nodeSet.remove(root);

        // A root with no taxonomies is rejected.
        if(root.getTaxonomies().size() < 1){
            throw new VisitorException(new TreeDefinitionException(
                "There are no taxonomies defined."));
        }

        // Visit each taxonomy under the root individually.
        for(Taxonomy taxo : root.getTaxonomies()){
            taxo.accept(this, null);
        }

        return null;
    }

    public Object visitTaxonomy(Taxonomy taxonomy,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(taxonomy);

        // Every taxonomy needs at least one category.
        if(taxonomy.getCategories().size() < 1){
            throw new VisitorException(new TreeDefinitionException(
                "There are no categories in taxonomy " + taxonomy));
        }

        // The taxonomy's own reference is handed to each top-level category and then inherited by
        // its subcategories.
        TaxonomyReference taxonomyRef = taxonomy.getTaxonomyReference();
        // Visit each category individually.
        for(Category category : taxonomy.getCategories()){
            category.accept(this, taxonomyRef);
        }

        return null;
    }

    public Object visitCategory(Category category,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        // Removal doubles as the visited mark. A category missing from the set is skipped exactly
        // like one already visited, and gets no taxonomy reference set.
        if(!m_nodeSet.remove(category)){
            // Already handled this category. Avoid visiting
            // it twice.
            return null;
        }

        ((CategoryImpl)category).setTaxonomyReference(taxonomyReference);

        Expression exp = category.getExpression();
        if(exp != null){
            // Expressions receive null because only categories store a taxonomy reference.
            exp.accept(this, null);
        }
        // Visit any subcategories of this category too.
        for(Category subCategory : category.getSubcategories()){
            // Subcategories get the same reference as their parent, not one looked up again.
            subCategory.accept(this, taxonomyReference);
        }

        return null;
    }

    public Object visitCommunity(Community community,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(community);

        // An empty community is rejected, and the message includes where the community was
        // created.
        if(community.getWeightedAtoms().size() < 1){
            throw new VisitorException(new TreeDefinitionException(
                "There isn't any weighted Atom in community " + community +
                ". Created at: " + ((NodeImpl)community).stackAtCreation()));
        }

        for(WeightedAtom weightedAtom : community.getWeightedAtoms()){
            weightedAtom.accept(this, null);
        }

        return null;
    }

    public Object visitWeightedAtom(WeightedAtom weightedAtom,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(weightedAtom.getAtom());
        // Atoms receive null because they carry no taxonomy reference.
        weightedAtom.getAtom().accept(this, null);
        return null;
    }

    public Object visitOrExpression(OrExpression orExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(orExpression);

        // Visit both sides of the expression tree.
        orExpression.getOperand1().accept(this, null);
        orExpression.getOperand2().accept(this, null);

        return null;
    }

    public Object visitAndExpression(AndExpression andExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(andExpression);

        // Visit both sides of the expression tree.
        andExpression.getOperand1().accept(this, null);
        andExpression.getOperand2().accept(this, null);

        return null;
    }

    public Object visitSumExpression(SumExpression sumExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(sumExpression);

        // Visit both sides of the expression tree.
        sumExpression.getOperand1().accept(this, null);
        sumExpression.getOperand2().accept(this, null);

        return null;
    }

    public Object visitNotExpression(NotExpression notExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(notExpression);

        // Visit the child expression tree.
        notExpression.getOperand().accept(this, null);

        return null;
    }

    public Object visitBooleanConstantExpression(
        BooleanConstantExpression booleanConstantExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        // No child expressions to visit.
        m_nodeSet.remove(booleanConstantExpression);
        return null;
    }

    public Object visitCloseCategoryRefExpression(
        CloseCategoryRefExpression closeCategoryRefExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        // No child expressions to visit. The referenced parent or child
        // categories are reached through the category tree itself.
        m_nodeSet.remove(closeCategoryRefExpression);
        return null;
    }

    public Object visitCategoryRefExpression(
        CategoryRefExpression categoryRefExpression,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        // No child expressions to visit.

        m_nodeSet.remove(categoryRefExpression);

        // The referenced category is not visited from here. It must be reached through the
        // category tree, or it stays in the set and is reported as unreachable.
        return null;
    }

    public Object visitKeywordAtom(KeywordAtom keywordAtom,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        // No child nodes to visit here.
        m_nodeSet.remove(keywordAtom);
        return null;
    }

    public Object visitPhraseAtom(PhraseAtom phraseAtom,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(phraseAtom);

        // Visit each KeywordAtom under the PhraseAtom.
        for(KeywordAtomImpl atomKeyword : phraseAtom.getPhraseKeywords()){
            // Phrase keywords are nodes in their own right and are removed by their own visits.
            atomKeyword.accept(this, null);
        }

        return null;
    }

    public Object visitPatternAtom(PatternAtom patternAtom,
        TaxonomyReference taxonomyReference) throws VisitorException
    {
        m_nodeSet.remove(patternAtom);
        // No child nodes to visit here.
        return null;
    }
}
