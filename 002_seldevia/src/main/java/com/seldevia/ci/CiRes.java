package com.seldevia.ci;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Represents CI resources class.
 */
public class CiRes
{
    /**
     * Resource key string for missing resource format.
     */
    public static final String kstrMissingResource = 
        "General.Error.MissingResource";

    /**
     * Resource key string for invalid format message.
     */
    public static final String kstrInvalidFormatMessage = 
        "General.Error.InvalidFormatMessage";

    /**
     * Resource filename.
     */
    public static final String kstrResFileName = "res/CI";

    /**
     * Retrieves string resource associated with given key. 
     * @param strKey Resource key to be search for.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey)
    {
        // A missing key does not throw. It yields a formatted error text instead, so callers
        // always get a string back.
        String strValue = null;
        try
        {
            strValue = mRes.getString(strKey);
        }
        catch (MissingResourceException e)
        {
            // The arguments fill {0} with the missing key and {1} with the bundle name in the
            // missing-resource message. That message must itself exist, or
            // MissingResourceException propagates from here.
            Object[] oParams = {
                strKey, 
                kstrResFileName};
            strValue = MessageFormat.format(
                mRes.getString(kstrMissingResource),
                oParams);
        }
        return strValue;
    }

    /**
     * Retrieves string resource associated with given key and with one
     * substitute. 
     * @param strKey Resource key to be search for.
     * @param strParam Substitute string to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, String strParam)
    {
        Object[] oParams = {strParam};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with two string
     * substitutes. 
     * @param strKey Resource key to be search for.
     * @param strParam1 Substitute string to be formatted in returning string.
     * @param strParam2 Substitute string to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, String strParam1, String strParam2)
    {
        Object[] oParams = {strParam1, strParam2};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with three string
     * substitutes. 
     * @param strKey Resource key to be search for.
     * @param strParam1 Substitute string to be formatted in returning string.
     * @param strParam2 Substitute string to be formatted in returning string.
     * @param strParam3 Substitute string to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, String strParam1, String strParam2, String strParam3)
    {
        Object[] oParams = {strParam1, strParam2, strParam3};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with one integer
     * substitute. 
     * @param strKey Resource key to be search for.
     * @param iParam Substitute integer to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, int iParam)
    {
        // The int is boxed so MessageFormat can apply number patterns such as {0,number} to it.
        Object[] oParams = {Integer.valueOf(iParam)};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with one integer
     * and one string substitutes. 
     * @param strKey Resource key to be search for.
     * @param iParam1 Substitute integer to be formatted in returning string.
     * @param strParam2 Substitute string to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, int iParam1, String strParam2)
    {
        Object[] oParams = {Integer.valueOf(iParam1), strParam2};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with one integer
     * and two string substitutes. 
     * @param strKey Resource key to be search for.
     * @param iParam1 Substitute integer to be formatted in returning string.
     * @param strParam2 Substitute string to be formatted in returning string.
     * @param strParam3 Substitute string to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, int iParam1, String strParam2, String strParam3)
    {
        Object[] oParams = {Integer.valueOf(iParam1), strParam2, strParam3};
        return getString(strKey, oParams);
    }

    /**
     * Retrieves string resource associated with given key and with any number
     * substitutes. 
     * @param strKey Resource key to be search for.
     * @param oParams Substitute array of objects to be formatted in returning string.
     * @return Resource string associated with given key. If key doesn't exist
     * an error message will be returned.
     */
    public static String getString(String strKey, Object[] oParams)
    {
        String strValue = null;
        try
        {
            // For a missing key, the error text from getString becomes the pattern, and these
            // parameters are then formatted into it.
            String strMessage = getString(strKey);
            // MessageFormat treats a single quote as an escape, so a literal apostrophe in a
            // resource text has to be written as two quotes.
            strValue = MessageFormat.format(strMessage, oParams);
        }
        catch (IllegalArgumentException e)
        {
            // A malformed pattern or a mismatched argument makes MessageFormat throw
            // IllegalArgumentException. The caller then gets the invalid-format message naming the
            // key.
            Object[] oParamsErr = {strKey};
            strValue = MessageFormat.format(
                mRes.getString(kstrInvalidFormatMessage),
                oParamsErr);
        }
        return strValue;
    }

    /**
     * Gets resource bundle. 
     * @return Returns resource bundle instance.
     */
    public static ResourceBundle getResourceBundle()
    {
        return mRes;
    }

    /**
     * Resource bundle instance. Initialized by static constructor.
     */
    private static ResourceBundle mRes;

    /**
     * Static constructor.
     */
    static
    {
        try
        {
			// The bundle for the default locale is tried first. Every message lookup, including
			// the exception helpers, depends on this bundle.
			mRes = ResourceBundle.getBundle(kstrResFileName);
        }
        catch (MissingResourceException e)
        {
            try
            {
				mRes = ResourceBundle.getBundle(kstrResFileName, Locale.ENGLISH);
				System.out.println("WARNING: " + e.getLocalizedMessage());
				System.out.println("         Trying to load English version.");
            }
            catch (MissingResourceException e1)
            {
				// If the English fallback also fails, the first exception is rethrown. Class
				// initialization then fails, and every later use of CiRes fails with it.
				throw e;
           }
        }
    }

}
