package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.InputStream;

/**
 * Handles are not used directly as cache keys. TaxonomyHandleContainer wraps them and defines
 * equality.
 */
public interface TaxonomyHandle
{

    /**
     * Together with the execution mode, this id is what TaxonomyHandleContainer compares.
     */
    ContentId getId();

    ExecutionMode getExecutionMode();

    String getHandleName(ContentSession session) throws ContentException;

    TaxonomyReference getReference();


    /**
     * Writes the content of the taxonomy in a cache
     *
     * @param session session
     * @throws ContentException
     */
    void writeTaxonomySnapshot(ContentSession session) throws ContentException;

    /**
     * The stream is opened for the caller. ClassifierManagerImpl passes it straight to the
     * taxonomy builder.
     */
    @SuppressWarnings({ "IOResourceOpenedButNotSafelyClosed" })
    InputStream readTaxonomySnapshot(ContentSession session) throws ContentException;


    /**
     * Checks if the current taxonomy handle is valid (i.e. still active and not deleted)
     *
     * @param session session
     * @return true if the taxonomy is up to date
     */
    boolean checkValidity(ContentSession session);


    /**
     * Removes the content of the taxonomy in the cache
     *
     * @param session
     */
    void deleteTaxonomySnapshot(ContentSession session) throws ContentException;

}
