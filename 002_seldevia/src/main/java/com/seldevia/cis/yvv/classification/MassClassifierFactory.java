package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.classification.MassClassifierImpl;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * MassClassifier Factory. Use <code>create</code> methods to create classifier objects.
 */
public class MassClassifierFactory
    {
    /**
     * Thrown when the documents' language differs from the taxonomy's language.
     */
    public static class TaxonomyLanguageException extends Exception
        {
        public TaxonomyLanguageException(String message)
            {
            super(message);
            }
        }

    /** Create a MassClassifier from a taxonomy, and a list of documents to classify.
     *
     * <br/>
     * The following TEF elements are NOT supported:
     * <ol>
     *   <li> NDR
     *   <li> Classifier-level Options
     *   <li> Category Left/Right Indexes
     * </ol>
     * @param inTEFFile A File pointing to a UTF8 encoded TEF file.
     * @param referenceFactory to get the TaxonomyReferences of the exported categories.
     * @param docs The documents to classify.
     * @param allAtoms The atoms in the tree. If the taxonomy contains patterns, they must be among the
     * atoms supplied in allAtoms
     * @param docsLanguage The language of the documents to process. It must be the same as the
     * language of the taxonomy used, otherwise an exception is thrown.
     * @param threadPoolSize How many threads should be used.
     * @param classifListener A ClassificationListener to receive (and process) the classification
     * results as they become available.
     * @param inConfig Some options.
     * @throws LinguisticException if there's some problem processing the classification atoms.
     * @throws ConfigurationException if there's something wrong with the config object.
     * @throws TEFException if the file can't be parsed.
     * @throws IOException If some files can't be read or created.
     * @throws TaxonomyLanguageException if docsLanguage is not equal to the taxonomy's language.
     */
    public static MassClassifier create(
            File inTEFFile, CategoryReferenceFactory referenceFactory, Collection<? extends MassClassifier.DocProvider> docs,
            Language docsLanguage, Collection<? extends MassClassifier.AT> allAtoms, int threadPoolSize,
            boolean useTmpFiles, MassClassifier.ClassificationListener classifListener, CISProperties inConfig)
                throws ConfigurationException, IOException, TEFException, TreeDefinitionException, InterruptedException, LinguisticException, TaxonomyLanguageException
        {
        // Every argument, including useTmpFiles, goes unchanged to the MassClassifierImpl
        // constructor. TEF parsing, the language check and the use of threadPoolSize happen there,
        // along with the declared TreeDefinitionException and InterruptedException.
        return new MassClassifierImpl(
                inTEFFile, referenceFactory, docs, docsLanguage, allAtoms, threadPoolSize,
                useTmpFiles, classifListener, inConfig);
        }
    }
