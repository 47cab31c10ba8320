/*
 * Declares the lifecycle and cache operations for classifier factories built from taxonomies. A
 * factory is requested either for a selection of taxonomies or for all production taxonomies.
 * Taxonomy updates and deletions are reported here so that cached factories can be rebuilt or
 * dropped.
 */
package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.IOException;
import java.util.Collection;

/**
 * Provider of {@link com.seldevia.cis.yvv.classification.ClassifierFactory} instances.
 * Caches classifier factories and provides them to the caller.
 * <br/>
 *
 */
public interface ClassifierManager
{

    /**
     * Paired with deInitialize; ClassifierManagerImpl forwards both calls to the classification
     * Initializer.
     */
    void initialize() throws ConfigurationException;


    void deInitialize();


    /**
     * In ClassifierManagerImpl, this returns null when none of the selected taxonomies is still
     * valid.
     */
    ClassifierFactory getClassifierFactory(TaxonomySelection taxonomySelection, ContentSession session)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException, ContentException;


    ClassifierFactory getQueueClassifierFactory(ContentFactory contentFactory, ContentSession session)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException, ContentException;


    void notifyUpdate(TaxonomyHandle taxonomyHandle, ContentSession session) throws ConfigurationException, IOException,
                                                                    TEFException, TreeDefinitionException, ContentException;


    void deleteTaxonomy(TaxonomyHandle taxonomyHandle, ContentSession session) throws ContentException;


    /**
     * Only taxonomies that fail their validity check are deleted.
     */
    void cleanUpTaxonomyCache(Collection<TaxonomyHandle> taxonomies, ContentSession session)
        throws ContentException;

}
