package com.seldevia.ci;

/**
 * Represents an exception thrown by the Classification Intelligence 
 * for an invalid assignment state.
 */
public class CiAssignStateException extends CiException
{
    /**
     * The code and the message are passed unchanged to CiException.
     */
    public CiAssignStateException(int iCode, String strMessage)
    {
        super(iCode, strMessage);
    }

    /**
     * Creates the exception from the given CI exception.
     * 
     * @param e
     */
    public CiAssignStateException(CiException e)
    {
        super(e);
    }

}
