package com.seldevia.ci.util;

import java.util.Hashtable;

/**
 * Provides access to parameters from the command-line in a simple yet effective
 * manor.
 */
public class CmdLineList
{

	private static final char kcDefaultDelim = ':';
	/** The String-to-String Map that holds the parameters. */
	private Hashtable mParams;
	/** The character to use for separating parameter keys from values. */
	private char mcDelim;

	/**
	 * For test purposes, when invoked from the command-line it parses the
	 * command-line parameters. This serves no real purpose other than
	 * setting a debugging breakpoint when things aren't working.
	 */
	public static void main(String args[])
	{
		new CmdLineList(args);
	}

	public CmdLineList(String arg[])
	{
		mcDelim = kcDefaultDelim;
		initParams(arg);
	}

	public CmdLineList(String arg[], char cDelim)
	{
		mcDelim = cDelim;
		initParams(arg);
	}

	/**
	 * Initializes the parameters.
	 */
	private void initParams(String[] strArg)
	{
		mParams = new Hashtable(11);

		int iArgsCount = strArg.length;
		for (int iIndex = 0; iIndex < iArgsCount; iIndex++)
		{
			String strParam = strArg[iIndex];
			// Arguments without the delimiter are ignored. Only the first delimiter splits, so
			// -TefActionFile:C:\a.xml gives the value C:\a.xml.
			int iDelimPos = strParam.indexOf(mcDelim);
			if (iDelimPos != -1)
			{
				String strKey = strParam.substring(0, iDelimPos).toUpperCase();
				// Keys are stored upper-cased. The first occurrence of a key wins and later
				// duplicates are dropped.
				if (!mParams.containsKey(strKey))
				{
					int iParamLength = strParam.length();
					String strValue = strParam.substring(iDelimPos + 1,
							iParamLength);
					mParams.put(strKey, strValue);
				}
			}
		}
	}

	public String get(String strKey)
	{
		// The key is upper-cased to match the stored keys. A null key throws NullPointerException.
		return (String) mParams.get(strKey.toUpperCase());
	}

	public String toString()
	{
		return mParams.toString();
	}

}
