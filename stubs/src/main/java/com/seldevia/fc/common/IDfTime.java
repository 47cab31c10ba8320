/*
 * Stand-in for the content repository's client library: a time value.
 */
package com.seldevia.fc.common;

import java.util.Date;

/**
 * A repository time; the null date stands for "no time".
 */
public interface IDfTime
{
    /**
     * @param pattern a date pattern; "" for the repository's date format (DfPreferences)
     * @return the time in the local time zone, "nulldate" for the null date
     */
    String asString(String pattern) throws DfException;

    /**
     * @return the time, or null for the null date
     */
    Date getDate();

    boolean isNullDate();
}
