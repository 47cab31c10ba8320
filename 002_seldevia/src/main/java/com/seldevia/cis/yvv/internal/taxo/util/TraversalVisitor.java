package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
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

import java.util.ArrayList;
import java.util.List;

/**
 *  Create the list of categories used in the taxonomy stored in an 
 *  ArrayList. The list is in dependency order - categories on which other 
 *  categories depend are listed first. So topological sort is accomplished.
 */
public class TraversalVisitor 
    implements TaxoTreeVisitor<Object,Object>
{
    /**
     * Create the list of categories in dependency order.
     * @param node - tree to generate the list from. This will 
     *      almost always be the Root.
     * @return list of categories in dependency order.
     */
    public static List<CategoryImpl> getTraversalList(Node node) 
        throws TreeDefinitionException
    {
        // A new visitor is made per call because the traversal list and the visit checker hold
        // state for one traversal only.
        TraversalVisitor traversalVisitor = new TraversalVisitor();
        try {
            node.accept(traversalVisitor, null);
        } catch(VisitorException ve) {
            // Every VisitorException raised by this visitor wraps a TreeDefinitionException, so
            // the cast hands the caller the real cause.
            throw ((TreeDefinitionException) ve.getCause());
        }
        return traversalVisitor.getTraversalList();
    }

    /**
     * Make the constructor private so the user can only create 
     * by using the factory method getTraversalList.
     */
    private TraversalVisitor() {}

    /**
     * Return the list of categories in traversal order.
     *
     * @return list of categories in depedency order
     */
    private List<CategoryImpl> getTraversalList() {
        return mTraversalList;
    }
    
    // *******************************////////////
    // This part of the class contains the methods
    // that implement the TaxoTreeVisitor<Object,Object> interface.
    // *******************************////////////

    // The "Traversal list"  (ordered list of categories).
    private final List<CategoryImpl> mTraversalList;
    
    // Use this to prevent traversing a category twice.
    private final SingleVisitChecker m_singleVisitChecker;

    {
        // Both collections are built here, in the instance initializer, so the private constructor
        // has nothing to set up.
        mTraversalList = new ArrayList<CategoryImpl>();
        m_singleVisitChecker = new SingleVisitChecker();
    }
    
    public Object visitRoot(Root root, Object customParameter)
        throws VisitorException 
    {
        // Visit each taxonomy individually.
        for(Taxonomy taxo : root.getTaxonomies()){
            // Taxonomies take no parameter, so null is passed and ignored.
            taxo.accept(this, null);
        }
        return null;
    }

    public Object visitTaxonomy(Taxonomy taxonomy, Object customParameter)
        throws VisitorException
    {
        // Visit each category individually. These categories are not
        // referenced by an expression, so they need not have an expression.
        for(Category category : taxonomy.getCategories()){
            // Top-level categories are passed false because nothing refers to them yet, so having
            // no expression is allowed.
            category.accept(this, false);
        }
        return null;
    }
    
    public Object visitCategory(Category category, Object needExpression) 
        throws VisitorException
    {
        // Every category visit in this class passes a Boolean. A null here would fail on unboxing.
        boolean needExp = ((Boolean)needExpression);
        Expression expression = category.getExpression();
        boolean hasExpression = (expression != null);
        // needExp is true only when the category is reached through a reference from another
        // expression.
        if(needExp && !hasExpression){

            // E.g. a category operator referenced a category that has no 
            // expression which means it can never return an evaluation
            // result.
            throw new VisitorException(new TreeDefinitionException(
                "Expression dependence on Category " + category +
                " having no expression"));
        }

        // See if we have already look at this category to prevent infinite
        // recursion or handling a single category more than once.
        if(m_singleVisitChecker.startVisit(category)){
            // A category without an expression is never listed or indexed, but its subcategories
            // are still walked below.
            if(hasExpression){
                // Traverse down the expression first so the categories
                // it references are processed first.
                expression.accept(this, category);
                
                // The expression is walked first with this category as the parameter. That lets
                // close references resolve its parent or children, and every category it depends
                // on is listed before this line adds it.
                CategoryImpl categoryImpl = (CategoryImpl)category;
                
                // Make a number for the category.
                categoryImpl.assignCategoryIndex();
                
                // Add this category to the traversal list.
                mTraversalList.add(categoryImpl);
            }
            
            // The visit ends once the category is listed and before its subcategories are walked,
            // so the subcategories fall outside this category's visit.
            m_singleVisitChecker.endVisit(category);

            // Add any subcategories next.
            for(Category subCategory : category.getSubcategories()){
                // Subcategories are passed false because being a child creates no expression
                // dependency, unlike a CHILD reference.
                subCategory.accept(this, false);
            }
        }
        return null;
    }
    
    public Object visitOrExpression(OrExpression orExpression,
        Object expCategory) throws VisitorException
    {
        // Go down both sides of the expression tree.
        orExpression.getOperand1().accept(this, expCategory);
        orExpression.getOperand2().accept(this, expCategory);
        return null;
    }

    public Object visitAndExpression(AndExpression andExpression,
        Object expCategory) throws VisitorException
    {
        // Go down both sides of the expression tree.
        andExpression.getOperand1().accept(this, expCategory);
        andExpression.getOperand2().accept(this, expCategory);
        return null;
    }

    public Object visitSumExpression(SumExpression sumExpression,
        Object expCategory) throws VisitorException
    {
        // Go down both sides of the expression tree.
        sumExpression.getOperand1().accept(this, expCategory);
        sumExpression.getOperand2().accept(this, expCategory);
        return null;
    }

    public Object visitNotExpression(NotExpression notExpression,
        Object expCategory) throws VisitorException
    {
        // Go down the expression tree.
        notExpression.getOperand().accept(this, expCategory);
        return null;
    }

    public Object visitBooleanConstantExpression(
        BooleanConstantExpression booleanConstantExpression,
        Object customParameter) throws VisitorException
    {
        // No subnodes to traverse so do nothing.
        return null;
    }

    public Object visitCloseCategoryRefExpression(
        CloseCategoryRefExpression closeCategoryRefExpression, 
        Object expCategory) throws VisitorException
    {
        // Switch on the type - check parent or child categories.
        CategoryImpl cat = (CategoryImpl)expCategory;
        // expCategory is the category owning the expression, passed down from visitCategory, so
        // the cast relies on it being a CategoryImpl.
        if(closeCategoryRefExpression.getType() ==
            CloseCategoryRefExpression.CloseCatRefType.PARENT)
        {
            CategoryImpl parent = cat.getParent();
            if(parent == null){
                throw new VisitorException(new TreeDefinitionException(
                    "Category " + cat + " expression references a parent " +
                    "category but has none"));
            }
            
            // A PARENT reference must resolve to exactly one category. With several parents the
            // dependency would be ambiguous, so it is rejected.
            if(cat.hasMultipleParents()){
                throw new VisitorException(new TreeDefinitionException(
                    "Category " + cat + " expression references a parent " +
                    "category but has multiple parent categories"));
            }
            
            // Visit the parent category
            parent.accept(this, true);
        }else{
            boolean gotChild = false;
            // Visit all the child categories
            for(CategoryImpl child : cat.getSubcategories()){
                // Children are visited with true, so any child lacking an expression fails the
                // whole traversal.
                child.accept(this, true);
                gotChild = true;
            }
            
            // This is checked after the loop. A CHILD reference on a leaf category is an error
            // because nothing could ever be evaluated.
            if(!gotChild){
                throw new VisitorException(new TreeDefinitionException(
                    "Category " + cat + " expression references child " +
                    "categories but has none"));
            }
        }
        return null;
    }

    public Object visitCategoryRefExpression(
        CategoryRefExpression categoryRefExpression,
        Object expCategory) throws VisitorException
    {
        // The target is visited with true so it is listed before the referring category. If it was
        // already visited, it is not listed again.
        categoryRefExpression.getReferencedCategory().accept(this, true);
        return null;
    }

    /**
     * Weighted atoms inside a community are not walked, which is why the atom visits below are not
     * reached from here.
     */
    public Object visitCommunity(Community community, Object customParameter) 
        throws VisitorException
    {
        // A community references no categories, so do nothing.
        return null;
    }

    public Object visitWeightedAtom(WeightedAtom weightedAtom,
        Object customParameter) throws VisitorException
    {
        // Should never get here.
        return null;
    }

    public Object visitKeywordAtom(KeywordAtom keywordAtom, 
        Object customParameter) throws VisitorException
    {
        // Should never get here.
        return null;
    }
        
    public Object visitPhraseAtom(PhraseAtom phraseAtom, Object customParameter) 
        throws VisitorException
    {
        // Should never get here.
        return null;
    }

    public Object visitPatternAtom(PatternAtom patternAtom, 
        Object customParameter) throws VisitorException
    {
        // Should never get here.
        return null;
    }
}
