package com.seldevia.ci;

/**
 * Thrown when an object fails its validation on save (an invalid class, owner, parent, name or
 * version of a category or taxonomy).
 */
public class CiValidationException extends CiException
{
    private static final long serialVersionUID = 1L;

    public CiValidationException(int iCode, String strMessage)
    {
        super(iCode, strMessage);
    }
}
