/*
 * Stand-in for the content repository's client library: query text helpers.
 */
package com.seldevia.fc.common;

/**
 * Helpers to put values into query texts.
 */
public final class DfUtil
{
    private DfUtil()
    {
    }

    /**
     * @param value a text
     * @return the text with each single quote doubled, for use inside a quoted literal
     */
    public static String escapeQuotedString(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * @param value a text
     * @return the text as a quoted literal: 'it''s'
     */
    public static String toQuotedString(String value) throws DfException
    {
        return "'" + escapeQuotedString(value == null ? "" : value) + "'";
    }
}
