/*
 * Renders a taxonomy rule tree as indented text, one line per node. The static print method walks
 * the tree with a private visitor that appends to one shared StringBuilder. The visitor's Integer
 * parameter carries the nesting depth: each visit method prints its own line at that depth, then
 * passes depth plus one to its children. Category references print only their own text and are not
 * followed, so a referenced category appears only at its place in the category hierarchy.
 */
package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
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
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/**
 * Generate text output for a Rule Engine Model tree starting from a requested
 * node in the tree. Hierarchical nodes are indented further for readability.
 */
public class TreePrinter {
    /**
     * Generate a String containing readable text output for the tree
     * starting from a particular node.
     *
     * @param node - starting root node for tree - typically this is
     *      a Root node.
     * @return text output for the tree structure
     */
    public static String print(Node node){
        // The capacity of 200 is only a starting size; the builder grows as the text gets longer.
        StringBuilder sb = new StringBuilder(200);
        try {
            // Depth 0 gives the starting node a line with no indent prefix.
            node.accept(new PrintVisitor(sb), 0);
        } catch(VisitorException v) {
            // Almost can't happen.
            sb.append("\n\n").append(v);
        }
        return sb.toString();
    }

    /**
     * The visit methods return null, so the whole result is the text built up in m_sb.
     */
    private static class PrintVisitor implements TaxoTreeVisitor<Integer,Object>
    {
        private StringBuilder m_sb;

        private PrintVisitor(StringBuilder sb){
            m_sb = sb;
        }

        /**
         * Writes tabs * 5 characters of indent, putting a dot at the start of each 5-character
         * block. For example, tabs = 2 gives a dot, four spaces, a dot and four spaces, then the
         * text. The dots line up the levels down the page.
         */
        private void printlnWithSpaces(String text, int tabs){
            final int SPACES = 5;
            for(int i = 0; i < tabs * SPACES; i++){
                m_sb.append(i % SPACES == 0 ? "." : " ");
            }
            m_sb.append(text).append("\n");
        }

        public Object visitRoot(Root root, Integer customParameter)
            throws VisitorException
        {
            printlnWithSpaces("Root", customParameter);

            // Visit each taxonomy.
            for(Taxonomy taxo : root.getTaxonomies()){
                // Taxonomies are printed one level below the Root.
                taxo.accept(this, customParameter + 1);
            }
            return null;
        }

        public Object visitTaxonomy(Taxonomy taxonomy, Integer customParameter)
            throws VisitorException
        {
            printlnWithSpaces("Taxonomy: " + taxonomy, customParameter);

            // Visit each root category.
            for(Category category : taxonomy.getCategories()){
                category.accept(this, customParameter + 1);
            }
            return null;
        }

        public Object visitCategory(Category category, Integer customParameter)
            throws VisitorException
        {
            printlnWithSpaces("Category: " + category, customParameter);

            // A category may have no expression. In that case only its name and its subcategories
            // are printed.
            Expression exp = category.getExpression();
            if(exp != null){
                // The expression and the subcategories both print at depth + 1. Since the
                // expression is visited first, its lines come right under the category line,
                // before any subcategory.
                exp.accept(this, customParameter + 1);
            }

            // Visit any subcategories.
            for(Category subCategory : category.getSubcategories()){
                subCategory.accept(this, customParameter + 1);
            }

            return null;
        }

        public Object visitCommunity(Community community,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Community", customParameter);

            // Visit each Weighted Atom.
            for(WeightedAtom weightedAtom : community.getWeightedAtoms()){
                // Each weighted atom prints its weight on one line and then its atom one level
                // deeper. A community with four atoms, at depth 1, therefore gives lines at depths
                // 2 and 3.
                weightedAtom.accept(this, customParameter + 1);
            }

            return null;
        }

        public Object visitWeightedAtom(WeightedAtom weightedAtom,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Weighted Atom, weight=" +
                weightedAtom.getWeight(), customParameter);

            weightedAtom.getAtom().accept(this, customParameter + 1);

            return null;
        }

        public Object visitOrExpression(OrExpression orExpression,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Or Expression", customParameter);
            // Operand1 is printed in full before operand2, so in the output the first operand's
            // subtree sits above the second's at the same depth.
            orExpression.getOperand1().accept(this, customParameter + 1);
            orExpression.getOperand2().accept(this, customParameter + 1);
            return null;
        }

        public Object visitAndExpression(AndExpression andExpression,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("And Expression", customParameter);
            andExpression.getOperand1().accept(this, customParameter + 1);
            andExpression.getOperand2().accept(this, customParameter + 1);
            return null;
        }

        public Object visitSumExpression(SumExpression sumExpression,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Sum Expression", customParameter);
            sumExpression.getOperand1().accept(this, customParameter + 1);
            sumExpression.getOperand2().accept(this, customParameter + 1);
            return null;
        }

        public Object visitNotExpression(NotExpression notExpression,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Not Expression", customParameter);
            // A Not expression has a single operand, printed one level deeper.
            notExpression.getOperand().accept(this, customParameter + 1);
            return null;
        }

        public Object visitBooleanConstantExpression(
            BooleanConstantExpression booleanConstantExpression,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces("Constant Expression " +
                booleanConstantExpression.isTrue(), customParameter);
            return null;
        }

        public Object visitCloseCategoryRefExpression(
            CloseCategoryRefExpression closeCategoryRefExpression,
            Integer customParameter) throws VisitorException
        {
            // Only this node's toString is printed. The parent or child categories it refers to
            // are not visited from here.
            printlnWithSpaces("CloseCategoryRef Expression: " +
                closeCategoryRefExpression, customParameter);
            return null;
        }

        public Object visitCategoryRefExpression(
            CategoryRefExpression categoryRefExpression,
            Integer customParameter) throws VisitorException
        {
            // The referenced category is not visited, so a reference never repeats that category's
            // subtree. Following references that point at each other could never end.
            printlnWithSpaces("CategoryRef Expression: " +
                categoryRefExpression, customParameter);
            return null;
        }

        public Object visitKeywordAtom(KeywordAtom keywordAtom,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces(keywordAtom.toString(), customParameter);
            return null;
        }

        public Object visitPhraseAtom(PhraseAtom phraseAtom,
            Integer customParameter) throws VisitorException
        {
            printlnWithSpaces(phraseAtom.toString(), customParameter);

            // A phrase prints its own line, then each of its keywords one level below it through
            // visitKeywordAtom.
            for(KeywordAtomImpl atomKeyword : phraseAtom.getPhraseKeywords()){
                atomKeyword.accept(this, customParameter + 1);
            }
            return null;
        }

        public Object visitPatternAtom(PatternAtom patternAtom,
            Integer customParameter) throws VisitorException
        {
            // A pattern atom has no child nodes, so its toString line is all that is printed.
            printlnWithSpaces(patternAtom.toString(), customParameter);
            return null;
        }
    }
}
