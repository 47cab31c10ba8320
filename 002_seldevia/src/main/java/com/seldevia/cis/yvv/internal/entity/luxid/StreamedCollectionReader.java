/*
 * Feeds queued entity detection tasks into a UIMA pipeline as its collection reader. Each instance
 * takes a unique id from EntityDetectionTaskManager and uses it to ask for tasks. UIMA calls
 * hasNext, which fetches the next task and parks it in a local queue, then getNext, which takes
 * that task and writes its id and text into the CAS. The id written there is read back later by
 * TaskIdManager.getTask. Closing the reader stops the manager's work for this id.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.shared.log.Logger;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.collection.CollectionException;
import org.apache.uima.collection.CollectionReader_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.Progress;
import org.apache.uima.util.ProgressImpl;

/**
 * Luxid collection reader feeding the entity detection tasks into the UIMA
 * pipeline.
 */
public class StreamedCollectionReader extends CollectionReader_ImplBase {
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Static constants /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    private static final Progress[] UNKNOWN_PROGRESS = 
        { new ProgressImpl(0, 0, Progress.ENTITIES) };
    
    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Instance variables /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** Unique instance identifier. */
    private final int m_uid;
    
    /** The text size limit. */
    private final int m_maxTextSize;
    
    /** The queue used to keep track of the task assign to the instance. */
    private final Queue<EntityDetectionTask> m_taskGetQueue;
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Public Services //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public StreamedCollectionReader() {
        // The id ties this reader to the manager, both when asking for tasks and when stopping in
        // close.
        m_uid = EntityDetectionTaskManager.access().nextUniqueId();
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Creating a new streamed collection reader " +
                "instance (m_uid=" + m_uid + ")");
        }
        
        CISProperties properties = EntityDetectionTaskManager.access().getProperties();
        // The property is a size in bytes and the text is counted in chars, taken here as two
        // bytes each, so the limit is halved; the default of 50000 gives 25000 chars.
        m_maxTextSize = LuxidProperty.MAX_TEXT_SIZE.getIntValue(properties) / 2;
        // Holds the task fetched by hasNext until the matching getNext takes it.
        m_taskGetQueue = new LinkedBlockingQueue<EntityDetectionTask>();
    }

    
    /** 
     * @see org.apache.uima.collection.CollectionReader_ImplBase#hasNext()
     */
    public boolean hasNext() throws IOException, CollectionException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Waiting for task (uid=" + m_uid + ")");
        }
        try {
            // A null result means there are no more tasks, which ends the collection for UIMA.
            EntityDetectionTask task = EntityDetectionTaskManager.access().
                getNextEntityDetectionTask(m_uid);
            if (task == null) {
                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this, "No more task (uid=" + m_uid + ")");
                }
                return false;
            }
            // The task is kept here, not in the CAS, because hasNext has no CAS to write to.
            m_taskGetQueue.offer(task);
            return true;
        } catch (InterruptedException e) {
            // hasNext may only throw IOException or CollectionException, so the interruption is
            // wrapped.
            throw new CollectionException(e);
        }        
    }
    
    
    /** 
     * @see org.apache.uima.collection.CollectionReader_ImplBase#getNext(org.apache.uima.cas.CAS)
     */
    public void getNext(CAS cas) throws IOException, CollectionException {
        // Relies on hasNext having queued a task just before.
        EntityDetectionTask task = m_taskGetQueue.poll();
        assert EntityDetectionTaskManager.logAssert(task != null, 
            "Task queue empty");

        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Taking task (uid=" + m_uid + ") for doc=" + 
                task.getDocInfo());
        }
        
        // The task id is written before the text so that later steps can find this task through
        // TaskIdManager.getTask.
        try {
            // Store task id in the CAS
            TaskIdManager.setTaskIdInCAS(task, cas);
            
            // Store document text in the CAS
            setDocText(task, cas);
        } catch (CASException e) {
            throw new CollectionException(e);
        }
    }
    
    
    /**
     * @see org.apache.uima.collection.CollectionReader_ImplBase#getProgress()
     */
    public Progress[] getProgress() {
        // The total is 0 because the number of tasks still to come is unknown.
        return UNKNOWN_PROGRESS;
    }
    
    /**
     * @see org.apache.uima.collection.CollectionReader_ImplBase#close()
     */
    public void close() throws IOException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "UIMA closes the collection reader " +
                "(m_uid=" + m_uid + ")");
        }
        try {
            // Ends the manager's work for this reader's id.
            EntityDetectionTaskManager.access().stop(m_uid);
        } catch (InterruptedException e) {
            // close may only throw IOException, so the interruption's stack trace is copied into
            // the message.
            throw new IOException("Abnormal interruption, stack trace: " + 
                LogUtil.getStringStackTrace(e));
        }
    }
    
    /**
     * Returns the unique instance identifier.
     * 
     * @return the unique instance identifier
     */
    int getId() {
        return m_uid;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Internal Services ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sets the document text in the CAS.
     * 
     * @param task the entity detection task to start
     * @param cas the CAS where to write the document text
     * @throws CASException if a CAS error occured
     */
    private void setDocText(EntityDetectionTask task, CAS cas) throws CASException {
        final JCas jcas = cas.getJCas();
        final CharBuffer textContent = task.getTextContent();
        
        CharSequence selectedText = textContent;
        // remaining() counts the chars from the buffer's position to its limit.
        if (textContent.remaining() > m_maxTextSize) {
            // Cap the maximum text length.
            if (Logger.isInfoEnabled(StreamedCollectionReader.class)) {
                // The sizes are logged in bytes, doubled from chars; a 30000-char text with a
                // 25000-char limit logs 60000 B against 50000 B.
                Logger.logInfo(StreamedCollectionReader.class, 
                    "The text size limit for entity detection has been reached " +
                    "(" + (m_maxTextSize * 2) + " B), text beyond this limit " +
                    "is ignored (" + task.getDocInfo().getDocName() + 
                    ": " + textContent.remaining() * 2 + " B)");
            }
            // subSequence is relative to the buffer's position, so the first m_maxTextSize chars
            // from there are kept.
            selectedText = textContent.subSequence(0, m_maxTextSize);
        }
        
        jcas.setDocumentText(selectedText.toString());
        String docLanguage = task.getDocLanguage();
        // The document language is set only when the task has one.
        if (docLanguage != null) {
            jcas.setDocumentLanguage(docLanguage);
        }
    }
}
