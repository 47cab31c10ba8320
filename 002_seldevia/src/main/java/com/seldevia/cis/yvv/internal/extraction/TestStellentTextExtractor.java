package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.Resources;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test for StellentDocExtractor.
 *
 */
public class TestStellentTextExtractor extends YvvTestCase {

	/**
	 * Files whose names start with either prefix are collected by testAllBugFiles; adding such a
	 * file adds it to that run.
	 */
	private static final String CRASH_FILES_PREFIX = "bug_crash_";
	private static final String HANG_FILES_PREFIX = "bug_hang_";

	private static final String ATTACHMENT_EXTRACTION_TEST_FILE_SUFFIX = "attachment_extraction.msg";
	
	private static final String ATTACHMENT_EXTRACTION_WITH_UNKNOWN_FORMAT = "mailWithUnknownFormatAttachment.msg";

	private static final String ATTACHMENT_OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX_1 =
		"attachment_overload_extraction_big_parent_body.msg";

	private static final String ATTACHMENT_OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX_2 =
		"attachment_overload_extraction_big_attachment.msg";

	private static final String BOOKMARK_EXTRACTION_TEST_FILE_SUFFIX = "bookmark_extraction.doc";

	private static final String HYPERLINK_EXTRACTION_TEST_FILE_SUFFIX = "hyperlink_extraction.doc";
	
	private static final String REFERENCE_EXTRACTION_TEST_FILE_SUFFIX = "reference_extraction.doc";
	
	private static final String HEADER_FOOTER_FRAME_EXTRACTION_TEST_FILE_SUFFIX =
		"header_footer_frame_extraction.xls";

	private static final String PROPERTY_TEST_WORD_SUFFIX = "properties_word.doc";

	private static final String PROPERTY_TEST_PPT_SUFFIX = "properties_ppt.ppt";

	private static final String PROPERTY_TEST_EXCEL_SUFFIX = "properties_excel.xls";

    private static final String EMAIL_PROPERTY_TEST_SUFFIX = "properties_mail.msg";

	private static final String OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX =
		"overload_extraction.txt";

	/**
	 * Must not exist relative to the working directory, since the negative tests rely on it being
	 * absent.
	 */
	private static final String NEGATIVE_EXTRACTION_TEST_FILENAME =
		"fileDoesNotExist";

	private static final String WHITESPACE_NORMALIZATION_EXTRACTION_TEST_FILE_SUFFIX =
		"whitespace_normalization.doc";

	private static final String BASIC_EXTRACTION_TEST_FILE_SUFFIX =
		"basic_extraction.doc";

	/**
	 * XXX, and YYY and ZZZ in the next name, are placeholders replaced with non-ASCII letters in
	 * testFilePathExtraction.
	 */
	private static final String UNICODE_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX =
		"unicode_filename_XXX.txt";

	private static final String LATIN_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX =
		"latin_filename_fXXXrmYYYnerZZZ security.ppt";

	private static final String CASE_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX =
		"lowercase_filename.txt";

	private static final String UNICODE_UTF8_TEXT_EXTRACTION_TEST_FILE_SUFFIX =
		"unicode_utf8_text.txt";

	private static final String UNICODE_UTF16_TEXT_EXTRACTION_TEST_FILE_SUFFIX =
		"unicode_utf16_text.txt";

	private static final String EMPTY_DOCUMENT_FILE_SUFFIX = "emptyDocument.xls";

    private static final String EMBEDDED_EMPTY_DOCUMENT_FILE_SUFFIX = "embeddedEmptyDocument.zip";

	private static final String APPEND_MODE_FILE_SUFFIX = "append_mode.doc";
	private static final String OVERLOAD1_APPEND_MODE_FILE_SUFFIX =
		"overload1_append_mode.doc";
	private static final String OVERLOAD2_APPEND_MODE_FILE_SUFFIX =
		"overload2_append_mode.txt";
	private static final String NEGATIVE_APPEND_FILENAME = "append_mode_FileDoesNotExist";

	/**
	 * Every resource file starting with this prefix is swept by testFormats, and each needs its
	 * own ref file.
	 */
	private static final String TEST_FORMAT_PREFIX = "format_";

	private static final String ZIP_FILE_SUFFIX = "zip_extraction.zip";

	private static final String ZIP_FILE_W_UNKNOWN_FORMAT_SUFFIX = "zipWithUnknownFormats.zip";

	private static final String EMBEDDED_OBJECT_FILE_SUFFIX_1 =
		"embedded_object_extraction.doc";

	private static final String EMBEDDED_OBJECT_FILE_SUFFIX_2 =
		"embedded_zip_extraction.doc";

	private static final String EMBEDDED_OBJECT_EXTERNAL_URL =
		"embedded_external_url.html";

	private static final String EMBEDDED_OBJECT_UNKNOWN_FORMAT =
		"embeddedUnknownFormat.doc";

	private static final String APPENDED_TEXT_BASIC_SUFFIX =
		"appended_txt_basic.doc";

	private static final String APPENDED_TEXT_OVERLOAD_1_SUFFIX =
		"appended_txt_overload1.doc";

	private static final String EMPTY_FILE_SUFFIX =
		"empty_file.txt";

	private static final String XML_CDATA_TEST_FILE_NAME = "Market Mover 5.xml";

	/**
	 * Ten million bytes, allocated once per test as a direct buffer. It caps the size of any file
	 * the buffer path can load.
	 */
	private static final int RAW_SRC_BUFFER_SIZE = 10000000;

	private static final String [] TEST_SPACE_AND_DOT_FILENAME_PART = { "space_and_dot_" };

	@Override
	protected void doTearDown() {
		// Deinitializing after every test keeps factory state from carrying into the next test.
		DocExtractorFactory.deInitialize();
	}

	/**
	 * Executes a format sweep test over all format test files.
	 *
	 * @throws Exception on failure
	 */
	public void testFormats() throws Exception {
		File [] testFiles = getResources().listTestFiles(TEST_FORMAT_PREFIX);
		// The two buffers are reused for every file. checkExtraction resets them outside append
		// mode, so no output carries over between files.
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		for (File testFile : testFiles) {
			// Null properties are allowed only because append mode is off. The check methods then
			// substitute an empty TreeMap.
			checkExtraction(testFile, null, false, charBuffer, byteBuffer);
		}
	}

	/**
	 * Executes an interpretation feature sweep.
	 *
	 * @throws Exception on failure
	 */
	public void testBasicExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		checkExtraction(getResources().getTestFile(BASIC_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
		checkExtraction(getResources().getTestFile(BOOKMARK_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
		checkExtraction(getResources().getTestFile(HYPERLINK_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
		checkExtraction(getResources().getTestFile(REFERENCE_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
		checkExtraction(getResources().getTestFile(HEADER_FOOTER_FRAME_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
	}

	/**
	 * Tests whitespace normalization. Ensures that tab and whitespace characters
	 * are expanded into a space character. 
	 *
	 * @throws Exception on failure
	 */
	public void testWhitespaceNormalization() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		checkExtraction(getResources().getTestFile(WHITESPACE_NORMALIZATION_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
	}

	/**
	 * Negative test: extraction of a file that does not exist.
	 *
	 * @throws Exception on failure
	 */
	public void testNegativeExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		// Only file extraction runs. populateBuffer would fail opening a missing file before any
		// extractor exists, so there is no buffer variant.
		checkFileExtraction(new File(NEGATIVE_EXTRACTION_TEST_FILENAME), null, false, charBuffer);
	}

	/**
	 * Ensures that empty documents (files with no data, or file with no
	 * extractable data) do not cause failure. This is done for embedded and
	 * non-embedded cases.
	 * 
	 * @throws Exception on failure
	 */
	public void testEmptyDocumentExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		File emptyFile = getResources().getTestFile(EMPTY_DOCUMENT_FILE_SUFFIX);
		//empty document
		checkExtraction(
		    emptyFile,
			null, false, charBuffer, byteBuffer);

		//embedded empty file 
        emptyFile = getResources().getTestFile(EMBEDDED_EMPTY_DOCUMENT_FILE_SUFFIX);
        checkExtraction(
                emptyFile,
                null, false, charBuffer, byteBuffer);
    }

	/**
	 * This test exercises the ability to extractDoc extraction on all file
	 * names, regardless of character encoding or case.
	 *
	 * @throws Exception on failure
	 */
	public void testFilePathExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		//case test
		checkExtraction(getResources().getTestFile(
				CASE_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX),
				null, false, charBuffer, byteBuffer);

		//latin test
		String oldSuffixeString = LATIN_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX;
		// These escapes put ö, å and š in place of XXX, YYY and ZZZ, so a path with non-ASCII
		// characters is made at run time. The stored fixture keeps the placeholders.
		char xString = '\u00f6';
		char yString = '\u00e5';
		char zString = '\u0161';
		String newSuffixeString = oldSuffixeString.replace("XXX", String.valueOf(xString)).replace("YYY",
		    String.valueOf(yString)).replace("ZZZ", String.valueOf(zString));

		// Only file extraction runs for the renamed copy, since the path itself is under test.
		checkExtractionWithNewTestFileName(oldSuffixeString, newSuffixeString, charBuffer);

		//unicode test
		oldSuffixeString = UNICODE_FILE_PATH_EXTRACTION_TEST_FILE_SUFFIX;
		// yString is reused for a Cyrillic letter; this name only has the XXX placeholder.
		yString = '\u044d';
		newSuffixeString = oldSuffixeString.replace("XXX", String.valueOf(yString));

		checkExtractionWithNewTestFileName(oldSuffixeString, newSuffixeString, charBuffer);
	}

	/**
	 * This test ensures that unicode content is processed correctly.
	 *
	 * @throws Exception on failure
	 */
	public void testUnicodeTextExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		checkExtraction(getResources().getTestFile(UNICODE_UTF8_TEXT_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
		checkExtraction(getResources().getTestFile(UNICODE_UTF16_TEXT_EXTRACTION_TEST_FILE_SUFFIX), null, false, charBuffer, byteBuffer);
	}

	/**
	 * Executes zip entry extraction.
	 * 
	 * @throws Exception on failure
	 */
	public void testZipExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		File testFile = getResources().getTestFile(ZIP_FILE_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		//handle the case of a zip with unknown formats
		testFile = getResources().getTestFile(ZIP_FILE_W_UNKNOWN_FORMAT_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);
	}

	/**
	 * This tests exercises extractDoc on embedded objects and external URLs.
	 *
	 * @throws Exception on failure
	 */
	public void testEmbeddedExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		
		File testFile = getResources().getTestFile(EMBEDDED_OBJECT_FILE_SUFFIX_1);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		testFile = getResources().getTestFile(EMBEDDED_OBJECT_FILE_SUFFIX_2);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		testFile = getResources().getTestFile(EMBEDDED_OBJECT_EXTERNAL_URL);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		testFile = getResources().getTestFile(EMBEDDED_OBJECT_UNKNOWN_FORMAT);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

	}

	/**
	 * Ensures that appended text is correctly extracted.
	 *
	 * @throws Exception on failure
	 */
	public void testAppendedTextExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		//basic extractDoc
		checkExtraction(getResources().getTestFile(APPENDED_TEXT_BASIC_SUFFIX), null, false, charBuffer, byteBuffer);

		//overflowing append
		checkExtraction(getResources().getTestFile(APPENDED_TEXT_OVERLOAD_1_SUFFIX), null, false, charBuffer, byteBuffer);

		//if appended part has a file format that cannot be recognized
		checkExtraction(getResources().getTestFile(ATTACHMENT_EXTRACTION_WITH_UNKNOWN_FORMAT), null, false, charBuffer, byteBuffer);

	}

	/**
	 * This tests extractDoc on various different file formats, ensuring that document
	 * properties have been properly retrieved in each case.
	 *
	 * @throws Exception on failure
	 */
	public void testPropertyExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		//test word properties
		File testFile = getResources().getTestFile(PROPERTY_TEST_WORD_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		//test ppt properties
		testFile = getResources().getTestFile(PROPERTY_TEST_PPT_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		//test excel properties
		testFile = getResources().getTestFile(PROPERTY_TEST_EXCEL_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		//test email properties
		testFile = getResources().getTestFile(EMAIL_PROPERTY_TEST_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);
	}

	/**
	 * This test ensures that appended attachments are correctly parsed. The
	 * attachment is appended to the extracted text from the Mail body.
	 *
	 * @throws Exception on failure
	 */
	public void testAttachmentExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		File testFile = getResources().getTestFile(ATTACHMENT_EXTRACTION_TEST_FILE_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

	}

	/**
	 * This tests appending text to an existing CharBuffer. The resulting
	 * CharBuffer should contain the pre existing content and the new content
	 * extracted from the document.
	 *
	 * @throws Exception on failure
	 */
	public void testAppendedMode() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		Map<String, String> docProperties = new TreeMap<String, String>();
		String preExistingContent = "pre existing content";
		setPreExistingContent(preExistingContent, charBuffer);

		//populate properties with a pre existing value to match expected
		docProperties.put("key1", "value1");
		docProperties.put("key2", "value2");


		checkExtraction(getResources().getTestFile(APPEND_MODE_FILE_SUFFIX), docProperties, true, charBuffer, byteBuffer);
	}

	/**
	 * This tests appending text to an existing CharBuffer. The buffer is filled
	 * with pre existing data such that appending the extracted text will
	 * overflow.
	 *
	 * @throws Exception on failure
	 */
	public void testOverloadedAppendedMode() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		Map<String, String> docProperties = new TreeMap<String, String>();
		StringBuilder builder = new StringBuilder(charBuffer.capacity());
		builder.append("overloaded pre existing content, many d's ");
		// Stops when the builder reaches charBuffer.capacity(), so the pre-existing text fills the
		// buffer exactly. That is the 42-char prefix plus capacity minus 42 'd's, e.g. 958 'd's
		// for a capacity of 1000, leaving no room for extracted text.
		for (int exitBeforeOverflow = builder.length(); exitBeforeOverflow <
				charBuffer.capacity(); exitBeforeOverflow++) {
			builder.append('d');
		}
		String preExistingContent = builder.toString();
		setPreExistingContent(preExistingContent, charBuffer);

		//populate properties with a pre existing value to match expected
		docProperties.put("key1", "value1");
		docProperties.put("key2", "value2");

		checkExtraction(getResources().getTestFile(OVERLOAD1_APPEND_MODE_FILE_SUFFIX), 
		                 docProperties, true, charBuffer,
		                 byteBuffer);

		//repeat test with smaller pre-existing content so as to exercise case
		//where buffer, although initially overloaded is entirely used
		preExistingContent = "pre existing content";
		// A short string after the full one restores position 0 and limit 20, so the second file
		// starts from a partly used buffer.
		setPreExistingContent(preExistingContent, charBuffer);

		//clear doc properties
		docProperties.clear();

		//populate properties with a pre existing value to match expected
		docProperties.put("key1", "value1");
		docProperties.put("key2", "value2");

		checkExtraction(getResources().getTestFile(OVERLOAD2_APPEND_MODE_FILE_SUFFIX), 
		                docProperties, true, charBuffer,
		                byteBuffer);
	}

	/**
	 * Tests simulated failure files in append mode. Failure files should not
	 * update the charBuffer content
	 * 
	 * @throws Exception on failure
	 */
	public void testNegativeAppendedMode() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		Map<String, String> docProperties = new TreeMap<String, String>();
		String preExistingContent = "pre existing content";
		setPreExistingContent(preExistingContent, charBuffer);

		//populate properties with a pre existing value to match expected
		docProperties.put("key1", "value1");
		docProperties.put("key2", "value2");

		// As in the non-append negative test, only the file path is exercised. The pre-existing
		// text and key1/key2 are expected unchanged in the output.
		checkFileExtraction(new File(NEGATIVE_APPEND_FILENAME), docProperties, true,
				charBuffer);
	}

	/**
	 * These tests execute overload extraction. The overload file is able to be
	 * successfuly extracted without error.
	 *
	 * @throws Exception on failure
	 */
	public void testOverloadExtraction() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();

		//exercise Overload
		File testFile = getResources().getTestFile(OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		//now process msg attachment overload files
		testFile = getResources().getTestFile(
				ATTACHMENT_OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX_1);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);

		testFile = getResources().getTestFile(
				ATTACHMENT_OVERLOAD_EXTRACTION_TEST_FILE_SUFFIX_2);
		checkExtraction(testFile, null, false, charBuffer, byteBuffer);
	}

	/**
	 * Executes extractDoc on every test file that is indicated to be a discovered bug
	 * file. This includes hang and crash files.
	 *
	 * @throws Exception on failure
	 */
	public void testAllBugFiles() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		String [] testFilesPattern = {
				CRASH_FILES_PREFIX,
				HANG_FILES_PREFIX
		};
		File [] testFiles = getResources().listTestFiles(testFilesPattern, true);
		for (File testFile : testFiles) {
			checkExtraction(testFile, null, false, charBuffer, byteBuffer);
		}
	}

	/**
	 * Exercises extraction of an XML file with CDATA content.
	 *
	 * @throws Exception on failure
	 */
	public void testXMLCdata() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		checkExtraction(getResources().getTestFile(XML_CDATA_TEST_FILE_NAME), null, false, charBuffer, byteBuffer);
	}

	/**
	 * Performs extractDoc on an empty input. This ensures that fatal behavior
	 * does not occur.
	 * 
	 * @throws Exception on failure
	 */
	public void testEmptyInput() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		File file = getResources().getTestFile(EMPTY_FILE_SUFFIX);
		// Guards the fixture: if it ever gained content, the test would no longer cover zero-byte
		// input.
		assertEquals("file is not empty", 0L, file.length());
		checkExtraction(file, null, false, charBuffer, byteBuffer);
	}

	/**
	 * This test ensures that files with names beginning with space_and_dot can be processed
	 * properly.
	 *
	 * @throws Exception on failure
	 */
	public void testSpaceAndDot() throws Exception {
		CharBuffer charBuffer = UtilBuffer.createTextBuffer();
		ByteBuffer byteBuffer = createByteBuffer();
		File [] testFiles = getResources().listTestFiles(TEST_SPACE_AND_DOT_FILENAME_PART, true);
		for (File testFile : testFiles) {
			checkExtraction(testFile, null, false, charBuffer, byteBuffer);
		}
	}

	/**
	 * Creates a direct ByteBuffer.
	 *
	 * @return created ByteBuffer
	 */
	private static ByteBuffer createByteBuffer() {
		return DirectBufferManager.createDirectBuffer(RAW_SRC_BUFFER_SIZE);
	}

	/**
	 * Executes extractDoc of the provided file within the context of the provided input
	 * parameters. Supports testing file and buffer extraction.
	 *
	 * @param testFile file to extract
	 * @param docProperties document properties to match (if null supplied
	 * treated as empty map)
	 * @param testAttachmentMode indicates if test should be executed in 
	 * attachment mode (not append mode)
	 * @param charBuffer buffer to extract into
	 * @param byteBuffer buffer to use for source data if buffer extraction is
	 * performed
	 * @throws IOException on failure
	 */
	private void checkExtraction(File testFile,
	                             Map<String, String> docProperties,
	                             boolean testAttachmentMode,
	                             CharBuffer charBuffer,
	                             ByteBuffer byteBuffer) throws IOException {

		//take a copy of the pre-existing content and properties in case we need
		//to replicate
		//
		//these are only needed when testing in attachment (append) mode
		String preExistingContent = null;
		TreeMap<String, String> preExistingMetadata = null;
		// Snapshots are taken only in append mode, because the file run then writes into the same
		// charBuffer and docProperties that the buffer run must start from. Append mode therefore
		// needs a non-null docProperties, since new TreeMap(null) throws NullPointerException.
		if (testAttachmentMode) {
			//take copies of pre existing values
			preExistingContent = charBuffer.toString();
			preExistingMetadata = new TreeMap<String,String>(docProperties);
		}

		checkFileExtraction(testFile, docProperties, testAttachmentMode, charBuffer);

		//restore content buffer and document properties
		if (testAttachmentMode) {
			// Puts the pre-existing text back at position 0 with its length as limit, and swaps in
			// a fresh copy of the properties, so nothing the file run appended reaches the buffer
			// run.
			setPreExistingContent(preExistingContent, charBuffer);
			docProperties = new TreeMap<String,String>(preExistingMetadata);
		}

		// Both runs are checked against the same ref file, so file and buffer extraction of one
		// document must give identical status, overflow flag, properties and text.
		checkBufferExtraction(testFile, docProperties, testAttachmentMode,
				charBuffer, byteBuffer);

	}

	/**
	 * Executes extractDoc using the specified testFile as direct input (in terms of file
	 * extraction). The extracted results are evaluated against the provided
	 * docProperties. The extracted results are also compared against
	 * expectations defined in the test file ref file.
	 *
	 * @param testFile file to extract
	 * @param docProperties document properties to match (if null supplied
	 * treated as empty map)
	 * @param testAttachmentMode indicates if test should be executed in
	 * attachment mode (not append mode)
	 * @param charBuffer buffer to extract into
	 * @throws IOException on failure
	 */
	private void checkFileExtraction(File testFile,
	                                 Map<String, String> docProperties,
	                                 boolean testAttachmentMode,
	                                 CharBuffer charBuffer)
		throws IOException {
		DocExtractor docExtractor = DocExtractorFactory.createFileExtractor(
				testFile);
		//note that document properties is not cleared in the
		//case that we are in append mode. This is because it is also verified.
		if (!testAttachmentMode) {
			//clear buffer
			charBuffer.clear();
			// clear() alone leaves limit at capacity, and formatResults reads from position to
			// limit, so stale text would be printed. Limit 0 marks the buffer empty before
			// extraction.
			charBuffer.limit(0);

			//clear document properties
			docProperties = new TreeMap<String,String>();
		}

		TextAppender textAppender = TextAppenderFactory.create(charBuffer);
		ProcessingStatus status;
		// In append mode the extractor gets no property map, so the printed properties are exactly
		// the key1 and key2 entries the test put in. Otherwise a fresh empty TreeMap receives
		// them, which is why callers may pass null here.
		if (testAttachmentMode) {
			status = docExtractor.extract(textAppender);
		} else {
			status = docExtractor.extract(textAppender, docProperties);
		}
		evaluateExtractionResults(status, charBuffer, docProperties, testFile, getResources());
	}

	/**
	 * Executes extractDoc using the specified testFile as a source buffer. The
	 * extracted results are evaluated against the provided docProperties. The
	 * extracted results are also compared against expectations defined in the
	 * test file ref file.
	 *
	 * @param testFile file to extract
	 * @param docProperties document properties to match (if null supplied
	 * treated as empty map)
	 * @param testAttachmentMode indicates if test should be executed in
	 * attachment mode (not append mode)
	 * @param charBuffer buffer to extract into
	 * @param byteBuffer buffer to use for source data
	 * @throws IOException on failure
	 */
	private void checkBufferExtraction(File testFile,
	                                   Map<String, String> docProperties,
	                                   boolean testAttachmentMode,
	                                   CharBuffer charBuffer,
	                                   ByteBuffer byteBuffer)
		throws IOException {
		//populate buffer
		populateBuffer(testFile, byteBuffer);
		DocExtractor docExtractor =
			DocExtractorFactory.createBufferExtractor(byteBuffer, testFile.getName());

		//note that document properties is not cleared in the
		//case that we are in append mode. This is because it is also verified.
		if (!testAttachmentMode) {
			//clear buffer
			charBuffer.clear();
			charBuffer.limit(0);

			//clear document properties
			docProperties = new TreeMap<String,String>();
		}
		TextAppender textAppender = TextAppenderFactory.create(charBuffer);
		ProcessingStatus status;
		if (testAttachmentMode) {
			status = docExtractor.extract(textAppender);
		} else {
			status = docExtractor.extract(textAppender, docProperties);
		}
		evaluateExtractionResults(status, charBuffer, docProperties, testFile, getResources());

	}

	/**
	 * Evaluates extracted content buffer against the test file ref.
	 *
	 * @param status processing status
	 * @param contentBuffer content buffer that should be populated
	 * @param properties properties that should be populated
	 * @param testFile test file name
	 * @param resources test resources utility
	 *
	 * @throws IOException on failure
	 */
	public static void evaluateExtractionResults(ProcessingStatus status,
	                                             CharBuffer contentBuffer,
	                                             Map<String,String> properties,
	                                             File testFile,
	                                             Resources resources)
		throws IOException {

		//check results
		String result = formatResults(status, contentBuffer, properties);
		UtilTest.assertEqualRef(testFile, result, resources);
	}

	/**
	 * Formats results into a form that can be compared against an expectation.
	 *
	 * @param status processing status
	 * @param content content buffer content
	 * @param properties properties
	 * @return formatted string
	 */
	public static String formatResults(ProcessingStatus status,
	                                   CharBuffer content,
	                                   Map<String,String> properties) {

		// CharBuffer.length() is limit minus position, and appending the buffer copies that same
		// range. The output therefore holds the readable window, including any pre-existing
		// content set at position 0.
		int textLength = content.length();
		// True only for a WARNING whose issue is EXTRACTION_BUFFER_OVERLOAD; every other status,
		// errors included, prints false.
		boolean bufferOverflow = (status.getStatus() == Status.WARNING) &&
			(status.getIssue() == Issue.EXTRACTION_BUFFER_OVERLOAD);
		StringBuilder results = new StringBuilder(textLength + 1024);
		// Layout is status line, "Overflow true|false" line, property map, then text. Any change
		// here changes the comparison with every ref file.
		results.append(status.toString());
		results.append('\n');
		results.append(String.format("Overflow %b\n", bufferOverflow));
		// Every map reaching this point from this class is a TreeMap, so keys print in sorted
		// order regardless of insertion order.
		results.append(properties.toString());
		results.append('\n');
		results.append(content);
		return  results.toString();
	}

    /**
     * This create two temporary files with new name suffixe in order to extract content.
     * And it clears these tmp files after extraction at the end of method.
     *
     * @param oldSuffixeNameFile : suffixe name of original file
     * @param newSuffixeNameFile : new suffixe name of original file  
     * @param contentBuffer      : the raw destination buffer
     *
     * @throws IOException on failure 
     */
    private void checkExtractionWithNewTestFileName(String oldSuffixeNameFile,
                                                    String newSuffixeNameFile,
                                                    CharBuffer contentBuffer)
     throws IOException {
      File tmpNameFile = null;
      File tmpNameRefFile = null;
      try {
          // new test file creation
          File nameFile = getResources().getTestFile(oldSuffixeNameFile);
          // The copy sits in the original's directory, and its name starts with "_tmp", which the
          // cleanup filter relies on. The suffix carries the renamed file name.
          tmpNameFile =
                  File.createTempFile("_tmp", 
                                      "_" + nameFile.getName().replace(oldSuffixeNameFile, newSuffixeNameFile),
                                      nameFile.getParentFile());
          FileUtil.copyFile(nameFile, tmpNameFile);

          //creates a new test ref file too.
          tmpNameRefFile = new File(tmpNameFile.getAbsolutePath() + ".ref");
          // createNewFile returns false when the file already exists; that is reported as an
          // IOException.
          if(!tmpNameRefFile.createNewFile()) {
              throw new IOException("Cannot create " + tmpNameRefFile);
          }
          // The ref is read from the test file's path with ".ref" appended, so the copy is placed
          // the same way next to the temp file.
          FileUtil.copyFile(new File(nameFile.getAbsolutePath() + ".ref"),tmpNameRefFile);

          // extraction
          checkFileExtraction(tmpNameFile, null, false, contentBuffer);

      } finally {
          // deletes temp files
          if (tmpNameFile != null) {
              // Deletes every "_tmp" file in that directory, including the ref copy and leftovers
              // from earlier runs, not only the two files made here.
              File[] tmpFiles =
                  tmpNameFile.getParentFile().listFiles(new FilenameFilter() {
                          @Override
                          public boolean accept(File dir, String name) {
                              return name.startsWith("_tmp");
                          }
                      });

              for (File tmpFile: tmpFiles) {
                  if (!tmpFile.delete()) {
                      System.err.println("Cannot delete " + tmpFile);
                  }
              }

              if (!tmpNameFile.delete()) {
                  System.err.println("Cannot delete " + tmpNameFile);
              }
          }
          if(tmpNameRefFile != null && !tmpNameRefFile.delete()) {
              System.err.println("Cannot delete " + tmpNameRefFile);
          }
      }
    
  }

	/**
	 * Populates the provided buffer with test file content. The buffer is
	 * first cleared, then the file content is pushed into the buffer.
	 *
	 * @param src src test file
	 * @param dest destination buffer
	 * @throws IOException on failure
	 */
	public static void populateBuffer(File src, ByteBuffer dest)
		throws IOException {
		byte [] readBuffer = new byte[50000];
		InputStream inputStream = new FileInputStream(src);
		try {
			// Writing starts at 0. After the loop, position returns to 0 and limit is cut to the
			// file length, so bytes left from an earlier, longer file lie beyond the limit and are
			// never read. A 0-byte file gives limit 0.
			dest.clear();
			for (int readCount = inputStream.read(readBuffer); readCount != -1;
				 readCount = inputStream.read(readBuffer)) {
				// put throws BufferOverflowException once the file exceeds the space left in dest.
				// Every file that goes through buffer extraction must fit in RAW_SRC_BUFFER_SIZE
				// bytes.
				dest.put(readBuffer, 0, readCount);
			}

			//rewind
			dest.position(0);

			//set limit to the file length
			dest.limit((int)src.length());

		} finally {
			// Closes the stream even when put throws.
			inputStream.close();
		}
	}

	/**
	 * Ensures that buffer contains only the provided pre existing content.
	 * This method has the following three postconditions:
	 *
	 * 1. position = 0
	 * 2. limit = preExistingContent.length
	 * 3. all content in the buffer should be equal to preExistingContent
	 *
	 * @param preExistingContent pre existing content string
	 * @param contentBuffer destination content buffer
	 */
	public static void setPreExistingContent(String preExistingContent,
			                                 CharBuffer contentBuffer){
		// put throws BufferOverflowException if the string is longer than the capacity. Exactly
		// capacity characters fit and leave no free space.
		contentBuffer.clear();
		contentBuffer.put(preExistingContent, 0, preExistingContent.length());
		// put left position at the end of the content. Resetting makes the content the readable
		// window, e.g. "pre existing content" gives position 0, limit 20.
		contentBuffer.position(0);
		contentBuffer.limit(preExistingContent.length());
	}
}
