package com.seldevia.cis.yvv.internal.status;

import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;

/**
 * This is the standard implementation of {@link ProcessingStatus}.
 * It is made available to allow users to create their own
 * implementations of {@link AbstractResultStatus} which will lead
 * to the generation of a status adhering to the standard implementation
 * of {@link ProcessingStatus}. 
 */
public class ProcessingStatusImpl implements ProcessingStatus
{
    
    /** Module which generated the status */
    private final Module m_module;
    
    /** Status of processing */
    private final Status m_status;
    
    /** issue encountered */
    private final Issue m_issue;
    
    /** issue message */
    private final String m_issueMessage;
           
    /** cause of a warning or error */
    private final Throwable m_cause;

    /**
     * Constructor
     * 
     * @param module originating module
     * @param status status
     * @param issue issue-type
     * @param issueMessage description of issue
     * @param cause the Throwable object which caused the issue
     */
    public ProcessingStatusImpl(Module module, Status status, Issue issue,
        String issueMessage, Throwable cause)
    {
        // Module, status and issue are required but checked only when assertions are enabled; the
        // issue message and cause may be null.
        assert module != null;
        assert status != null;
        assert issue != null;
        
        m_module = module;
        m_status = status;
        m_issue = issue;
        m_issueMessage = issueMessage;
        m_cause = cause;

    }

    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getStatus()
     */
    public Status getStatus()
    {
        return m_status;
    }

    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getModule()
     */
    public Module getModule()
    {
        return m_module;
    }

    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getIssue()
     */
    public Issue getIssue()
    {
        return m_issue;
    }

    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getIssueMessage()
     */
    public String getIssueMessage()
    {
        return m_issueMessage;
    }

    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getCause()
     */
    public Throwable getCause()
    {
        return m_cause;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The cause is rendered through LogUtil.getStringStackTrace, the same as in
        // AbstractResultStatus.getStatusSummary(), so both outputs show the cause in the same
        // form.
        return "[module=" + m_module 
            + ", status=" + m_status
            + ", issue=" + m_issue
            + ", issueMessage=" + m_issueMessage 
            + ", cause=" + LogUtil.getStringStackTrace(m_cause) + "]";
    }
}
