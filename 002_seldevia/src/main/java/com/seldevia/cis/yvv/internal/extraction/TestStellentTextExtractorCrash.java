/*
 * Runs every listed test resource through a file extractor whose text goes to an appender that
 * keeps nothing, so the test checks only that each extraction returns a status. The extracted text
 * itself is never compared.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class TestStellentTextExtractorCrash extends YvvTestCase{
	public void testExtract() throws Exception{
		File [] files = getResources().listTestFiles();
        for (File file : files) {
            System.out.println("Extracting: " + file);
            DocExtractor docExtractor = DocExtractorFactory.createFileExtractor(file);
            TextAppender textAppender = new NullTextAppender();
            ProcessingStatus status = docExtractor.extract(textAppender);
            // A null status fails the test; the status value itself is not examined.
            assertNotNull("doc not extracted", status);
        }
	}

	private static class NullTextAppender implements TextAppender
	{
		/**
		 * Ten direct bytes viewed as chars give a capacity of 5 chars; this one static buffer is
		 * shared by every instance.
		 */
		private static final CharBuffer BUFFER = ByteBuffer.allocateDirect(10).asCharBuffer();
		/**
		 * *** no-op ***
		 */
		@Override
		public void reset(){
		}

		/**
		 * *** no-op ***
		 */
		@Override
		public boolean append(String text){
			// Returns true for any text without storing it.
			return true;
		}

		@Override
		public CharBuffer getTextBuffer(){
			return BUFFER;
		}

		/**
		 * *** no-op ***
		 */
		@Override
		public void setExtractedTextOffset(int extractedTextOffset){
		}

		/**
		 * @return always <code>0</code>.
		 */
		@Override
		public int getExtractedTextOffset(){
			return 0;
		}
	}
}
