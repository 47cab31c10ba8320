/*
 * Stand-in for the content repository's client library (message archive service): the data of an archived message.
 */
package com.seldevia.services.message;

import java.util.Calendar;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.richtext.IRichText;

/**
 * The header fields and body of a message; address lists hold IRouteData.
 */
public interface IMessageArchiveData
{
    String getMessageSubject() throws DfException;

    IDfList getFromAddresses() throws DfException;

    IDfList getToAddresses() throws DfException;

    IDfList getCcAddresses() throws DfException;

    IDfList getBccAddresses() throws DfException;

    IDfList getDistAddresses() throws DfException;

    Calendar getSentDate() throws DfException;

    Calendar getReceiveDate() throws DfException;

    IRichText getMessageBody() throws DfException;
}
