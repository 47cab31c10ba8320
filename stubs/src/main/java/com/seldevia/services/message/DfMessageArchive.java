/*
 * Stand-in for the content repository's client library (message archive service): an archived
 * message.
 */
package com.seldevia.services.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.richtext.IRichText;

/**
 * A dm_message_archive object: its content is the message file, read when its data or attachments
 * are asked for. Attachments are kept in the message only (they have no repository object).
 */
public class DfMessageArchive extends DfDocument implements IMessageArchive
{
    public DfMessageArchive()
    {
    }

    private MimeMessage message() throws DfException
    {
        try (InputStream in = getContent())
        {
            return new MimeMessage(in.readAllBytes());
        }
        catch (IOException e)
        {
            throw new MessageArchiveException("Cannot read the message of " + getObjectId() + ": " + e.getMessage());
        }
    }

    public IMessageArchiveData getMessageData() throws DfException
    {
        final MimeMessage m = message();
        return new IMessageArchiveData()
        {
            public String getMessageSubject()
            {
                return m.header("subject");
            }

            public IDfList getFromAddresses()
            {
                return routes(m.addresses("from"));
            }

            public IDfList getToAddresses()
            {
                return routes(m.addresses("to"));
            }

            public IDfList getCcAddresses()
            {
                return routes(m.addresses("cc"));
            }

            public IDfList getBccAddresses()
            {
                return routes(m.addresses("bcc"));
            }

            public IDfList getDistAddresses()
            {
                return routes(m.addresses("reply-to"));
            }

            public Calendar getSentDate()
            {
                return calendar(MimeMessage.date(m.header("date")));
            }

            public Calendar getReceiveDate()
            {
                String received = m.header("received");
                int semi = received.lastIndexOf(';');
                Date date = semi < 0 ? null : MimeMessage.date(received.substring(semi + 1));
                return calendar(date != null ? date : MimeMessage.date(m.header("date")));
            }

            public IRichText getMessageBody()
            {
                final String text = m.bodyText();
                return new IRichText()
                {
                    public String getContentAsText()
                    {
                        return text;
                    }
                };
            }
        };
    }

    private static IDfList routes(List<String> addresses)
    {
        List<IRouteData> routes = new ArrayList<IRouteData>();
        for (final String address : addresses)
        {
            routes.add(new IRouteData()
            {
                public String getMessageAddress()
                {
                    return address;
                }
            });
        }
        return new DfList(routes);
    }

    private static Calendar calendar(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date == null ? new Date(0) : date);
        return c;
    }

    public IDfList getAttachmentDataList() throws DfException
    {
        List<IAttachmentData> data = new ArrayList<IAttachmentData>();
        for (int i = 0; i < message().attachments().size(); i++)
        {
            data.add(new IAttachmentData()
            {
                public IDfId getObjectId()
                {
                    return null;
                }
            });
        }
        return new DfList(data);
    }

    private MimeMessage attachment(int position) throws MessageArchiveException
    {
        try
        {
            List<MimeMessage> attachments = message().attachments();
            if (position < 1 || position > attachments.size())
            {
                throw new MessageArchiveException("No attachment " + position + " (" + attachments.size() + " attachments)");
            }
            return attachments.get(position - 1);
        }
        catch (MessageArchiveException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new MessageArchiveException(e.getMessage());
        }
    }

    public IAttachmentData getAttachmentData(int position) throws MessageArchiveException
    {
        attachment(position);
        return new IAttachmentData()
        {
            public IDfId getObjectId()
            {
                return null;
            }
        };
    }

    public InputStream getAttachmentStream(int position) throws MessageArchiveException
    {
        MimeMessage part = attachment(position);
        return new ByteArrayInputStream(part.contentType().startsWith("message/") ? part.m_body : part.decodedBody());
    }
}
