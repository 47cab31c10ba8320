package com.seldevia.ci;

/**
 * Thrown when a qualifier of a set is not valid (its tag or operation is missing).
 */
public class QualifierException extends CiException
{
    private static final long serialVersionUID = 1L;

    public QualifierException(String strMessage)
    {
        super(strMessage);
    }
}
