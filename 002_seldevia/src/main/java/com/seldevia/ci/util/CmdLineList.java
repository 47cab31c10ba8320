/*
 * Turns command-line arguments of the form key, delimiter, value into a lookup table whose keys
 * ignore case. The delimiter is a colon unless the constructor is given another. Keys are
 * upper-cased with an English locale both when they are parsed and when they are looked up.
 */
package com.seldevia.ci.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CmdLineList
{
    /* Constants */
    private static final char DEFAULT_DELIM = ':';


    /* Members */
    private Map<String, String> mParams;
    private final char mcDelim;


    public CmdLineList(String[] strArgs)
    {
        this(strArgs, DEFAULT_DELIM);
    }


    public CmdLineList(String[] strArgs, char cDelim)
    {
        mcDelim = cDelim;
        initParams(strArgs);
    }

    /**
     * Parses "key<delim>value" arguments; a bare argument maps to "true".
     * The first occurrence of a key wins.
     */
    private void initParams(String[] args)
    {
        mParams = new HashMap<String, String>();
        int iArgsCount = args.length;
        for (int i = 0; i < iArgsCount; i++)
        {
            String strParam = args[i];
            int iDelimPos = strParam.indexOf(mcDelim);
            if (iDelimPos == -1)
            {
                // This put is unconditional, unlike the keyed branch, so a bare "X" after "X:5"
                // replaces "5" with "true".
                mParams.put(strParam.toUpperCase(Locale.ENGLISH), "true");
            }
            else
            {
                String strKey = strParam.substring(0, iDelimPos).toUpperCase(Locale.ENGLISH);
                if (!mParams.containsKey(strKey))
                {
                    int iParamLength = strParam.length();
                    String strValue =
                        strParam.substring(iDelimPos + 1, iParamLength);
                    mParams.put(strKey, strValue);
                }
            }
        }
    }

    public String get(String strKey)
    {
        // A null key throws NullPointerException at toUpperCase; an absent key returns null.
        return mParams.get(strKey.toUpperCase(Locale.ENGLISH));
    }


    public String toString()
    {
        return mParams.toString();
    }
}
