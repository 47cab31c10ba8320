package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;

/**
 *
 * Class for analysis tasks in sequencing layer.
 *
 *
 */

public class AnalysisTask implements Task {


    // /////////////////
    // Private fields

    private final DocHandle m_docHandle;
    private final SchedulingProperties m_schedulingProperties;
    private final TaskProcessor m_taskProcessor;
    private final AnalysisTaskListener m_taskListener;
    private final Object m_extRef;


    // ///////////////
    // Constructors

    /**
     *
     * Constructor. Takes all pieces of information required by
     * {@link AnalysisTask}.
     *
     *
     * @param schedulingProperties properties to be used for that task.
     *
     * @param taskProcessor task processor to be used to process that task.
     *
     * @param taskListener listener object to be notified of what happens
     * when the task is processed.
     *
     * @param extRef reference to the represented entity. May be null
     *
     */
    public AnalysisTask(DocHandle docHandle,
                        SchedulingProperties schedulingProperties,
                        TaskProcessor taskProcessor,
                        AnalysisTaskListener taskListener,
                        Object extRef) {
        m_docHandle = docHandle;
        m_schedulingProperties = schedulingProperties;
        m_taskProcessor = taskProcessor;
        m_taskListener = taskListener;
        m_extRef = extRef;
    }


    // //////////////////////
    // Task implementation

    @Override
    public ContentId getContentId() {
        return getDocHandle().getId();
    }

    
    @Override
    public void execute(ExecutionEnvironment execEnv) {

        if (Logger.isDebugEnabled(this))
            Logger.logDebug(this, "Executing task on [" + m_docHandle + "]");

        boolean processed = false;
        long beforeProcess = System.nanoTime();

        // The start notification is inside the try, so an exception from the listener's start hook
        // is handled like a processing failure, and the processor is not called.
        try {
            m_taskListener.taskProcessingStarts(m_extRef);
            m_taskProcessor.process(this, execEnv);
            // Set only after process returns normally; any exception leaves it false.
            processed = true;
        } catch (Exception e) {
            forwardProcessingException(e);
        }

        // Reached on success and on failure alike. After an error the listener first gets
        // taskProcessingError, then this call with processed false. Elapsed time comes from
        // System.nanoTime, so it is in nanoseconds and unaffected by wall-clock changes.
        m_taskListener.taskProcessingComplete(processed,
                System.nanoTime() - beforeProcess,
                m_docHandle,
                m_extRef);

    }

    
    @Override
    public void cancel() {
        // Only notifies the listener; a processing already running is not interrupted
        m_taskListener.taskProcessingCanceled();
    }


    
    public DocHandle getDocHandle() {
        return m_docHandle;
    }


    public SchedulingProperties getSchedulingProperties() {
        return m_schedulingProperties;
    }


    // ///////////////////
    // Private methods
    
    private void forwardProcessingException(Exception e) {
        StringBuilder bld = new StringBuilder();
        bld.append("Error while processing task on [").append(m_docHandle).append("]");
        
        // Appended only when present, so no "(null)" appears in the log.
        if (e.getMessage() != null)
            bld.append(" (").append(e.getMessage()).append(")");
        
        // When a cause exists, it is passed as the logged throwable rather than the wrapping
        // exception; the wrapper contributes only its message.
        if (e.getCause() == null)
            Logger.logError(this, bld.toString());
        else
            Logger.logError(this, bld.toString(), e.getCause());
        
        m_taskListener.taskProcessingError(e, m_extRef);
    }

}
