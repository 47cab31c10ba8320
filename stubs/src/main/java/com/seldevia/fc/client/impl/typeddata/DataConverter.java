/*
 * Stand-in for the content repository's client library: conversions of typed values.
 */
package com.seldevia.fc.client.impl.typeddata;

import java.util.Date;

import com.seldevia.fc.client.impl.util.IllegalDateValueException;
import com.seldevia.fc.common.DfTime;

/**
 * Conversions of attribute values.
 */
public final class DataConverter
{
    private DataConverter()
    {
    }

    /**
     * @param text a time in one of the repository's date formats (DfPreferences first)
     * @return the time
     * @throws IllegalDateValueException when no format reads the text
     */
    public static Date convertToDate(String text)
    {
        DfTime time = new DfTime(text);
        if (time.isNullDate())
        {
            throw new IllegalDateValueException("Not a date: " + text);
        }
        return time.getDate();
    }
}
