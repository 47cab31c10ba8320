/*
 * Stand-in for the content repository's client library (rich text service): a rich text.
 */
package com.seldevia.services.richtext;

import com.seldevia.fc.common.DfException;

/**
 * A rich text, read as plain text.
 */
public interface IRichText
{
    String getContentAsText() throws DfException;
}
