/*
 * Stand-in for the content repository's client library: the client's preferences.
 */
package com.seldevia.fc.common;

import com.seldevia.fc.client.impl.StandInSettings;

/**
 * Client preferences; the date format is the setting dfc.date_format (a java.text.SimpleDateFormat
 * pattern), "yyyy-MM-dd HH:mm:ss" by default. It is the format DATE('...') reads in queries.
 */
public final class DfPreferences
{
    private static final DfPreferences s_instance = new DfPreferences();

    private DfPreferences()
    {
    }

    public static DfPreferences getInstance()
    {
        return s_instance;
    }

    public String getDateFormat()
    {
        return StandInSettings.get().getString("dfc.date_format", "yyyy-MM-dd HH:mm:ss");
    }
}
