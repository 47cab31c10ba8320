package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.log.Logger;

/**
 * A task that updates taxonomy snapshots
 */
public class TaxonomySynchronizationTask implements Task {

    /** Factory that handles taxonomy snapshot update. */
    private final ContentFactory m_contentFactory;

    /** A taxonomy Id. */
    private final ContentId m_taxonomyId;

    /** Execution mode of the taxonomy snapshot. */
    private final ExecutionMode m_executionMode;
    
    /**
     * Constructs an TaxonomySynchronizationTask with the given parameters.
     * 
     * @param contentFactory factory used to create handler for classifiers
     * @param taxonomyId A taxonomy id
     * @param executionMode Execution mode of the taxonomy snapshot.
     */
    public TaxonomySynchronizationTask(ContentFactory contentFactory, ContentId taxonomyId, ExecutionMode executionMode) {
        m_contentFactory = contentFactory;
        m_taxonomyId = taxonomyId;
        m_executionMode = executionMode;
    }
    
    /**
     * @see Task#getContentId()
     */
    public ContentId getContentId() {
        return m_taxonomyId;
    }

    
    /**
     * {@inheritDoc}
     * 
     */
    public void execute(ExecutionEnvironment executionEnv) {

        // Starts as a null session so the finally block can release it even if createSession
        // throws.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            
            // Handle associated to this taxonomy snapshot must be created and 
            // passed to the classifier manager.
            TaxonomyHandle taxonomyHandle = m_contentFactory.createTaxonomyHandle(m_taxonomyId, m_executionMode); 
            taxonomyHandle.writeTaxonomySnapshot(session);
            m_contentFactory.getClassifierManager().notifyUpdate(taxonomyHandle, session);
            
            Logger.logActivity(Logger.ActivityLevel.NORMAL, "Taxonomy with ID "+m_taxonomyId+" synchronized.");
            
        } catch (Exception e) {
            Logger.logError(this, "Error in taxonomy synchronization", e);
        } finally {
            session.release();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void cancel() {
        // Cancelling only logs; no snapshot work has started.
        Logger.logInfo(this, "Taxonomy with ID "+m_taxonomyId+" synchronization canceled.");
    }
}
