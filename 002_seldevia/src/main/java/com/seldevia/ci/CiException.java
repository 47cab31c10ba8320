package com.seldevia.ci;

import com.seldevia.fc.common.DfException;

/**
 * Represents an exception thrown by the Classification Intelligence. It carries a numeric error
 * code (0 when none is given; 10002 means that no CI configuration exists in the repository).
 */
public class CiException extends DfException
{
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;

    public CiException(int iCode, String strMessage)
    {
        super(strMessage);
        m_errorCode = iCode;
    }

    public CiException(String strMessage)
    {
        this(0, strMessage);
    }

    /**
     * Wraps the cause; a CI exception passes its error code on.
     */
    public CiException(Throwable cause)
    {
        this(cause, (cause instanceof CiException) ? ((CiException) cause).getErrorCode() : 0);
    }

    public CiException(Throwable cause, int iCode)
    {
        super(String.valueOf(cause), cause);
        m_errorCode = iCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
