/*
 * Builds and caches one classifier factory per distinct set of taxonomies. Each set is keyed by
 * TaxonomyHandleContainer, so handles with the same id and execution mode share a cache entry. A
 * request first drops handles that fail checkValidity, deleting their cached factories and
 * snapshots, then looks up or builds the factory for the handles that remain. Building reads each
 * taxonomy's stored snapshot through a TaxoBuilder, with the category assign manager as reference
 * factory and one shared pattern detector. Update and delete notifications find every cached set
 * that contains a taxonomy id, then rebuild those entries or drop them. Every path that locks the
 * cache map already holds this object's lock.
 */
package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.taxo.PatternDetector;
import com.seldevia.cis.yvv.taxo.PatternDetectorFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassifierManagerImpl implements ClassifierManager
{

    /**
     * Passed into every TEF parse, so the category references created while a taxonomy loads are
     * registered with this manager.
     */
    private final CategoryAssignManager m_assignManager;
    private final CISProperties m_properties;
    /**
     * Cache keyed by taxonomy sets. A key set must not change after insertion, since its hash
     * depends on its contents.
     */
    private final Map<Set<TaxonomyHandleContainer>, ClassifierFactory> m_classifierGeneratorFactories;
    /**
     * Created once from the properties and shared by every factory build.
     */
    private final PatternDetector m_patternDetector;


    /**
     * @param assignManager category assign caretaker
     * @param properties
     * @throws ConfigurationException if no factory was found to create
     * the PatternDetector
     * @assert category assign manager not null
     */
    public ClassifierManagerImpl(CategoryAssignManager assignManager,
                                 CISProperties properties) throws ConfigurationException
    {
        assert (assignManager != null);
        assert (properties != null);

        m_assignManager = assignManager;
        m_properties = properties;
        m_classifierGeneratorFactories = new HashMap<Set<TaxonomyHandleContainer>, ClassifierFactory>(20);
        m_patternDetector = PatternDetectorFactory.create(m_properties);
    }


    /**
     * @see ClassifierManager#initialize
     */
    public void initialize() throws ConfigurationException
    {
        Initializer.initialize(m_properties);
    }


    /**
     * @see ClassifierManager#deInitialize
     */
    public void deInitialize()
    {
        Initializer.deInitialize();
    }


    /**
     * Gets the classifier factory for the given list of taxonomies.
     * The factory is cached.
     *
     * @param taxonomySelection
     * @return the classifier factory for the given list of taxonomies
     * @throws  ConfigurationException
     * @throws IOException
     * @throws TEFException
     * @throws TreeDefinitionException
     * @throws ContentException
     */
    public ClassifierFactory getClassifierFactory(TaxonomySelection taxonomySelection,
                                                  ContentSession session)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException, ContentException
    {
        // A fresh set for each call; containers make handles with the same id and mode count once.
        Set<TaxonomyHandleContainer> taxonomyHCSelection = new HashSet<TaxonomyHandleContainer>();
        for (ContentId id : taxonomySelection.getTaxonomyHandleIds())
        {
            TaxonomyHandle taxonomyHandle = taxonomySelection.getTaxonomyHandle(id);
            if (taxonomyHandle.checkValidity(session))
            {
                taxonomyHCSelection.add(new TaxonomyHandleContainer(taxonomyHandle));
            }
            else
            {
                // Removes every cached factory whose set contains this id and deletes the
                // snapshot. The handle is left out of the key built here.
                deleteTaxonomy(taxonomyHandle, session);
            }
        }

        // Also covers an empty selection, so callers must handle a null result.
        if (taxonomyHCSelection.isEmpty())
            return null;

        // The lookup and the possibly slow build both run under both locks, so concurrent requests
        // for the same set build it only once while the others wait.
        synchronized (this)
        {
            synchronized (m_classifierGeneratorFactories)
            {
                ClassifierFactory classifierFactory = m_classifierGeneratorFactories.get(taxonomyHCSelection);
                if (classifierFactory == null)
                {
                    classifierFactory = createClassifierFactory(session, taxonomyHCSelection);
                    // The key is the set built above and is not modified afterwards.
                    m_classifierGeneratorFactories.put(taxonomyHCSelection, classifierFactory);
                }

                return classifierFactory;
            }
        }
    }


    /**
     * Gets the classifier factory for all the production taxonomies.
     *
     * @param contentFactory the connector
     * @return the classifier factory for the production taxonomies
     * @throws  ConfigurationException
     * @throws IOException
     * @throws TEFException
     * @throws TreeDefinitionException
     * @throws ContentException
     */
    public ClassifierFactory getQueueClassifierFactory(ContentFactory contentFactory, ContentSession session)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException, ContentException
    {
        // Uses the same cache as explicit selections, so a selection equal to the production set
        // gets the same factory.
        Collection<TaxonomyHandle> taxonomies = contentFactory.getAllTaxonomies(session, ExecutionMode.PRODUCTION);
        TaxonomySelection taxonomySelection = TaxonomySelection.create(taxonomies);
        return getClassifierFactory(taxonomySelection, session);
    }


    /**
     * Update the classifier factories containing the given taxonomy handle 
     *
     * @param taxonomyHandle
     * @param session session
     * @throws  ConfigurationException
     * @throws IOException
     * @throws TEFException
     * @throws ContentException
     * @throws TreeDefinitionException 
     */
    public synchronized void notifyUpdate(TaxonomyHandle taxonomyHandle,
                                          ContentSession session)
        throws ConfigurationException, IOException, TEFException, ContentException, TreeDefinitionException
    {
        ContentId id = taxonomyHandle.getId();
        // The rebuild reads snapshots through the handles stored in each cached key; the handle
        // passed in only supplies the id.
        List<Set<TaxonomyHandleContainer>> selectionsToRecreate = getActiveSelections(id);
        List<ClassifierFactory> factories = new ArrayList<ClassifierFactory>(selectionsToRecreate.size());
        for (Set<TaxonomyHandleContainer> selection : selectionsToRecreate)
        {
            // Every factory is built before the map is touched, so an exception during a build
            // leaves the cache unchanged.
            ClassifierFactory factory = createClassifierFactory(session, selection);
            factories.add(factory);
        }
        synchronized (m_classifierGeneratorFactories)
        {
            // The two lists are parallel by position. Putting under an equal key replaces the old
            // factory while keeping the existing key.
            Iterator<Set<TaxonomyHandleContainer>> selectionIterator = selectionsToRecreate.iterator();
            Iterator<ClassifierFactory> factoryIterator = factories.iterator();
            while (selectionIterator.hasNext())
            {
                Set<TaxonomyHandleContainer> selection = selectionIterator.next();
                ClassifierFactory factory = factoryIterator.next();
                m_classifierGeneratorFactories.put(selection, factory);
            }
        }
    }


    /**
     * Clean up the cached classifier factories containing the deleted taxonomy handle
     *
     * @param taxonomyHandle, deleted taxonomy
     * @param session
     * @throws ContentException 
     */
    public synchronized void deleteTaxonomy(TaxonomyHandle taxonomyHandle,
                                            ContentSession session) throws ContentException
    {
        synchronized (m_classifierGeneratorFactories)
        {
            // Drops every selection containing the id: with cached sets {A,B} and {B,C}, deleting
            // B removes both entries.
            List<Set<TaxonomyHandleContainer>> selections = getActiveSelections(taxonomyHandle.getId());
            for (Set<TaxonomyHandleContainer> selection : selections)
            {
                m_classifierGeneratorFactories.remove(selection);
            }
        }
        // Runs after the map lock is released; the snapshot is removed only after the cache no
        // longer references this taxonomy.
        taxonomyHandle.deleteTaxonomySnapshot(session);
    }


    /**
     * Removes the classifiers containing the given deleted taxonomies
     *
     * @param taxToClean
     * @param session
     * @throws ContentException
     */
    public synchronized void cleanUpTaxonomyCache(Collection<TaxonomyHandle> taxToClean,
                                                  ContentSession session) throws ContentException
    {
        for (TaxonomyHandle taxonomyHandle : taxToClean)
        {
            // Valid handles and their cached factories are left untouched.
            if (!taxonomyHandle.checkValidity(session))
            {
                deleteTaxonomy(taxonomyHandle, session);
            }
        }
    }


    /**
     * Scans every cached key; the break stops the scan of a set at its first match, so each set is
     * added at most once.
     */
    private List<Set<TaxonomyHandleContainer>> getActiveSelections(ContentId taxoId)
    {
        List<Set<TaxonomyHandleContainer>> selections = new ArrayList<Set<TaxonomyHandleContainer>>();

        // find the active classifier factories containing this taxonomy handle
        synchronized (m_classifierGeneratorFactories)
        {
            for (Set<TaxonomyHandleContainer> taxoSelection : m_classifierGeneratorFactories.keySet())
            {
                for (TaxonomyHandleContainer thc : taxoSelection)
                {
                    ContentId id = thc.getTaxonomyHandle().getId();
                    if (taxoId.equals(id))
                    {
                        selections.add(taxoSelection);
                        break;
                    }
                }
            }
        }

        return selections;
    }


    private ClassifierFactory createClassifierFactory(ContentSession session,
                                                      Set<TaxonomyHandleContainer> taxonomyHCSelection)
        throws ConfigurationException, IOException, TEFException, ContentException, TreeDefinitionException
    {
        // A new builder for each build, so factories share no parsed state apart from the pattern
        // detector and the assign manager.
        TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(m_properties);

        long startTime = System.currentTimeMillis();
        for (TaxonomyHandleContainer taxonomyHandleContainer : taxonomyHCSelection)
        {
            InputStream inputStream = taxonomyHandleContainer.getTaxonomyHandle().readTaxonomySnapshot(session);
            try
            {
                TaxonomyReference reference = taxonomyHandleContainer.getTaxonomyHandle().getReference();
                TEFParsingParameters tefParsingParameters = new TEFParsingParameters(reference, m_assignManager)
                    .setPatternDetector(m_patternDetector);
                // Each taxonomy is parsed with its own reference, so categories stay attached to
                // the taxonomy they came from.
                taxoBuilder.readTEF(inputStream, tefParsingParameters);
            }
            finally
            {
                // Closed even when parsing throws, so a failed build leaves no open snapshot
                // stream.
                inputStream.close();
            }
        }
        // Called once, after every taxonomy in the set has been read and before the factory is
        // created.
        taxoBuilder.complete();

        if (Logger.isInfoEnabled(this))
        {
            long time = System.currentTimeMillis() - startTime;
            // For example, three taxonomies read in 120 ms log "3 taxonomy(ies) loaded in 120 ms".
            Logger.logInfo(this, taxonomyHCSelection.size() + " taxonomy(ies) loaded in " + time + " ms");
        }

        return taxoBuilder.createClassifierFactory();
    }

}
