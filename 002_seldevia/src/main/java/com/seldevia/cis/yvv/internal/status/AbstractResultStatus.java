package com.seldevia.cis.yvv.internal.status;

import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ResultStatus;
import com.seldevia.cis.yvv.status.Status;

/**
 * This class is the base class used to provide a
 * {@link ResultStatus} implementation. It is provided as a
 * support class to easen the development of
 * {@link ResultStatus} implementations.
 */
public abstract class AbstractResultStatus implements ResultStatus
{

    /**
     * Info about the processed document, usually a combination of docbase id
     * and document id
     */
    private final String m_docInfo;
    
    /**
     * Processing status
     */
    private final ProcessingStatus m_status;
    
    /**
     * Constructor
     * 
     * @param docInfo information about processed document
     * @param status processing status
     */
    public AbstractResultStatus(String docInfo, ProcessingStatus status)
    {
        m_docInfo = docInfo;
        m_status = status;
    }

    
    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.status.ResultStatus#getDocInfo()
     */
    public String getDocInfo() 
    {
        return m_docInfo;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.seldevia.cis.yvv.status.ProcessingStatus#getStatus()
     */
    public ProcessingStatus getStatus()
    {
        return m_status;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.seldevia.cis.yvv.status.ResultStatus#getStatusSummary()
     */
    public String getStatusSummary()
    {
        String result;
        
        // Only SUCCESS gets the short form; WARNING and every other status get the full detail
        // with module, issue type, message and cause.
        if (m_status.getStatus() == Status.SUCCESS)
        {
            result = "Processing of document [" + m_docInfo + "] successful";
        }
        else
        {
            // Any status other than SUCCESS or WARNING is labelled "Error".
            String statusType = 
                m_status.getStatus() == Status.WARNING ? "Warning" : "Error";  
            
            
            result = 
                statusType + " when processing document [" + m_docInfo +"]"
                + ", module=" + m_status.getModule()
                + ", type=" + m_status.getIssue()
                + ", message=" + m_status.getIssueMessage()
                + ", cause=" + LogUtil.getStringStackTrace(m_status.getCause());
        }
        
        return result;
    }


    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Printing the object gives the same text as getStatusSummary(), so logging the object
        // itself shows the full summary.
        return getStatusSummary();
    }    

}
