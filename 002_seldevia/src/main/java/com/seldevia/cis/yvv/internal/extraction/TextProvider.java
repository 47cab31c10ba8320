/*
 * Serves a fixed string as a document's extracted text, so in-memory text goes through the same
 * extractor interface as files. The text is appended in a single call. An append that had to
 * truncate is reported as a buffer-overload warning in place of success, and any properties map
 * passed in is left untouched.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.util.Map;

public class TextProvider implements DocExtractor {
  private static final ProcessingStatus EXTRACTION_STATUS_SUCCESSFUL = ProcessingStatusFactory.createSuccessStatus(Module.TEXT_EXTRACTION);
  private static final ProcessingStatus EXTRACTION_STATUS_BUFFER_OVERLOAD = ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.WARNING, Issue.EXTRACTION_BUFFER_OVERLOAD, "Text extraction warning");

  private final String m_sourceText;
  
  
  public TextProvider(String sourceText) {
    m_sourceText = sourceText;
  }
  

  public ProcessingStatus extract(TextAppender textAppender) {
    return extract(textAppender, null);
  }
  
  
  public ProcessingStatus extract(TextAppender textAppender, Map<String, String> properties) {
    boolean textFullyAdded = textAppender.append(m_sourceText);
    return textFullyAdded ? EXTRACTION_STATUS_SUCCESSFUL : EXTRACTION_STATUS_BUFFER_OVERLOAD;
  }


  public String getExtractorName() {
    return "Direct text";
  }


  public long getDocBinarySize() {
    // Estimated at two bytes per char, e.g. a 50-char text reports 100 bytes.
    return m_sourceText.length() * 2;  // 2 bytes per char
  }

}
