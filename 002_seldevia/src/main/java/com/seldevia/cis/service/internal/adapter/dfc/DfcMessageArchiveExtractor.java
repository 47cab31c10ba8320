package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.message.IAttachmentData;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageArchiveData;
import com.seldevia.services.message.IRouteData;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.richtext.IRichText;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;

/**
 * DocExtractor implementation for extraction of Message Archive text.
 */
class DfcMessageArchiveExtractor implements DocExtractor {

  /** static extraction status message constants */
  private static final ProcessingStatus EXTRACTION_STATUS_SUCCESSFUL =
      ProcessingStatusFactory.createSuccessStatus(Module.TEXT_EXTRACTION);

  /**
   * Used when the appender reports the message text was not fully added; attachments are then not
   * extracted at all.
   */
  private static final ProcessingStatus EXTRACTION_STATUS_BUFFER_OVERLOAD =
      ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.WARNING,
          Issue.EXTRACTION_BUFFER_OVERLOAD, "Message archive extraction warning");

  /** document to extract from */
  private final DfcDocHandle m_docHandle;

  /** content access session */
  private final ContentSession m_session;

  /** source to extract from */
  private final String m_sourceName;

  /** reads document content */
  private final DocContentReader m_docContentReader;

  /** DfcContentFactory reference */
  private final DfcContentFactory m_contentFactory;

  /** Doc object's binary content size */
  private long m_docBinarySize;

  /**
   * Creates a new extractor for the given source.
   * 
   * @param docHandle
   *          document to extract text from
   * @param session
   *          session to be used to access content and metadata
   * @param docContentReader 
   *          DFC content reader
   * @param contentFactory
   *          factory to create dependent objects
   */
  DfcMessageArchiveExtractor(DfcDocHandle docHandle, ContentSession session,
      DocContentReader docContentReader, DfcContentFactory contentFactory) {

    m_docHandle = docHandle;
    m_session = session;
    m_docContentReader = docContentReader;
    m_contentFactory = contentFactory;

    String message;

    // The source name is only looked up when debug logging is on at construction time. Otherwise
    // m_sourceName stays null, and later debug lines show "null" for it.
    String sourceName = null;
    if (Logger.isDebugEnabled(this)) {
      try {
        sourceName = m_docHandle.getName();
        message = String.format("Creating %s for input source \"%s\"", this.getClass()
            .getSimpleName(), sourceName);
      }
      catch (ContentException e) {
        // A failure to read the name must not stop construction. The exception text is logged in
        // place of the usual message.
        sourceName = null;
        message = String.format("Error while trying to log message %s", e.toString());
      }

      Logger.logDebug(DfcMessageArchiveExtractor.this, message);
    }
    m_sourceName = sourceName;
  }


  /**
   * Extracts the archive's text body and attachments into the TextAppender and determines the
   * status of the extraction.
   * 
   * @see DocExtractor#extract(TextAppender)
   */
  @Override
  public ProcessingStatus extract(TextAppender textAppender) {
    // A null property list is passed on; this extractor never reads it.
    return extract(textAppender, null);
  }


  /**
   * Extracts the archive's text body and attachments into the TextAppender and determines the
   * status of the extraction.
   * 
   * @see DocExtractor#extract(TextAppender, Map)
   */
  @Override
  public ProcessingStatus extract(TextAppender textAppender, Map<String, String> propertyList) {

    String logMessage;
    if (Logger.isDebugEnabled(this)) {
      logMessage = String.format("Extraction starting for input source \"%s\"", m_sourceName);
      Logger.logDebug(this, logMessage);
    }

    ProcessingStatus status;
    try {
      // Every failure below, including a failed cast to IMessageArchive, is caught by the
      // Throwable handler. It becomes an ERROR status, so this method returns a status instead of
      // throwing.
      IDfSession session = DfcContentSession.extractIDfSession(m_session);
      IDfId sourceId = m_docHandle.getId().getIDfId();

      IDfSysObject docObject = (IDfSysObject) session.getObject(sourceId);
      // Recorded before any text is read, so getDocBinarySize reports the size even if extraction
      // later fails.
      m_docBinarySize = docObject.getContentSize();

      IMessageArchive message = (IMessageArchive) docObject;

      IMessageArchiveData messageData = message.getMessageData();

      // Header fields and body are normalized together and appended in one call, so the buffer
      // check covers the whole message text.
      StringBuilder content = getContent(messageData);
      normalizeWhitespace(content);

      boolean textFullyAdded = textAppender.append(content.toString());

      // Once the appender is full, attachments are skipped and the overload warning is returned
      // instead of their status.
      if (!textFullyAdded) {
        status = EXTRACTION_STATUS_BUFFER_OVERLOAD;
      }
      else {
        status = processAttachments(message, textAppender);
      }
    }
    catch (Throwable e) {
      status = ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.ERROR,
          Issue.EXTRACTION_REPOSITORY_EXCEPTION, e.toString());
    }

    if (Logger.isDebugEnabled(this)) {
      logMessage = String.format("Extraction finished for input source \"%s\". Status:%s Issue:%s",
          m_sourceName, status.getStatus(), status.getIssueMessage());
      Logger.logDebug(this, logMessage);
    }

    return status;
  }


  /**
   * getExtractorName.
   * 
   * @return name of Extractor
   * @see DocExtractor#getExtractorName()
   */
  @Override
  public String getExtractorName() {
    return "Message archive";
  }


  /**
   * @see DocExtractor#getDocBinarySize()
   */
  @Override
  public long getDocBinarySize() {
    // Stays 0 until extract has fetched the repository object.
    return m_docBinarySize;
  }


  /**
   * Retrieves the message from the DFC MessageArchiveData object and returns it.
   * 
   * @param messageData
   *          message archive data
   * @return message content text
   * @throws DfException
   *           DfException
   */
  private static StringBuilder getContent(IMessageArchiveData messageData) throws DfException {
    // Fields are written in a fixed order: subject, from, to, cc, bcc, dist, sent date, received
    // date, body. Each non-empty value is followed by ". ". The capacity is only a sizing hint.
    StringBuilder content = new StringBuilder(2048);

    String subject = messageData.getMessageSubject();
    // subject is not repeating, but we still use appendValue, since
    // it expects a String.
    appendValue(content, subject);

    IDfList from = messageData.getFromAddresses();
    appendRouteDataList(content, from);

    IDfList to = messageData.getToAddresses();
    appendRouteDataList(content, to);

    IDfList cc = messageData.getCcAddresses();
    appendRouteDataList(content, cc);

    IDfList bcc = messageData.getBccAddresses();
    appendRouteDataList(content, bcc);

    IDfList dist = messageData.getDistAddresses();
    appendRouteDataList(content, dist);

    // Date.toString formats in the JVM's default time zone.
    Calendar sentDate = messageData.getSentDate();
    // sentDate is not repeating, but we still use appendValue, since
    // it expects a String.
    appendValue(content, sentDate.getTime().toString());


    Calendar receivedDate = messageData.getReceiveDate();
    // receivedDate is not repeating, but we still use appendValue, since
    // it expects a String.
    appendValue(content, receivedDate.getTime().toString());

    IRichText rtBody = messageData.getMessageBody();

    // body is not repeating, but we still use appendValue, since
    // it expects a String.
    appendValue(content, rtBody.getContentAsText());

    return content;
  }


  /**
   * Simply adds value to content if it is not empty It never adds empty elements
   * 
   * @param content
   *          Contains the text body of the message
   * @param value value
   */
  private static void appendValue(StringBuilder content, String value) {
    // value must not be null. trim removes only chars <= 32, so a non-breaking space (160) at
    // either end survives here and is left to normalizeWhitespace. Example: "  Hi " appends "Hi.
    // "; "   " appends nothing.
    value = value.trim();

    if (value.length() != 0) {
      content.append(value).append(". ");
    }
  }


  /**
   * Appends the message addresses of all route data entries in the list.
   * 
   * @param content
   *          Contains the text body of the message
   * @param routeDataList
   *          IdfList of addresses
   * @throws DfException
   *           DfException
   */
  private static void appendRouteDataList(StringBuilder content, IDfList routeDataList)
      throws DfException {
    // A null list adds nothing. Entries that are not IRouteData are skipped without notice.
    if (routeDataList == null) {
      return;
    }

    final int count = routeDataList.getCount();

    for (int i = 0; i < count; i++) {
      String element;

      Object o = routeDataList.get(i);

      if (o instanceof IRouteData) {
        IRouteData rd = (IRouteData) o;
        element = rd.getMessageAddress();

        appendValue(content, element);
      }
    }
  }


  /**
   * Find all sequences of whitespace in text and replace them with a single space character. Strip
   * white space at start of text.
   * 
   * @param text Value string
   */
  private static void normalizeWhitespace(StringBuilder text) {
    // Example: "\tA\r\n B" becomes "A B ". The leading tab is deleted, "\r\n " becomes one space,
    // and a trailing space is appended. Text that is all whitespace ends up empty, with no
    // trailing space.
    StartAndEndIndexes sequenceIndexes;

    sequenceIndexes = findNextWhitespaceSequence(text, 0);
    while (sequenceIndexes.start < text.length()) {
      if (sequenceIndexes.start == 0) {
        // don't leave leading whitespace
        text.delete(sequenceIndexes.start, sequenceIndexes.end);
      }
      else if (sequenceIndexes.end - sequenceIndexes.start == 1
          && text.charAt(sequenceIndexes.start) == ' ') {
        // it's already just one space; leave it alone
      }
      else {
        text.replace(sequenceIndexes.start, sequenceIndexes.end, " ");
      }
      // The search resumes one past start. The sequence at start is either gone (deleted at 0) or
      // now a single space; at 0 the char left there is non-whitespace.
      sequenceIndexes = findNextWhitespaceSequence(text, sequenceIndexes.start + 1);
    }

    // make sure we end with whitespace
    int lastCharIndex = text.length() - 1;
    // A non-empty result always ends in exactly one space, keeping it apart from text appended
    // after it, such as attachment text.
    if (lastCharIndex >= 0 && text.charAt(lastCharIndex) != ' ') {
      text.append(' ');
    }
  }


  /**
   * Finds the next sequence of whitespace characters in text, beginning at start, and returns the
   * index where it starts and the index one past where it ends. If there is no further whitespace,
   * the start index is the length of the text.
   * 
   * @param text Value string
   * @param start offset of char from which the search starts
   * @return start and end indexes of the whitespace sequence
   */
  private static StartAndEndIndexes findNextWhitespaceSequence(StringBuilder text, int start) {
    StartAndEndIndexes nextStartAndEndIndexes = new StartAndEndIndexes();

    // start is length when no whitespace remains. Otherwise the char at start is whitespace, so
    // the search for its end can begin one further on.
    nextStartAndEndIndexes.start = findNextIndex(text, start, true);
    nextStartAndEndIndexes.end = findNextIndex(text, nextStartAndEndIndexes.start + 1, false);

    return nextStartAndEndIndexes;
  }


  /**
   * Finds the next instance of whitespace or non-whitespace (controlled by whitespace param) from
   * start offset to value size length in text and returns this index
   * 
   * @param text Value string
   * @param start offset of char from which the search starts
   * @param whitespace true to find whitespace, false to find non-whitespace
   * @return index found, or the length of text if none is found
   */
  private static int findNextIndex(StringBuilder text, int start, boolean whitespace) {
    int index;
    int textLength = text.length();

    for (index = start; index < textLength; index++) {
      char charAtIndex = text.charAt(index);
      boolean isCharWhitespace = isWhitespace(charAtIndex);

      // stop when the character is of the kind being searched for
      if ((whitespace ^ isCharWhitespace) == false) {
        break;
      }
    }

    // Callers may pass start = length + 1 (see findNextWhitespaceSequence), so the result is
    // clamped to length.
    if (index > textLength) {
      index = textLength;
    }

    return index;
  }


  /**
   * In this context, isWHitespace(c) returns true if and only if the character is some form of
   * whitespace.
   * 
   * @param c character to test
   * @return boolean value
   */
  private static boolean isWhitespace(char c) {
    // Only 0–32 and 127–160 count. Other Unicode spaces above 160 are treated as ordinary text.
    return c <= 32 || // catch most control characters and the like
        (c >= 127 && c <= 160); // catch DEL, C1 controls and non-breaking space
  }


  /**
   * Performs extraction of attachments
   * 
   * @param mailMsg Message Archive object
   * @param textAppender TextAppender object
   * @return Documentum processing status
   * @throws DfException DfException
   * @throws ContentException ContentException
   */
  private ProcessingStatus processAttachments(IMessageArchive mailMsg, TextAppender textAppender)
      throws DfException, ContentException {

    // Stays null until an attachment extractor has run. Attachments whose extractor could not be
    // created leave it unchanged, so with none extracted the result is success.
    ProcessingStatus status = null;
    IDfList dataList = mailMsg.getAttachmentDataList();
    int attachmentCount = 0;

    if (dataList != null) {
      attachmentCount = dataList.getCount();
    }

    // Attachment positions are 1-based, 1 to count.
    for (int i = 1; i <= attachmentCount; i++) {
      DocExtractor attachmentExtractor = null;

      try {
        attachmentExtractor = createAttachmentExtractor(mailMsg, i);
      }
      catch (Exception e) {
        // getName may throw ContentException here, which leaves this method and is reported by
        // extract as an error status.
        final String message = String.format(
            "Can't get stream or id for message archive %s attachment position %d", m_docHandle
                .getName(), i);
        Logger.logError(DfcMessageArchiveExtractor.this, message, e);
      }

      if (attachmentExtractor != null) {
        if (Logger.isDebugEnabled(this)) {
          String message = String.format("Starting attachment extraction for position %d", i);
          Logger.logDebug(this, message);
        }
        // Attachment text goes into the same appender after the message text. A nested message
        // archive recurses through extract.
        status = attachmentExtractor.extract(textAppender);
        if (Logger.isDebugEnabled(this)) {
          String message = String.format("Finished attachment extraction for position %d", i);
          Logger.logDebug(this, message);
        }
      }

      // Stops at the first attachment whose status is not SUCCESS and returns that status. Later
      // attachments are not extracted.
      if (status != null && status.getStatus() != Status.SUCCESS) {
        break;
      }
    }

    if (status == null) {
      status = EXTRACTION_STATUS_SUCCESSFUL;
    }

    return status;
  }


  /**
   * Creates DocExtractor object for an attachment of this message
   * 
   * @param mailMsg Message Archive object
   * @param position position of an attachment in the list (from 1 to N)
   * @return DocExector object or null if there is no attachment on the specified position
   * @throws ContentException ContentException
   * @throws MessageArchiveException MessageArchiveException
   */
  private DocExtractor createAttachmentExtractor(IMessageArchive mailMsg, int position)
      throws ContentException, MessageArchiveException {

    DocExtractor attachmentExtractor = null;

    // Only built for debug logging. Otherwise null is passed on as the attachment's source name.
    String sourceName = null;
    if (Logger.isDebugEnabled(this)) {
      sourceName = String.format("Attachment %d for %s", position, m_docHandle.getName());
    }

    IAttachmentData attachmentData = mailMsg.getAttachmentData(position);
    IDfId attachmentId = attachmentData.getObjectId();

    // With a repository object, the attachment is read through its own handle, which takes the
    // parent's docset name and configuration. Without one, the stream stored in the archive is
    // used.
    if (attachmentId != null) {
      // Create extractor on attached object
      DfcContentId attachmentContentId = new DfcContentId(attachmentId);
      DfcDocHandle attachmentHandle = new DfcDocHandle(attachmentContentId, m_docHandle
          .getDocsetName(), m_docHandle.getDocsetConfiguration(), null);

      // The handle is refreshed before its type is checked and its content read.
      attachmentHandle.refresh(m_session, m_contentFactory);

      if (attachmentHandle.isMessageArchiveObject()) {
        if (Logger.isDebugEnabled(this)) {
          final String message = String.format("Creating %s for input source \"%s\"", this
              .getClass().getSimpleName(), sourceName);
          Logger.logDebug(DfcMessageArchiveExtractor.this, message);
        }
        attachmentExtractor = new DfcMessageArchiveExtractor(attachmentHandle, m_session,
            m_docContentReader, m_contentFactory);
      }
      else {
        InputStream attachmentStream = attachmentHandle.getContentStream(m_docContentReader,
            m_contentFactory);

        // Without a stream no extractor is created. The method then returns null, and
        // processAttachments skips this position.
        if (attachmentStream != null) {
          if (Logger.isDebugEnabled(this)) {
            final String message = String.format("Creating StellentTextExtractor for input source"
                + " \"%s\"", sourceName);
            Logger.logDebug(DfcMessageArchiveExtractor.this, message);
          }
          attachmentExtractor = new DfcDocExtractor(attachmentStream, sourceName, m_docContentReader);
        }
        else if (Logger.isWarnEnabled(this)) {
          final String message = String.format(
              "Can't get stream for message archive %s attachment position %d", m_docHandle
                  .getName(), position);
          Logger.logWarn(DfcMessageArchiveExtractor.this, message);
        }
      }
    }
    else {
      // attached object is not available, use stream
      InputStream attachmentStream = mailMsg.getAttachmentStream(position);

      if (attachmentStream != null) {
        if (Logger.isDebugEnabled(this)) {
          final String message = String.format("Creating StellentTextExtractor for input source"
              + " \"%s\"", sourceName);
          Logger.logDebug(DfcMessageArchiveExtractor.this, message);
        }

        attachmentExtractor = new DfcDocExtractor(attachmentStream, sourceName, m_docContentReader);
      }
      else if (Logger.isWarnEnabled(this)) {
        final String message = String.format(
            "Can't get stream or id for message archive %s attachment position %d", m_docHandle
                .getName(), position);
        Logger.logWarn(DfcMessageArchiveExtractor.this, message);
      }
    }

    if (Logger.isDebugEnabled(this) && attachmentExtractor != null) {
      final String message = String.format("Creating %s for input source \"%s\"",
          attachmentExtractor.getClass().getSimpleName(), sourceName);
      Logger.logDebug(this, message);
    }

    return attachmentExtractor;
  }


  /**
   * end is one past the last whitespace char. When no whitespace remains, both equal the text
   * length.
   */
  private static class StartAndEndIndexes {
    public int start;
    public int end;
  }

}
