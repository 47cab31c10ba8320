/*
 * Stand-in for the content repository's client library (message archive service): reads a message
 * file.
 */
package com.seldevia.services.message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message in Internet message format (RFC 5322 with MIME parts): header fields, the text body
 * (the first text/plain part, else the first text/html part without its tags) and the attachments
 * (parts with a file name, and attached messages).
 */
final class MimeMessage
{
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    final Map<String, List<String>> m_headers = new LinkedHashMap<String, List<String>>();
    final byte[] m_body;
    final List<MimeMessage> m_parts = new ArrayList<MimeMessage>();

    MimeMessage(byte[] raw)
    {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int split = text.indexOf("\r\n\r\n");
        int skip = 4;
        int lf = text.indexOf("\n\n");
        if (split < 0 || (lf >= 0 && lf < split))
        {
            split = lf;
            skip = 2;
        }
        String head = split < 0 ? text : text.substring(0, split);
        m_body = split < 0 ? new byte[0] : text.substring(split + skip).getBytes(StandardCharsets.ISO_8859_1);
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String line : head.split("\r?\n"))
        {
            if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && name != null)
            {
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null)
            {
                m_headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value.toString());
            }
            int colon = line.indexOf(':');
            name = colon > 0 ? line.substring(0, colon).trim().toLowerCase(Locale.ROOT) : null;
            value.setLength(0);
            if (colon > 0)
            {
                value.append(line.substring(colon + 1).trim());
            }
        }
        if (name != null)
        {
            m_headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value.toString());
        }
        String boundary = param(header("content-type"), "boundary");
        if (contentType().startsWith("multipart/") && boundary != null)
        {
            String body = new String(m_body, StandardCharsets.ISO_8859_1);
            String[] chunks = body.split("(?m)^--" + Pattern.quote(boundary) + "(--)?[ \t]*\r?$");
            for (int i = 1; i < chunks.length; i++)
            {
                String chunk = chunks[i].replaceFirst("^\r?\n", "");
                if (!chunk.trim().isEmpty())
                {
                    m_parts.add(new MimeMessage(chunk.getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
        }
    }

    /**
     * @return the decoded value of the first header field of the name, or ""
     */
    String header(String name)
    {
        List<String> values = m_headers.get(name);
        return values == null ? "" : decodeWords(values.get(0));
    }

    String contentType()
    {
        String type = header("content-type");
        int semi = type.indexOf(';');
        return (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    static String param(String field, String name)
    {
        Matcher m = Pattern.compile(";\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE)
            .matcher(field);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    String fileName()
    {
        String name = param(header("content-disposition"), "filename");
        return name != null ? name : param(header("content-type"), "name");
    }

    /**
     * @return the part's body with its transfer encoding undone
     */
    byte[] decodedBody()
    {
        String encoding = header("content-transfer-encoding").toLowerCase(Locale.ROOT);
        if (encoding.equals("base64"))
        {
            return Base64.getMimeDecoder().decode(m_body);
        }
        if (encoding.equals("quoted-printable"))
        {
            return quotedPrintable(new String(m_body, StandardCharsets.ISO_8859_1), false);
        }
        return m_body;
    }

    String text()
    {
        byte[] body = decodedBody();
        String charset = param(header("content-type"), "charset");
        try
        {
            return new String(body, charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset));
        }
        catch (IllegalArgumentException e)
        {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * @return the text of the message's body part
     */
    String bodyText()
    {
        MimeMessage part = bodyPart("text/plain");
        if (part == null)
        {
            part = bodyPart("text/html");
            return part == null ? "" : part.text().replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ");
        }
        return part.text();
    }

    private MimeMessage bodyPart(String type)
    {
        if (m_parts.isEmpty())
        {
            return (contentType().isEmpty() ? "text/plain" : contentType()).equals(type) && fileName() == null ? this : null;
        }
        for (MimeMessage part : m_parts)
        {
            MimeMessage found = part.contentType().startsWith("message/") ? null : part.bodyPart(type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the leaf parts that carry a file name, and attached messages
     */
    List<MimeMessage> attachments()
    {
        List<MimeMessage> attachments = new ArrayList<MimeMessage>();
        for (MimeMessage part : m_parts)
        {
            if (part.fileName() != null || part.contentType().startsWith("message/"))
            {
                attachments.add(part);
            }
            else
            {
                attachments.addAll(part.attachments());
            }
        }
        return attachments;
    }

    /**
     * @return the addresses of a header field, split at commas outside quotes and angle brackets
     */
    List<String> addresses(String name)
    {
        List<String> addresses = new ArrayList<String>();
        for (String field : m_headers.getOrDefault(name, new ArrayList<String>()))
        {
            StringBuilder current = new StringBuilder();
            boolean quoted = false;
            int angle = 0;
            for (char c : decodeWords(field).toCharArray())
            {
                quoted ^= c == '"';
                angle += c == '<' ? 1 : c == '>' ? -1 : 0;
                if (c == ',' && !quoted && angle == 0)
                {
                    addresses.add(current.toString().trim());
                    current.setLength(0);
                }
                else
                {
                    current.append(c);
                }
            }
            if (!current.toString().trim().isEmpty())
            {
                addresses.add(current.toString().trim());
            }
        }
        return addresses;
    }

    static Date date(String text)
    {
        try
        {
            return Date.from(ZonedDateTime.parse(text.replaceAll("\\s*\\(.*\\)$", "").trim(),
                DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    static String decodeWords(String text)
    {
        Matcher m = ENCODED_WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String decoded;
            try
            {
                byte[] bytes = m.group(2).equalsIgnoreCase("B") ? Base64.getDecoder().decode(m.group(3))
                    : quotedPrintable(m.group(3), true);
                decoded = new String(bytes, Charset.forName(m.group(1)));
            }
            catch (IllegalArgumentException e)
            {
                decoded = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(out);
        return out.toString().replaceAll("\\?=\\s+=\\?", "?==?");
    }

    private static byte[] quotedPrintable(String text, boolean underscoreIsSpace)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '=' && i + 2 < text.length() + 1)
            {
                if (i + 1 < text.length() && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r'))
                {
                    i += text.charAt(i + 1) == '\r' && i + 2 < text.length() && text.charAt(i + 2) == '\n' ? 2 : 1;
                    continue;
                }
                if (i + 2 < text.length())
                {
                    try
                    {
                        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    }
                    catch (NumberFormatException e)
                    {
                        // a plain '=' below
                    }
                }
            }
            out.write(underscoreIsSpace && c == '_' ? ' ' : c);
        }
        return out.toByteArray();
    }
}
