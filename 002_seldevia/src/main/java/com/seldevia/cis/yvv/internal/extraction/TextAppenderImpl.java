/*
 * Accumulates extracted text pieces into a fixed-capacity CharBuffer whose content always spans
 * from position 0 to the limit. reset empties the content, and append writes each piece followed
 * by a separator, cutting off whatever does not fit. A separately recorded offset marks a point
 * within the content that can be read back later.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;

import java.nio.CharBuffer;

public class TextAppenderImpl implements TextAppender {
  private final CharBuffer m_textBuffer;
  /**
   * -1 means unset; getExtractedTextOffset asserts that it was set to a value within the current
   * content.
   */
  private int m_extractedTextOffset;
  
  
  public TextAppenderImpl(CharBuffer textBuffer) {
    assert (textBuffer != null);
    
    m_textBuffer = textBuffer;
    m_extractedTextOffset = -1;
  }

  
  public void reset() {
    m_textBuffer.clear(); // positions to zero, limit to capacity
    m_textBuffer.limit(0);
    m_extractedTextOffset = -1;
  }
  
  
  public boolean append(String text) {
    int limit = m_textBuffer.limit();
    
    int remainingCapacity = m_textBuffer.capacity() - limit;
    int requiredLength = text.length() + DocExtractor.CONTENT_SEPARATOR_LENGTH;
    
    boolean textFullyAdded = true;
    // Example: with 10 chars of capacity left, a 30-char text keeps its first 10 chars minus the
    // separator length, so the buffer ends exactly full and any later append returns false.
    if (remainingCapacity < requiredLength) {
      // not enough space left for storing the full text: truncate text
      int truncatedTextLength = remainingCapacity - DocExtractor.CONTENT_SEPARATOR_LENGTH;
      
      if (truncatedTextLength <= 0) {
        // no space at all left: cannot append any text
        return false;
      }
      
      textFullyAdded = false;
      text = text.substring(0, truncatedTextLength);
      requiredLength = truncatedTextLength + DocExtractor.CONTENT_SEPARATOR_LENGTH;
    }

    // Writing starts at the old limit, and the limit grows by exactly the written length, which
    // the assert below checks. The position then goes back to 0 so readers see the whole content.
    m_textBuffer.position(limit);
    m_textBuffer.limit(limit + requiredLength);
    m_textBuffer.put(text);
    m_textBuffer.put(". ");
    assert (m_textBuffer.position() == m_textBuffer.limit());
    
    m_textBuffer.position(0);
    
    return textFullyAdded;
  }


  public CharBuffer getTextBuffer() {
    return m_textBuffer;
  }
  
  
  public void setExtractedTextOffset(int extractedTextOffset) {
    assert (extractedTextOffset >= 0 && extractedTextOffset <= m_textBuffer.limit()) 
        : "extractedTextOffset=" + extractedTextOffset + ", m_textBuffer.limit()=" + m_textBuffer.limit();
    
    m_extractedTextOffset = extractedTextOffset;
  }


  public int getExtractedTextOffset() {
    assert (m_extractedTextOffset >= 0 && m_extractedTextOffset <= m_textBuffer.limit());

    return m_extractedTextOffset;
  }


  
  
}
