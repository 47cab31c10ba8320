/*
 * Extracts a UTF-8 text file and a Latin-1 direct byte buffer through DocExtractorFactory into
 * TextAppender instances, and checks that a missing file gives an extraction error and leaves the
 * buffer empty. Each check takes a new appender from TextAppenderFactory and resets it before
 * extracting, and tearDown deinitializes the factory after every test so none of its state reaches
 * the next one.
 */
package com.seldevia.cis.yvv.extraction;

import static org.junit.Assert.assertEquals;

import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text extraction through {@link DocExtractorFactory}, as the engine and the player use it.
 */
public class TestDocExtraction {
    /**
     * Its accented letters all exist in Latin-1, so the same string can be written as UTF-8 to the
     * file and as ISO-8859-1 to the buffer and still be expected back unchanged.
     */
    private static final String TEXT = "Réunion le 15 mars: café et thé.\nMeeting on March 15th.";

    @Rule
    public final TemporaryFolder m_folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The factory is used through static calls, so it is released here after each test rather
        // than held by the test instance.
        DocExtractorFactory.deInitialize();
    }

    @Test
    public void extractsFileAndBuffer() throws Exception {
        File file = m_folder.newFile("doc.txt");
        Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        TextAppender fileText = TextAppenderFactory.create(1000);
        fileText.reset();
        ProcessingStatus fileStatus = DocExtractorFactory.createFileExtractor(file).extract(fileText);

        assertEquals(Status.SUCCESS, fileStatus.getStatus());
        assertEquals(TEXT, fileText.getTextBuffer().toString());
        // The appender was empty before extraction, so the extracted text starts at index 0.
        assertEquals(0, fileText.getExtractedTextOffset());

        // Latin-1 bytes appended after text already in the buffer
        byte[] latin1 = TEXT.getBytes(StandardCharsets.ISO_8859_1);
        // After put the position sits at the end; flip sets the limit to the byte count and the
        // position back to 0 so the extractor reads the whole content.
        ByteBuffer source = ByteBuffer.allocateDirect(latin1.length);
        source.put(latin1).flip();
        TextAppender bufferText = TextAppenderFactory.create(1000);
        bufferText.reset();
        bufferText.append("title");
        ProcessingStatus bufferStatus = DocExtractorFactory.createBufferExtractor(source, "doc").extract(bufferText);

        assertEquals(Status.SUCCESS, bufferStatus.getStatus());
        // Text already in the appender is expected to be closed with ". " before the extracted
        // text is added.
        assertEquals("title. " + TEXT, bufferText.getTextBuffer().toString());
        // The extracted text starts after "title. ", that is 5 letters plus 2 separator
        // characters, so at 7.
        assertEquals(7, bufferText.getExtractedTextOffset());
    }

    @Test
    public void missingFileIsAnExtractionError() {
        TextAppender text = TextAppenderFactory.create(100);
        text.reset();
        ProcessingStatus status =
            DocExtractorFactory.createFileExtractor(new File(m_folder.getRoot(), "missing.txt")).extract(text);

        assertEquals(Status.EXTRACTION_ERROR, status.getStatus());
        assertEquals(Issue.EXTRACTION_FILE_NOT_FOUND, status.getIssue());
        // A limit of 0 means nothing was written to the buffer when the file could not be read.
        assertEquals(0, text.getTextBuffer().limit());
    }
}
