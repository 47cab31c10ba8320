package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.internal.classification.MassClassifierImpl;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.Category;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

/**
 * Processor for mass-classification tasks.  Create instances of MassClassifier
 * using {@link MassClassifierFactory#create}.
 */
public  interface MassClassifier
    {
    /** The encoding of the taxonomy definition file. */
    static final String TEF_ENCODING = "utf-8";

    /**
     * equals and hashCode are redeclared to state the contract only. Object already supplies them,
     * so implementations must override both themselves to get value equality.
     */
    public interface DocId
        {
        /** Two DocInfos with the same Id should be the same document.
         */
        boolean equals(Object o);

        int hashCode();

        String toString();
        }

    public interface ClassificationListener
        {
        /**
         * Called with one document's id and its category assignments.
         */
        void receiveClassification(MassClassifier.DocId d, List<CategoryAssignment> asss);
        }

    public interface DocProvider
        {
        /**
         * Identifies the document whose extractor is returned below.
         */
        DocId getDocId();
        
        DocExtractor getDocExtractor();
        }

    //------------------------------------------------------------------------
    //  CategoryDefinition Definition
    //------------------------------------------------------------------------

    /** Encapsulates the definition of a category, namely the atoms for the category plus the
     * assignment thresholds.
     */
    public interface CategoryDefinition
        {
        /**
         * The definition's atoms, together with the two thresholds that decide candidate and
         * on-target assignment.
         */
        Collection<AT> getAtoms();
        int getCandidateThreshold();
        int getOnTargetThreshold();
        }

    /**
     * Static builders returning MassClassifierImpl implementations of the public interfaces.
     */
    public static class Factory
        {
        public static CategoryDefinition createCategoryDefinition(
                Collection<AT> inAtoms, int inCatCand, int inCatOnTarg)
            {
            return new MassClassifierImpl.CategoryDefinitionImpl(inAtoms, inCatCand, inCatOnTarg);
            }
        /**
         * Keyword atom: takes no ordering or proximity arguments.
         */
        public static AT createKeyword(
                String inKeyword, int inWeight, boolean inAutomaticStemming)
            {
            return new MassClassifierImpl.ATImpl(inKeyword, inWeight, inAutomaticStemming);
            }
        /**
         * Phrase atom: the only builder that takes ordering and proximity.
         */
        public static AT createPhrase(
                String inPhrase, int inWeight, boolean inAutomaticStemming,
                boolean inOrdered, int inProximity)
            {
            return new MassClassifierImpl.ATImpl(
                    inPhrase, inWeight, inAutomaticStemming, inOrdered, inProximity);
            }
        /**
         * Pattern atom: takes no stemming flag, only the pattern and its weight.
         */
        public static AT createPattern(String inPattern, int inWeight)
            {
            return new MassClassifierImpl.ATImpl(inPattern, inWeight);
            }
        }

    /** Atoms are Contents, Proximity sets or Patterns. The AT stands for Atom-Type. */
    public static interface AT
        {
        /**
         * One constant for each builder in Factory.
         */
        public enum Type {
            KEYWORD,
            PHRASE,
            PATTERN
            }
    
        Type getType();

        String getString();

        int getWeight();

        boolean isStemmingEnabled();

        /**
         * Set only through createPhrase.
         */
        boolean isOrdered();

        /** Only relevant for proximity expressions. */
        int getProximity();
        }

    //------------------------------------------------------------------------
    //  Core Methods
    //------------------------------------------------------------------------

    Root getRoot();

    /** Returns the definition for the category as supplied when the category was created/updated.
     * 
     * @param cat can be any category in the tree.
     * @return The (non-null) definition of the category.
     * @throws TreeDefinitionException if there's some part of the definition that refers to a category
     * that is not defined in the tree (e.g. it's been deleted).
     */
    CategoryDefinition getCategoryDefinition(Category cat)
        throws TreeDefinitionException;
        
    /** Updates the information for a given category. If this method is called when the classifier is
     * currently classifying (i.e. in the middle of classify(...) ), there's no guarantee which definition
     * of the category (old or new) will be used to classify any given document, i.e. we won't guarantee
     * getting BOTH the new and the old ones.
     *
     * @param cat A Category with no parent/child defined.
     * @throws LinguisticException if some of the words/phrases in the category can't be correctly analysed.
     * @throws TreeDefinitionException if the category's definition refers to some categories that are not
     * in the tree.
     * @throws IllegalArgumentException if cat already exists in the tree, if the name or object id is already
     * in use by sibling of this category, if the id is NULL.
     */
    void changeCategoryDefinition(Category cat, CategoryDefinition inNewDef)
        throws TreeDefinitionException, LinguisticException, IllegalArgumentException;

    /** Changes a category so that its definition is blank (but that it still exists in the tree).
     * @param cat
     */
    void clearCategoryDefinition(Category cat);

    /** Classify any number of documents. This method can be called multiple times on the
     * same Classifier object.
     * 
     * @param docIds The ids of the documents to classify.
     * @throws TreeDefinitionException If the tree contains definitions that refer to categories not
     * in the tree.
     * @throws InterruptedException If the executing thread is Interrupted.
     */
    void classify(Collection<? extends DocId> docIds)
        throws TreeDefinitionException, InterruptedException;

    /** Creates a TEF dump of the current classifier.  
    * @param destination The destination stream, the data will be UNICODE 
    *        encoded by this method.
    * @throws IOException if there's a problem writing to the destination stream.
    * @throws TreeDefinitionException if there's some problem with the current classifier.
    */
    void writeTEF(OutputStream destination) throws TreeDefinitionException, IOException;

    /** Stops. */
    void shutdown();
    }
