package com.seldevia.ci;

/**
 * Helper class containing static member functions for throwing exceptions. 
 */
public class ExceptionHelper
{
	/**
	 * Throws validation exception. Please note that this is a runtime exception.
	 * 
	 * @param strValue
	 *            Value that is incorrect/invalid.
	 * @param strMethod
	 *            Method name where the validation has failed.
	 * @param strIn
	 *            Class name where the method is declared.
	 */
	public static void throwValidationException(String strValue, String strMethod, String strIn)
	{
		// This always throws. The compiler cannot see that, so callers still need their own return
		// paths. The three values fill {0}, {1} and {2} of the message.
		throw new RuntimeException(
			CiRes.getString(
				"CI.Error.InvalidParameterValue", 
				strValue, 
				strMethod, 
				strIn));
	}
	
	/**
	 * Throws invalid operation exception. This is design by contract check.
	 * Please note that this is a runtime exception.
	 * 
	 * @param strOperation
	 *            Operation that is not valid.
	 * @param strIn
	 *            Class name where the method is declared.
	 */
	public static void throwInvalidOperationException(String strOperation, String strIn)
	{
		// This always throws. The operation name and the class name fill {0} and {1}.
		throw new RuntimeException(CiRes.getString("CI.Error.InvalidOperation2", strOperation, strIn));
	}

	/**
	 * Throws already initialized exception. This is design by contract check.
	 * Please note that this is a runtime exception.
	 * 
	 */
	public static void throwInitializationException()
	{
		throw new RuntimeException(CiRes.getString("CI.Error.AlreadyInitialized"));
	}
}
