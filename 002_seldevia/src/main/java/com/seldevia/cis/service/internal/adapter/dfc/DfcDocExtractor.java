/*
 * Turns a repository content stream into a buffer-based extractor. The constructor reads the whole
 * stream into memory through the DocContentReader, closes the stream and wraps the buffer in an
 * extractor chosen for the document name; every DocExtractor method then forwards to that wrapped
 * extractor.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;

class DfcDocExtractor implements DocExtractor {
    
    private final DocExtractor m_docExtractor;
    
    
    DfcDocExtractor(InputStream docContentStream, String docName, DocContentReader docContentReader)
            throws ContentException {
        assert docContentStream != null;
        
        ByteBuffer sourceBuffer = null;
        try {
            // Read failures and buffer overflow both become ContentException, and the stream is
            // closed in either case, with close errors ignored.
            sourceBuffer = docContentReader.readStream(docContentStream);
        }
        catch (IOException e) {
            throw new ContentException(e);
        }
        catch (BufferOverflowException e) {
            throw new ContentException(e);
        }
        finally {
            try {
                docContentStream.close();
            }
            catch (IOException e) {
                // nothing we can do; ignore
            }
        }
        // Reached only when the read succeeded, so the buffer is never null here.
        m_docExtractor = DocExtractorFactory.createBufferExtractor(sourceBuffer, docName);
    }
    
    public ProcessingStatus extract(TextAppender textAppender) {
        return m_docExtractor.extract(textAppender);
    }

    public ProcessingStatus extract(TextAppender textAppender, Map<String, String> properties) {
        return m_docExtractor.extract(textAppender, properties);
    }

    public String getExtractorName() {
        return m_docExtractor.getExtractorName();
    }

    public long getDocBinarySize() {
        return m_docExtractor.getDocBinarySize();
    }

}
