/*
 * CommandProcessorImpl carries out each incoming command by turning string ids into ContentIds
 * through the content factory and handing the work to the scheduler, the sequencer, the status
 * keeper or the classifier manager. Most command methods catch content exceptions and log them,
 * then return nothing or a response built from the command id alone, so callers get no exception.
 * Document classification is synchronous. It reuses or builds a cached docset configuration,
 * queues a priority analysis task on the sequencer, blocks on a waiter until that task ends, and
 * then copies the results out of an in-memory handler. Version negotiation needs
 * setNegotiatedVersionListener to have been called first.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.ClassifyDocumentCommand;
import com.seldevia.cis.service.internal.communication.NegotiatedVersionListener;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.analysis.AnalysisListeningPlan;
import com.seldevia.cis.service.internal.content.analysis.AnalysisTaskProcessor;
import com.seldevia.cis.service.internal.content.analysis.MemoryResultHandler;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.content.config.ProcessingMaterialProvider;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.Scheduler;
import com.seldevia.cis.service.internal.sequencing.AnalysisTask;
import com.seldevia.cis.service.internal.sequencing.AnalysisTaskWaiter;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.internal.sequencing.TaxonomySynchronizationTask;
import com.seldevia.cis.service.internal.server.CISVersion;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.shared.cache.TimeoutCache;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * CommandProcessor implementation
 */
public class CommandProcessorImpl implements CommandProcessor {

    /**
     * Timeout handed to m_docClassifConfCache; a configuration is rebuilt by
     * createDocsetConfiguration only when the cache no longer returns it for the id.
     */
    private static final long DOCUMENT_CLASSIFICATION_CONFIGURATION_CACHE_TIMEOUT = 300000L; // five minutes

    /**
     * Key and marker used when a classify command has no docset id; createDocsetConfiguration then
     * uses the queue classifier factory instead of looking up a docset.
     */
    private static final String NO_DOCSET_ID = "NoDocsetId";

    private final ContentFactory m_contentFactory;
    private final Scheduler m_scheduler;
    private final Sequencer m_sequencer;
    private final CISServer m_server;

    /**
     * Configurations used only by classifyDocument, keyed by the command's docset id or
     * NO_DOCSET_ID, and filled lazily by getOrCreateDocsetConfiguration.
     */
    private final TimeoutCache<String, DocsetConfiguration> m_docClassifConfCache;

    /**
     * Stays null until setNegotiatedVersionListener runs, and negotiateVersion dereferences it, so
     * that setter has to be called before any negotiation.
     */
    private CommandVersionNegotiator m_commandVersionNegotiator;

    public CommandProcessorImpl(ContentFactory contentFactory, Scheduler scheduler,
                                Sequencer sequencer, CISServer server) {
        m_contentFactory = contentFactory;
        m_scheduler = scheduler;
        m_sequencer = sequencer;
        m_server = server;

        m_docClassifConfCache = new TimeoutCache<String, DocsetConfiguration>(
                DOCUMENT_CLASSIFICATION_CONFIGURATION_CACHE_TIMEOUT);

        m_commandVersionNegotiator = null;
    }

    /**
     * Replaces any earlier negotiator; it shares the instance lock with negotiateVersion, so the
     * new field value is seen by later negotiations.
     */
    public synchronized void setNegotiatedVersionListener(NegotiatedVersionListener negotiatedVersionListener) {
        m_commandVersionNegotiator = new CommandVersionNegotiator(negotiatedVersionListener);
    }

    /**
     * The negotiator both reports the agreed version to the listener given at setup and builds the
     * response.
     */
    public synchronized VersionNegotiationResponse negotiateVersion(NegotiateVersionCommand command) {
        return m_commandVersionNegotiator.negotiateVersion(command);
    }

    /**
     * Only queues a priority TaxonomySynchronizationTask; the synchronization runs later on the
     * sequencer, so returning does not mean it has finished.
     */
    public void synchronizeTaxonomy(SynchronizeTaxonomyCommand command) {
        try {
            Logger.logActivity(Logger.ActivityLevel.NORMAL, "Start synchronizing taxonomy (id= " + command.getTaxonomyId() + ")");
            ContentId id = m_contentFactory.createContentId(command.getTaxonomyId());
            ExecutionMode mode = ExecutionMode.convertExecutionMode(command.getExecutionMode());
            TaxonomySynchronizationTask task = new TaxonomySynchronizationTask(m_contentFactory, id, mode);
            m_sequencer.addPriorityTask(task);
        } catch (ContentException e) {
            Logger.logError(this, "Error when synchronizing taxonomy (id="
                    + command.getTaxonomyId() + ", execution mode=" + command.getExecutionMode() + ")", e);
        } catch (InterruptedException e) {
            // If adding the task is interrupted, the task is not queued and the failure is only
            // logged; the caller is not told.
            Logger.logError(this, "Interruption while adding synchronization task in sequencer", e);
        }
    }

    public void deleteTaxonomy(DeleteTaxonomyCommand command) {
    	// Starting from NullContentSession.SESS gives the finally block a session to release even
    	// when createSession throws.
    	ContentSession session = NullContentSession.SESS;
    	try {
    		session = m_contentFactory.createSession();
    		ContentId taxonomyId = m_contentFactory.createContentId(command.getTaxonomyId());
	    	// Each ExecutionMode has its own taxonomy handle, so the delete runs once per mode; a
	    	// ContentException in one mode ends the loop and skips the modes after it.
	    	for (ExecutionMode executionMode: ExecutionMode.values()) {
	    		TaxonomyHandle taxonomyHandle = m_contentFactory.createTaxonomyHandle(taxonomyId, executionMode);
	    		m_contentFactory.getClassifierManager().deleteTaxonomy(taxonomyHandle, session);
	    	}
	    } catch (ContentException e) {
	        Logger.logError(this, "Error when deleting taxonomy (id="+command.getTaxonomyId()+")", e);
	    } finally {
	    	session.release();
	    }
    }

    /**
     * The scheduler decides whether to add the docset or resynchronize one it already knows; the
     * force-run flag is passed through unchanged.
     */
    public void synchronizeDocSet(SynchronizeDocSetCommand command) {
        // handle the command, the current command.getDocSetId() is the docset object identity
        try {
            ContentId docsetId = m_contentFactory.createContentId(command.getDocSetId());
            m_scheduler.addOrSynchronizeDocset(docsetId, command.isForceRun());
        } catch (ContentException e) {
            Logger.logError(this, "Error when synchronizing docset (id=" + command.getDocSetId() + ")", e);
        }
    }

    public StopSchedulingDocSetResponse stopSchedulingDocSet(StopSchedulingDocSetCommand command) {
        boolean docsetTerminated = false;
        try {
            ContentId docsetId = m_contentFactory.createContentId(command.getDocSetId());
            // docsetTerminated keeps false when the id conversion or the scheduler call throws a
            // ContentException.
            docsetTerminated = m_scheduler.stopSchedulingDocset(docsetId, command.getTerminationTimeout());
        } catch (ContentException e) {
            Logger.logError(this, "Error when stopping docset (id=" + command.getDocSetId() + ")", e);
        }
        // A response is always returned, so a failed stop reads the same as a docset that did not
        // terminate.
        return new StopSchedulingDocSetResponse(command.getCommandId(), docsetTerminated);
    }

    public GetDocsetInfoResponse getDocsetInfo(GetDocsetInfoCommand command) {
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();

            String id = command.getDocsetId();
            ContentId contentId = m_contentFactory.createContentId(id);

            // try to get a synchronized docset exec with the same id (most recent info)
            DocSetExecution docset = m_scheduler.getSynchronizedDocset(contentId);

            // A synchronized docset is used as is; one built from the id must have refreshContent
            // called before its configuration and name are read.
            if (docset == null) {
                // get info directly from the docbase (in case the docset is not "synchronized")
                docset = m_contentFactory.createDocSetExecutionById(contentId, session);
                docset.refreshContent(session);
            }

            DocsetConfiguration configuration = docset.getDocsetConfiguration(session);

            String name = docset.getName();
            // Reports whether the docset's assigner plan has classic assignments enabled, next to
            // the docset name.
            boolean assigns = configuration.getAssignerPlan().isClassicAssignmentsEnabled();

            return new GetDocsetInfoResponse(command.getCommandId(), name, assigns);
        } catch (ContentException e) {
            Logger.logError(this, "Error while getting docset info", e);
        } finally {
            session.release();
        }

        // command failed
        return new GetDocsetInfoResponse(command.getCommandId());
    }

    public DocumentClassificationResult classifyDocument(ClassifyDocumentCommandImpl command) {
        try {
            // find the docset to get a valid EDM docset id (in case no docset id is provided in the command)
            String commandDocsetId = command.getDocSetId();

            // A missing docset id maps to NO_DOCSET_ID, so every classify request without a docset
            // shares one cached configuration built from the queue taxonomies.
            if (commandDocsetId == null) {
                commandDocsetId = NO_DOCSET_ID;
            }

            // we cache the docset configuration
            DocsetConfiguration docsetConfiguration = getOrCreateDocsetConfiguration(commandDocsetId);

            // dispatch the "classification request" for sequential processing
            // (which will return the classification results from the result handler)
            MemoryResultHandler handler = new MemoryResultHandler(m_contentFactory);

            // The processor writes its extracted properties and category assignments into handler,
            // which is read after the task completes.
            AnalysisTaskProcessor processor = new AnalysisTaskProcessor(m_contentFactory, handler);

            ContentId docId = m_contentFactory.createContentId(command.getDocId());
            DocHandle docHandle = m_contentFactory.createDocHandle(docId, docsetConfiguration);

            AnalysisTaskWaiter listener = new AnalysisTaskWaiter();

            // The task is built from the document handle, the processor and the waiter; it is
            // given no other collaborators.
            AnalysisTask task = new AnalysisTask(docHandle, null, processor, listener, null);

            m_sequencer.addPriorityTask(task);

            // Blocks the calling thread until the waiter is told that the task ended; reading
            // handler before this point would see incomplete results.
            listener.waitForCompletion();

            // When processing failed, the result carries only the command id and the exception
            // stored in the waiter.
            if (!listener.isProcessed()) {
                // case: doc processing exception
                DocumentClassificationResult response = new DocumentClassificationResult(command.getCommandId());
                response.setProcessingException(listener.getException());
                return response;
            } else {
                // case: ok (no doc processing exception)
                DocumentClassificationResult classificationResponse =
                        new DocumentClassificationResult(command.getCommandId());
                classificationResponse.setProperties(handler.getExtractedProperties());

                // A null assignment list means classification was skipped for this document; an
                // empty list is still logged as classified, with 0 categories.
                if (handler.getCategoryAssignments() != null) {
                    List<CategoryAssignment> categoryAssignments = handler.getCategoryAssignments();
                    if (Logger.isInfoEnabled(this)) {
                        Logger.logInfo(this, "The document " + docHandle.getName() + " is classified ("
                                + categoryAssignments.size() + " categories assigned)");
                    }

                    // Each assignment becomes a CategoryAssignmentResult: name, id and target
                    // attribute come from the category assign manager, and the strength is mapped
                    // by convertAssignmentStrength.
                    for (CategoryAssignment categoryAssignment : categoryAssignments) {
                        String categoryName = m_contentFactory.getCategoryAssignManager().getAssignedCategoryName(categoryAssignment);
                        String categoryId = m_contentFactory.getCategoryAssignManager().getAssignedCategoryId(categoryAssignment);
                        String targetAttribute = m_contentFactory.getCategoryAssignManager().getAssignmentTargetAttribute(categoryAssignment);
                        CategoryAssignmentResult categoryAssignmentResult = new CategoryAssignmentResult(categoryName,
                                categoryId,
                                categoryAssignment.getConfidence(),
                                convertAssignmentStrength(categoryAssignment.getAssignmentStrength()),
                                targetAttribute);
                        classificationResponse.addCategoryAssignment(categoryAssignmentResult);
                    }
                } else if (Logger.isInfoEnabled(this)) {
                    Logger.logInfo(this, "The document " + docHandle.getName() + " classification is skipped");
                }

                return classificationResponse;
            }
        } catch (Exception e) {
            // case: general exception (during execution of the command)
            Logger.logError(this, "Error when classifying document (doc id=" + command.getDocId()
                    + ", docset id=" + command.getDocSetId() + ")", e);
            // Any exception from this method, including failures while building the docset
            // configuration, becomes the result's processing exception instead of propagating.
            DocumentClassificationResult response = new DocumentClassificationResult(command.getCommandId());
            response.setProcessingException(e);
            return response;
        }
    }

    public ServerVersionStringResponse getServerVersionString(GetServerVersionStringCommand command) {
        return getVersionStringHelper(command);
    }

    /**
     * Builds a string such as "[version: <build number> date: <build date>]" from CISVersion and
     * wraps it with the command id.
     */
    static ServerVersionStringResponse getVersionStringHelper(GetServerVersionStringCommand command) {
        String version = "[version: " + CISVersion.getBuildNumber() + " date: " + CISVersion.getBuildDate() + "]";
        return new ServerVersionStringResponse(command.getCommandId(), version);
    }

    /**
     * Delegates to the server's stop with nothing logged or caught here.
     */
    public void stopServer(StopServerCommand command) {
        m_server.stop();
    }

    public void clearAssignmentsDocset(ClearAssignmentsDocsetCommand command) {
        ContentSession session = NullContentSession.SESS;
        try {
            String docsetId = command.getDocSetId();
            ExecutionMode mode = ExecutionMode.convertExecutionMode(command.getExecutionMode());
            StatusKeeper keeper = m_contentFactory.getStatusKeeper();
            // Marks the docset stale for the converted mode first and gets back the document ids
            // affected, which only the production branch below uses.
            Set<String> ids = keeper.setStaleDocset(docsetId, mode);
            // Only in PRODUCTION mode are annotations also removed from documents; in other modes
            // marking the docset stale is all this command does.
            if (mode == ExecutionMode.PRODUCTION) {
                session = m_contentFactory.createSession();

                ContentId contentId = m_contentFactory.createContentId(docsetId);
                // try to get a synchronized docset exec with the same id (most recent info)
                DocSetExecution docset = m_scheduler.getSynchronizedDocset(contentId);

                if (docset == null) {
                    // get info directly from the docbase (in case the docset is not "synchronized")
                    docset = m_contentFactory.createDocSetExecutionById(contentId, session);
                    docset.refreshContent(session);
                }
                DocsetConfiguration configuration = docset.getDocsetConfiguration(session);
                AnnotationConsumer consumer = m_contentFactory.getAnnotationConsumer();
                AnalysisListeningPlan plan = configuration.getAnalysisListeningPlan();
                for (String id: ids) {
                    ContentId docId = m_contentFactory.createContentId(id);
                    DocHandle doc = m_contentFactory.createDocHandle(docId, configuration);
                    // Each document is refreshed in the session before its annotations are removed
                    // for the listeners of the docset's analysis listening plan.
                    doc.refresh(session, m_contentFactory);
                    consumer.removeAnnotations(doc, plan.getAnnotationListeners());
                }
            }
        } catch (ContentException e) {
            Logger.logError(this, "Error clearing assignments on docset", e);
        } finally {
        	session.release();
        }

    }

    public void clearAssignmentsTaxonomy(ClearAssignmentsTaxonomyCommand command) {
        try {
            // Only marks the taxonomy category stale, recursively when the command says so;
            // nothing is removed here.
            m_contentFactory.getStatusKeeper().setStaleTaxocat(command.getTaxonomyId(), command.getIsRecursive(), ExecutionMode
                    .convertExecutionMode(command.getExecutionMode()));
        } catch (ContentException e) {
            Logger.logError(this, "Error clearing assignments on taxonomy", e);
        }

    }

    public void clearAssignmentsDocument(ClearAssignmentsDocumentCommand command) {
        try {
            // Only marks the document stale in the status keeper for the converted execution mode.
            m_contentFactory.getStatusKeeper().setStaleDocument(command.getDocId(), ExecutionMode.convertExecutionMode(command
                    .getExecutionMode()));
        } catch (ContentException e) {
            Logger.logError(this, "Error clearing assignments on document", e);
        }
    }

    public void updateSystemUser(UpdateSystemUserCommand command) {
        try {
            // All three failure types are logged with the same message naming the docbase, and the
            // caller gets no indication of failure.
            m_contentFactory.setUserCredentials(command.getLogin(), command.getPassword(), command.getDocBaseName());
        } catch (IOException e) {
            Logger.logError(this, "Error when updating user credentials for docbase=" + command.getDocBaseName(), e);
        } catch (ConfigurationException e) {
            Logger.logError(this, "Error when updating user credentials for docbase=" + command.getDocBaseName(), e);
        } catch (ContentException e) {
            Logger.logError(this, "Error when updating user credentials for docbase=" + command.getDocBaseName(), e);
        }

    }

    /**
     * Maps each CategoryAssignment strength to the ClassifyDocumentCommand value of the same name.
     */
    private static ClassifyDocumentCommand.AssignmentStrength convertAssignmentStrength(CategoryAssignment.AssignStrength assignStrength) {
        // converts CategoryAssignment.AssignStrength to ClassifyDocumentCommand.AssignmentStrength
        switch (assignStrength) {
            case NOT_ASSIGNED:
                return ClassifyDocumentCommand.AssignmentStrength.NOT_ASSIGNED;

            case CANDIDATE_ASSIGN:
                return ClassifyDocumentCommand.AssignmentStrength.CANDIDATE_ASSIGN;

            case ON_TARGET_ASSIGN:
                return ClassifyDocumentCommand.AssignmentStrength.ON_TARGET_ASSIGN;

            default:
                // Any other value fails when assertions are on; with them off it is reported as
                // NOT_ASSIGNED.
                assert false : "Unsupported assignment strength (" + assignStrength + ")";
                return ClassifyDocumentCommand.AssignmentStrength.NOT_ASSIGNED;
        }
    }

    private DocsetConfiguration getOrCreateDocsetConfiguration(String commandDocsetId) throws IOException,
            TEFException, TreeDefinitionException, ContentException, ConfigurationException {
        // get docset configuration from cache
        DocsetConfiguration docsetConfiguration = m_docClassifConfCache.get(commandDocsetId);

        // A cache miss builds the configuration through createDocsetConfiguration and stores it,
        // so later commands for the same id reuse it until it times out.
        if (docsetConfiguration == null) {
            // case: docset config not in cache -> create docset config and add it to cache

            docsetConfiguration = createDocsetConfiguration(commandDocsetId);
            m_docClassifConfCache.put(commandDocsetId, docsetConfiguration);
        }

        return docsetConfiguration;
    }

    private DocsetConfiguration createDocsetConfiguration(String commandDocsetId) throws ContentException, IOException,
            TreeDefinitionException, TEFException, ConfigurationException {
        // getOrCreateDocsetConfiguration only passes non-null ids, because classifyDocument has
        // already replaced null with NO_DOCSET_ID.
        assert commandDocsetId != null;

        ClassifierFactory classifierFactory;
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
        // Without a docset, classification uses the queue classifier factory; a null factory means
        // no usable taxonomies, which is reported as a ContentException.
        if (commandDocsetId.equals(NO_DOCSET_ID)) {

            classifierFactory = m_contentFactory.getClassifierManager().getQueueClassifierFactory(m_contentFactory, session);
            if (classifierFactory == null) {
                throw new ContentException("No (valid) taxonomies for Queue Docset");
            }
        } else {
            ContentId docsetId = m_contentFactory.createContentId(commandDocsetId);

            DocSetExecution docSetExecution = m_contentFactory.createDocSetExecutionById(docsetId, session);
            docSetExecution.refreshContent(session);
            // Only a docset execution that is also a ProcessingMaterialProvider can supply a
            // taxonomy selection; any other type ends the build with a ContentException.
            if (!(docSetExecution instanceof ProcessingMaterialProvider)) {
                throw new ContentException("Cannot get taxonomies for docset: " + docsetId);
            }

            ProcessingMaterialProvider provider = (ProcessingMaterialProvider) docSetExecution;
            TaxonomySelection selection = provider.getTaxonomySelection(session);
            classifierFactory = m_contentFactory.getClassifierManager().getClassifierFactory(selection, session);
        }

        ClassificationPlan plan = new ClassificationPlan(classifierFactory);
        // The analysis plan holds only the classification plan, and the other configuration parts
        // are null, so this configuration drives classification with interactive attribute
        // processing.
        AnalysisPlan analysisPlan = new AnalysisPlan(plan, null, null);
        AttributeProcessingConfiguration attributeProcessingConfiguration =
            m_contentFactory.getAttributeProcessingConfigurationFactory().getInteractiveProcessingConfig(session);
        return new DocsetConfiguration(analysisPlan, null, attributeProcessingConfiguration, null);
        } finally {
        	// The session opened above is released even when building the configuration throws.
        	session.release();
        }
    }
}
