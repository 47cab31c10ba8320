package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * DFC implementation of {@link QueueItem}.
 */
class DfcQueueItem implements QueueItem {
  /** QueueDocset name */
   private static final String QUEUE_DOCSET_NAME = "QueueDocset";
  
  /**
   * Only r_object_id is requested when the queue is listed, so it is the only key in the attribute
   * map.
   */
  private static final String ATTR_OBJECT_ID = "r_object_id";
  private static final String ATTR_TASK_STATE = "task_state";
  private static final String ATTR_DATE_SENT = "date_sent";

  /**
   * "inprogress" is a custom task_state that this class writes. "failed" items are never made
   * available again.
   */
  private static final String TASK_STATE_INPROGRESS = "inprogress";
  private static final String TASK_STATE_FAILED = "failed";


  /**
   * The amount of time (4 hours, in milliseconds ) that has to have passed since an item has
   * last been marked for processing, before it can be reprocessed
   *
   * Needs to be stored as milliseconds since that's all the precision that getTime() returns...
   */
  private static final long DELAY_TO_REPROCESS_QUEUE_ITEM = 4 * 60 * 60 * 1000;


  /** The QueueItem's content id */
  private final DfcContentId m_queueContentId;

  /** Configuration for handling documents in this queue */
  private final DocsetConfiguration m_docsetConfiguration;


  /** Indicates whether it's been read from the repository yet */
  private boolean m_read = false;

  /** DFC doc handle of the item to be processed */
  private DfcDocHandle m_docHandle;

  /** The DFC queue item */
  private IDfQueueItem m_queueItem;

  /** whether it's currently available to be processed */
  private boolean m_availableForProcessing;


  /**
   * Constructor.
   *
   * @param queueContentId
   *          This queue item's id
   * @param docsetConfiguration
   *          The configuration for processing items in this queue
   */
  DfcQueueItem(DfcContentId queueContentId, DocsetConfiguration docsetConfiguration) {
    // Checked only when assertions are enabled.
    assert queueContentId != null;
    assert docsetConfiguration != null;

    m_queueContentId = queueContentId;
    m_docsetConfiguration = docsetConfiguration;
  }


  /**
   * Reads in the data for this queue item
   *
   * @param session
   *          The session to read with
   * @throws ContentException ContentException
   */
  private synchronized void readQueueItem(ContentSession session) throws ContentException {
    // The item is read at most once per instance. m_read is set only after a successful read, so a
    // failed read is retried on the next call.
    if (m_read) {
      return;
    }

    try {
      /**
       * m_queueContentId holds the id of the dmi_queue_item, the id of the object to be processed
       * is stored in <code>item_id</code>.
       *
       * Note that we rely on a custom task_state called "inprogress" to denote queue items that
       * are being processed.
       */

      String strQuery = "dmi_queue_item where r_object_id = '" + m_queueContentId.getIDfId().getId()
          + "' and delete_flag=0 ";
      // The qualification also requires delete_flag=0.
      m_queueItem = (IDfQueueItem)DfcContentSession.extractIDfSession(session).getObjectByQualification(strQuery);
      DfcContentId docId = new DfcContentId(m_queueItem.getItemId());
      // Every queued document is handled under the fixed docset name QueueDocset with the queue's
      // shared configuration.
      m_docHandle = new DfcDocHandle(docId,
          QUEUE_DOCSET_NAME, m_docsetConfiguration, null);

      final String currentState = m_queueItem.getTaskState();

      if (TASK_STATE_INPROGRESS.equals(currentState)) {
        /**
         * "inprogress" is set in markInProgress(). An item that has not been marked completed or
         * failed stays in the queue and becomes available for processing again a given amount of
         * time after it has last been marked for processing
         */

        final Date dateSent = m_queueItem.getDateSent().getDate();
        if (dateSent == null) {
          throw new ContentException("Unexpected null date_sent in dmi_queue_item: r_object_id="
              + m_queueItem.getObjectId() + " item_id=" + m_queueContentId);
        }

        // Measured from date_sent, which markInProgress sets to the current time.
        final long delaySinceStart = (new Date()).getTime() - dateSent.getTime();

        // Strictly greater: an elapsed 14,400,000 ms is not yet available, 14,400,001 is. The
        // value is computed once and not updated by later mark calls on this instance.
        m_availableForProcessing = (delaySinceStart > DELAY_TO_REPROCESS_QUEUE_ITEM);
      }
      else {
        // items marked as failed are not processed again
        m_availableForProcessing = !TASK_STATE_FAILED.equals(currentState);
      }

      m_read = true;
    }
    catch (DfException dfe) {
      throw new ContentException(dfe);
    }
  }


  /**
   * @see com.seldevia.cis.service.internal.content.QueueItem#getDocHandle(com.seldevia.cis.service.internal.content.ContentSession)
   */
  @Override
  public DocHandle getDocHandle(ContentSession session) throws ContentException {
    readQueueItem(session);

    return m_docHandle;
  }


  /**
   * @see com.seldevia.cis.service.internal.content.QueueItem#isAvailableForProcessing(com.seldevia.cis.service.internal.content.ContentSession)
   */
  @Override
  public boolean isAvailableForProcessing(ContentSession session) throws ContentException {
    readQueueItem(session);
    return m_availableForProcessing;
  }


  /**
   * @see com.seldevia.cis.service.internal.content.QueueItem#markInProgress(com.seldevia.cis.service.internal.content.ContentSession)
   */
  @Override
  public void markInProgress(ContentSession session) throws ContentException {
    if (Logger.isDebugEnabled(this)) {
      final String message = "Entering markInProgress()";

      Logger.logDebug(DfcQueueItem.this, message);
    }

    readQueueItem(session);

    try {
      m_queueItem.setString(ATTR_TASK_STATE, TASK_STATE_INPROGRESS);
      // date_sent starts the reprocessing delay that readQueueItem checks.
      m_queueItem.setTime(ATTR_DATE_SENT, new DfTime());

      m_queueItem.save();
    }
    catch (DfException dfe) {
      throw new ContentException(dfe);
    }
  }


  /**
   * @see com.seldevia.cis.service.internal.content.QueueItem#markCompleted(com.seldevia.cis.service.internal.content.ContentSession)
   */
  @Override
  public void markCompleted(ContentSession session) throws ContentException {
    if (Logger.isDebugEnabled(this)) {
      final String message = "Entering markCompleted()";
      Logger.logDebug(DfcQueueItem.this, message);
    }

    readQueueItem(session);
    try {
      // The queue item is removed from the repository; this instance still holds the destroyed
      // object.
      m_queueItem.destroy();
    }
    catch (DfException dfe) {
      throw new ContentException(dfe);
    }

  }


  /**
   * @see com.seldevia.cis.service.internal.content.QueueItem#markFailed(com.seldevia.cis.service.internal.content.ContentSession)
   */
  @Override
  public void markFailed(ContentSession session) throws ContentException {
    if (Logger.isDebugEnabled(this)) {
      final String message = "Entering markFailed()";

      Logger.logDebug(DfcQueueItem.this, message);
    }

    readQueueItem(session);

    try {
      // The failed state is saved before the item is dequeued.
      m_queueItem.setString(ATTR_TASK_STATE, TASK_STATE_FAILED);

      m_queueItem.save();

      DfcContentSession.extractIDfSession(session).dequeue(m_queueItem.getObjectId());
    }
    catch (DfException dfe) {
      throw new ContentException(dfe);
    }

  }


  /**
   * Returns an DfcIterator over all items in the queue tht should be processed
   *
   * @param contentFactory
   *          Factory for creating objects
   * @param session
   *          The content access session
   * @return a DfcIterator to iterate over the queue items
   * @throws ContentException
   *           ContentException
   */
  static DfcIterator<QueueItem> getQueueProcessingDocs(ContentSession session, DfcContentFactory contentFactory)
      throws ContentException {

    // Built once per listing and shared by every queue item the iterator creates.
    DocsetConfiguration docsetConfiguration = createDocsetConfiguration(session, contentFactory);

    try {
      DfQuery query = new DfQuery();
      // Only undeleted items named 'cisautpr' for event 'ci_auto_process' are listed.
      query.setDQL("SELECT r_object_id FROM dmi_queue_item WHERE "
          + "name = 'cisautpr' AND delete_flag=0 AND event='ci_auto_process'");


      IDfCollection docIds = query.execute(DfcContentSession.extractIDfSession(session), 3);

      return new DfcIterator<QueueItem>(docIds, new QueueItemFactory(contentFactory, docsetConfiguration));
    }
    catch (DfException dfe) {
      throw new ContentException(dfe);
    }
  }


  /**
   * Creates and returns a docset configuration for processing files in the queue
   *
   * @param session
   *          The session for the classifier factory
   * @param contentFactory
   *          The content factory from which sub-factories will be had
   * @return a new DocsetConfiguration to use for processing queue items
   * @throws ContentException
   *           ContentException
   */
  private static DocsetConfiguration createDocsetConfiguration(ContentSession session,
      ContentFactory contentFactory) throws ContentException {
    try {
      // Every configuration failure below is rethrown as a ContentException carrying the original
      // cause.
      ClassifierFactory classifierFactory =
          contentFactory.getClassifierManager().getQueueClassifierFactory(contentFactory, session);

      ClassificationPlan classificationPlan = new ClassificationPlan(classifierFactory);

      AnalysisPlan analysisPlan = new AnalysisPlan(classificationPlan, null, null);

      AttributeProcessingConfiguration attributeProcessingConfig =
          contentFactory.getAttributeProcessingConfigurationFactory().getQueueConfig(session);

      AssignerPlan assignerPlan = new AssignerPlan(true, null, null);

      return new DocsetConfiguration(analysisPlan, assignerPlan, attributeProcessingConfig, null);
    }
    catch (ConfigurationException e) {
      throw new ContentException(e);
    }
    catch (IOException e) {
      throw new ContentException(e);
    }
    catch (TEFException e) {
      throw new ContentException(e);
    }
    catch (TreeDefinitionException e) {
      throw new ContentException(e);
    }

  }


  /**
   * Object factory for queue items
   */
  private static class QueueItemFactory implements ContentIteratorObjectFactory<QueueItem> {

    /** Content factory, used to create content ids */
    private final DfcContentFactory m_contentFactory;

    /** The docset configuration to use when processing queue items */
    private final DocsetConfiguration m_docsetConfiguration;


    /**
     * Constructor
     *
     * @param contentFactory
     *          Used to create content ids
     * @param docsetConfiguration
     *          The docset configuration for processing queue items
     */
    private QueueItemFactory(DfcContentFactory contentFactory,
        DocsetConfiguration docsetConfiguration) {

      m_contentFactory = contentFactory;
      m_docsetConfiguration = docsetConfiguration;
    }


    /**
     * @see com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory#createIteratedObject(java.util.Map)
     */
    @Override
    public QueueItem createIteratedObject(Map<String, String> attributes) {
      // attributes contains only r_object_id
      String id = attributes.get(ATTR_OBJECT_ID);
      DfcContentId contentId = m_contentFactory.createContentId(id);

      return new DfcQueueItem(contentId, m_docsetConfiguration);
    }


    /**
     * @see com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory#getRequiredAttributes()
     */
    @Override
    public Collection<String> getRequiredAttributes() {
      return Collections.singleton(ATTR_OBJECT_ID);
    }

  }

}
