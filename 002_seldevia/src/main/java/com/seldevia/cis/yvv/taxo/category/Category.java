package com.seldevia.cis.yvv.taxo.category;

import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.Collection;

/**
 * Represents a node within the taxonomic tree. Technically it is just an expression node, that has
 * children in the taxonomic tree and contains thresholds. Category expression is the most important part
 * of category and is used during the classification process. The only restriction on the expression is
 * that it may not be empty - so null may not be set as expression of a Category
 */
public interface Category extends Node
{

    /**
     * The expression must never be null, since it is what classification evaluates for this
     * category.
     */
    public Category setExpression(Expression expression);

    /**
     * Adds a child node to this category in the taxonomic tree.
     */
    public Category addSubCategory(Category subCategory);

    public String getName();

    public Category getParent();

    /**
     * Thresholds are only set through CategoryFactory.createCategory; this interface has no
     * setters for them.
     */
    public int getCandidateThreshold();

    public int getOnTargetThreshold();

    public Language getLanguage();

    public Expression getExpression();

    public CategoryReference getReference();
    
    public TaxonomyReference getTaxonomyReference();
    
    public Collection<? extends Category> getSubcategories();

    public Category setDescription(String description);

    public String getDescription();
}
