/*
 * Stand-in for the content repository's client library: the checked exception of every repository call.
 */
package com.seldevia.fc.common;

/**
 * A repository error. It may carry a message id (a symbolic name such as
 * DM_SYSOBJECT_E_VERSION_MISMATCH) and chain a next exception.
 */
public class DfException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String m_messageId;
    private DfException m_next;

    public DfException()
    {
        super();
    }

    public DfException(String message)
    {
        super(message);
    }

    /**
     * @param code a numeric error code; the message is "Repository error &lt;code&gt;"
     */
    public DfException(int code)
    {
        super("Repository error " + code);
    }

    public DfException(int code, String message)
    {
        super(message);
    }

    public DfException(DfException cause)
    {
        super(cause.getMessage(), cause);
        m_messageId = cause.m_messageId;
    }

    public DfException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Makes an exception with a message id, as the repository raises it.
     * @param messageId the symbolic id
     * @param message the text
     * @return the exception
     */
    public static DfException withId(String messageId, String message)
    {
        DfException e = new DfException(message);
        e.m_messageId = messageId;
        return e;
    }

    /**
     * @return the symbolic message id, or "" when the error has none
     */
    public String getMessageId()
    {
        return m_messageId == null ? "" : m_messageId;
    }

    public void setNextException(DfException next)
    {
        m_next = next;
    }

    @Override
    public String getMessage()
    {
        return m_next == null ? super.getMessage() : super.getMessage() + "; next: " + m_next.getMessage();
    }
}
