package com.seldevia.ci;

/**
 * Represents base class for all metadata classes. This is an abstract class to
 * be implemented as base class for all metadata children classes.
 */
public abstract class MetadataElement implements IMetadataElement
{
	/**
	 * Get the "method" value for this instance.
	 * 
	 * @return Method value.
	 */
	public int getMethod()
	{
		// The value is stored and returned as given; no range is checked.
		return miMethod;
	}

	/**
	 * Sets the "method" value for this instance.
	 * 
	 * @param iMethod
	 *            Metadata method value.
	 */
	public void setMethod(int iMethod)
	{
		miMethod = iMethod;
	}

	/**
	 * Get the "source" property of this instance.
	 * 
	 * @return Source, a string identifying what generated this metadata (e.g. a
	 *         rule name).
	 */
	public String getSource()
	{
		return mstrSource;
	}

	/**
	 * Set the source property of this instance.
	 * 
	 * @param strSource
	 *            Source, a string identifying what generated this metadata
	 *            (e.g. a rule name). To be set.
	 */
	public void setSource(String strSource)
	{
		mstrSource = strSource;
	}

	/**
	 * Returns a string representation of metadata instance.
	 * 
	 * @return String representation of metadata instance.
	 */
	public String toString()
	{
		StringBuilder oBuffer = new StringBuilder(256);
		oBuffer.append(" Source=");
		oBuffer.append(mstrSource);
		oBuffer.append(" Method=");
		oBuffer.append(miMethod);
		// This is Object.toString, so the output ends with the class name and the hash code. The
		// subclasses' own toString methods append this whole text after their fields.
		oBuffer.append(super.toString());
		
		return oBuffer.toString();
	}

	/**
	 * Throws validation exception. This throws exception with given parameters.
	 * Please note that this throws runtime exception.
	 * 
	 * @param strValue
	 *            Value that is incorrect/invalid.
	 * @param strMethod
	 *            Method name where the validation has failed.
	 * @param strIn
	 *            Class name where the method is declared.
	 */
	protected void throwValidationException(String strValue, String strMethod, String strIn)
	{
		// This never returns normally. Callers such as AttributeMetadata rely on that and do not
		// stop after the call themselves.
		ExceptionHelper.throwValidationException(strValue, strMethod, strIn);
	}

	/**
	 * Throws invalid operation exception. This is design by contract check. This
	 * throws exception with given parameters. Please note that this throws
	 * runtime exception.
	 * 
	 * @param strOperation
	 *            Operation that is not valid.
	 * @param strIn
	 *            Class name where the method is declared.
	 */
	protected void throwInvalidOperationException(String strOperation, String strIn)
	{
		// This never returns normally, so a failed getter does not go on to read its value fields.
		ExceptionHelper.throwInvalidOperationException(strOperation, strIn);
	}

	// Member variables.
	/**
	 * Method value.
	 */
	private int miMethod = 0;

	/**
	 * Source.
	 */
	private String mstrSource = "";
}
