/*
 * Stand-in for the content repository's client library: a time value.
 */
package com.seldevia.fc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A repository time. Texts are read with the repository's date format (DfPreferences), then with
 * a few common patterns; "nulldate" or an empty text give the null date.
 */
public class DfTime implements IDfTime
{
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy HH:mm:ss",
        "yyyy-MM-dd", "MM/dd/yyyy"};

    private final Date m_date;

    /**
     * The current time.
     */
    public DfTime() throws DfException
    {
        m_date = new Date();
    }

    public DfTime(Date date)
    {
        m_date = date == null ? null : new Date(date.getTime());
    }

    public DfTime(String text)
    {
        m_date = parse(text);
    }

    /**
     * @param text a time text in the local time zone
     * @return the time, or null for "nulldate", an empty or an unreadable text
     */
    static Date parse(String text)
    {
        if (text == null || text.trim().isEmpty() || text.trim().equalsIgnoreCase("nulldate"))
        {
            return null;
        }
        String s = text.trim();
        String preferred = DfPreferences.getInstance().getDateFormat();
        for (String pattern : prepend(preferred, PATTERNS))
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try
            {
                return format.parse(s);
            }
            catch (ParseException e)
            {
                // next pattern
            }
        }
        return null;
    }

    private static String[] prepend(String first, String[] rest)
    {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    public String asString(String pattern) throws DfException
    {
        if (m_date == null)
        {
            return "nulldate";
        }
        String p = pattern == null || pattern.isEmpty() ? DfPreferences.getInstance().getDateFormat() : pattern;
        return new SimpleDateFormat(p).format(m_date);
    }

    public Date getDate()
    {
        return m_date == null ? null : new Date(m_date.getTime());
    }

    public boolean isNullDate()
    {
        return m_date == null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DfTime && java.util.Objects.equals(m_date, ((DfTime) o).m_date);
    }

    @Override
    public int hashCode()
    {
        return m_date == null ? 0 : m_date.hashCode();
    }

    @Override
    public String toString()
    {
        return m_date == null ? "nulldate" : new SimpleDateFormat(DfPreferences.getInstance().getDateFormat()).format(m_date);
    }
}
