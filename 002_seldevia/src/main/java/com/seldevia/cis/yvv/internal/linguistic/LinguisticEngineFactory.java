package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.linguistic.porter.PorterLinguisticEngine;
import com.seldevia.cis.yvv.internal.linguistic.simple.SimpleLinguisticEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates instances of linguistic engines, one per thread.
 *
 */
public class LinguisticEngineFactory
{
    /**
     * Each thread keeps its own engine, so engines handed out by create() are not shared between
     * threads.
     */
    private final static ThreadLocal<LinguisticEngine> LINGUISTIC_ENGINE_PER_THREAD =
        ThreadLocalManager.createThreadLocal();

    /**
     * Weak references keep this list alone from holding an engine alive; entries whose engine was
     * collected are skipped at de-initialization.
     */
    private final static Collection<WeakReference<LinguisticEngine>> LINGUISTIC_ENGINES_TO_DEINITIALIZE
            = new ArrayList<WeakReference<LinguisticEngine>>();

    /**
     * Create the linguistic engine configured by the properties.
     * <p/>
     * If many calls are made from the same thread, the same instance is returned as long as it
     * has not been de-initialized.
     *
     * @param properties contains the linguistic parameters to use
     * @return the linguistic engine
     * @throws ConfigurationException if the properties are invalid or the engine cannot be created
     */
    public static LinguisticEngine create(final CISProperties properties)
            throws ConfigurationException
    {
        // validate the minimum linguistic parameters
        LinguisticProperty.validate (properties);

        // Validation runs before the class lock is taken, so invalid properties fail without
        // blocking other threads.
        return getOrCreateThreadInstance (properties);
    }

    /**
     * Returns a simple, whitespace tokenizer-based linguistic engine.
     *
     * @return the linguistic engine
     */
    public static LinguisticEngine createSimple()
    {
        // Not cached per thread and not registered for de-initialization, so deInitialize() never
        // reaches engines made here.
        return new SimpleLinguisticEngine();
    }

    /**
     * De-initialize all the linguistic engines which have been created by this factory.
     */
    public synchronized static void deInitialize()
    {
        // Synchronized on the class like getOrCreateThreadInstance, so no engine is added to the
        // list while it is iterated. Engines are only de-initialized here; each thread's next
        // create() call replaces its own.
        if (Logger.isDebugEnabled(LinguisticEngineFactory.class))
        {
            Logger.logDebug (LinguisticEngineFactory.class, "De-initializing linguistic engines");
        }
        
        for (final WeakReference<LinguisticEngine> lingEngineRef : LINGUISTIC_ENGINES_TO_DEINITIALIZE)
        {
            final LinguisticEngine engine = lingEngineRef.get();

            // the engine hasn't been garbage collected ?
            if (engine != null)
            {
                // the engine hasn't yet deInitialzed ?
                if (!engine.isDeInitialized())
                {
                    if (Logger.isDebugEnabled(LinguisticEngineFactory.class))
                    {
                        Logger.logDebug (LinguisticEngineFactory.class, "De-initializing linguistic engine="+engine);
                    }
                    
                    // yes, so here it is
                    engine.deInitialize();
                }
            }
        }

        // all done, just reset the list
        LINGUISTIC_ENGINES_TO_DEINITIALIZE.clear();
    }

    /**
     * Perform the creation of the linguistic engine. If an instance of a linguistic engine has already
     * been created in this same thread, return this instance; else create a new one.
     * <p/>
     *
     * @param properties contains the linguistic parameters to use
     * @return the linguistic engine
     * @throws ConfigurationException if the engine cannot be created
     */
    private synchronized static LinguisticEngine getOrCreateThreadInstance(final CISProperties properties)
            throws ConfigurationException
    {
        LinguisticEngine engine = LINGUISTIC_ENGINE_PER_THREAD.get();

        if (Logger.isDebugEnabled(LinguisticEngineFactory.class))
        {
            Logger.logDebug (LinguisticEngineFactory.class, "Current thread linguistic engine="
                    + engine + " (isDeInitialized=" + (engine == null ? "N/A" : Boolean.valueOf(engine.isDeInitialized()))
                    + ") for thread="+java.lang.Thread.currentThread());
        }

        // A de-initialized engine is not reusable, so a thread holding one gets a fresh engine,
        // which replaces it in the thread local and is registered again.
        if (engine == null || engine.isDeInitialized())
        {
            // If this throws ConfigurationException, the thread local and the list are left
            // unchanged.
            engine = doCreate(properties);

            LINGUISTIC_ENGINE_PER_THREAD.set (engine);

            // keep track of this newly created engine for a later de-initialization
            LINGUISTIC_ENGINES_TO_DEINITIALIZE.add (new WeakReference<LinguisticEngine>(engine));
            
            if (Logger.isDebugEnabled(LinguisticEngineFactory.class))
            {
                Logger.logDebug (LinguisticEngineFactory.class, " ---> creating thread linguistic engine: "+engine);
            }
        }
        else
        {
            if (Logger.isDebugEnabled(LinguisticEngineFactory.class))
            {
                Logger.logDebug (LinguisticEngineFactory.class, " ---> reusing thread linguistic engine: "+engine);
            }
        }
        
        return engine;
    }

    /**
     * Really create the linguistic engine.
     *
     * @param properties {@link com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty linguistic properties}
     *                   to be used by the engine
     * @return the linguistic engine
     * @throws ConfigurationException if a problem occurs while creating the engine
     */
    private static LinguisticEngine doCreate(final CISProperties properties)
            throws ConfigurationException
    {
        // create a new instance of Porter-based linguistic engine
        return new PorterLinguisticEngine (properties);
    }
}
