package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.atom.AtomFactory;
import com.seldevia.cis.yvv.taxo.category.CategoryFactory;
import com.seldevia.cis.yvv.taxo.expression.ExpressionFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Helper interface for TEF files parsing and classifier building
 * <p/>
 * Classification process usually follows these steps to make a tree model
 * - Collect a tree model, for instance from a TEF file.<br/>
 * - Add elements and elements subtrees to the tree.<br/>
 * - Complete the tree model<br/>
 * - Build classifier using tree model
 */
public interface TaxoBuilder {
    /**
     * Reads a taxonomy file which contains expressions which must be matched on a
     * yvv taxonomy.
     *
     * @param tefUrl URI of the TEF file to read and parse
     * @param parameters TEF file parsing parameters
     */
    void readTEF(URI tefUrl, final TEFParsingParameters parameters) throws ConfigurationException, IOException, TEFException;

    /**
     * Reads a taxonomy file which contains expressions which must be matched on a
     * yvv taxonomy.
     *
     * @param tefInput input stream from which parsed data are read
     * @param parameters TEF file parsing parameters
     */
    void readTEF(InputStream tefInput, final TEFParsingParameters parameters) throws ConfigurationException, IOException, TEFException;


    /**
     * Gets the root of the classification tree model being built.
     *
     * @return the current root
     */
    Root getRoot();

    /**
     * Adds a taxonomy instance to current root
     *
     * @param taxonomy taxonomy instance to add
     */
    void addTaxonomy(Taxonomy taxonomy);

    /**
     * Gets atom factory, to create new atoms with good identification fields
     *
     * @return an atom factory
     */
    AtomFactory getAtomFactory();

    /**
     * Gets expressions factory, to create new expressions with good identification fields
     * @return an expression factory
     */
    ExpressionFactory getExpressionFactory();

    /**
     * Gets category factory, to create new categories with good identification fields
     * @return a category factory
     */
    CategoryFactory getCategoryFactory();

    /**
     * Gets taxonomy factory, to create new taxonomies, with good default identification fields
     *
     * @return a taxonomy factory
     */
    TaxonomyFactory getTaxonomyFactory();

    /**
     * Completes the creation of current tree model.
     * @throws TreeDefinitionException if an error occurs during model check
     */
    void complete() throws TreeDefinitionException;

    /**
     * Creates the classifier factory using current root that was built with tree model
     * building calls
     * @return a classifier factory
     * @throws ConfigurationException if an error in configuration prevents the classifier
     * from loading correctly
     */
    ClassifierFactory createClassifierFactory() throws ConfigurationException;
}
