package com.seldevia.ci.tools;

/**
 * A command-line parameter of a CI script, written "-Name:placeholder" (e.g. "-TefFile:filename").
 */
public class Param
{
    /**
     * @param strUsage the parameter as the usage shows it, "-Name:placeholder"
     * @param fRequired whether the script needs it
     * @param strHelp what it is
     */
    public Param(String strUsage, boolean fRequired, String strHelp)
    {
        mstrUsage = strUsage;
        mfRequired = fRequired;
        mstrHelp = strHelp;
    }

    /**
     * @return the key the parameter is given with, e.g. "-TefFile"
     */
    public String getName()
    {
        int iDelimPos = mstrUsage.indexOf(':');
        return (iDelimPos == -1) ? mstrUsage : mstrUsage.substring(0, iDelimPos);
    }

    public boolean isRequired()
    {
        return mfRequired;
    }

    /**
     * @return the line of the usage text for this parameter
     */
    public String getUsage()
    {
        return String.format("  %-24s %s", mstrUsage, mstrHelp);
    }

    private final String mstrUsage;
    private final boolean mfRequired;
    private final String mstrHelp;
}
