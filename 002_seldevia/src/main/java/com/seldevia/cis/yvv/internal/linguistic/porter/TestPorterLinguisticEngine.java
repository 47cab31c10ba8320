package com.seldevia.cis.yvv.internal.linguistic.porter;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticEngineFactory;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.util.buffer.BufferUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.List;

/**
 * Linguistic engine unit-tests.
 * 
 */
public class TestPorterLinguisticEngine extends YvvTestCase {

	/**
	 * Test content language detection.
	 * @throws Exception Unexpected error if test failure.
	 */
	public void testLanguageDetection()
		throws Exception
	{
		CISProperties externalized = new CISProperties();

		// An empty property set is validated first so the factory accepts it.
		LinguisticProperty.validate(externalized);

		// The cast fails with ClassCastException if the factory picks another engine for this
		// configuration.
		PorterLinguisticEngine linguisticEngine = (PorterLinguisticEngine) LinguisticEngineFactory.create(externalized);

		// One buffer is reused for every file; putText is relied on to reset it each time.
		CharBuffer textBuffer = UtilBuffer.createTextBuffer();

		File[] testFiles = getResources().listTestFiles(new String[] { "_language_detection_" }, true);
		// Fails when no resource matches, so the test cannot pass without checking anything.
		assertTrue("No test file", testFiles != null && testFiles.length != 0);
		for (File textFile : testFiles) {
			checkLanguageDetection(textFile, linguisticEngine, textBuffer);
		}
	}

	/**
	 * Test tokenization.
	 * @throws Exception Unexpected error if test failure.
	 */
	public void testTokenization()
		throws Exception
	{
		CISProperties externalized = new CISProperties();

		LinguisticProperty.validate(externalized);

		PorterLinguisticEngine linguisticEngine = (PorterLinguisticEngine) LinguisticEngineFactory.create(externalized);

		CharBuffer textBuffer = UtilBuffer.createTextBuffer();

		File[] testFiles = getResources().listTestFiles(new String[] { "_tokenization_" }, true);
		assertTrue("No test file", testFiles != null && testFiles.length != 0);
		for (File textFile : testFiles) {
			checkTokenization(textFile, textBuffer, linguisticEngine);
		}
	}

	/**
	 * Perform content language detection tests.
	 * @param textFile File name (relative to test resources directory) that contains text to analyse.
	 * @param linguisticEngine Linguistic engine to test.
	 * @param textBuffer Text buffer for test. Can be reused.
	 * @throws IOException I/O failure while perform tests or create test resources.
	 * @throws LinguisticException See message for details.
	 */
	private void checkLanguageDetection(
		File textFile,
		PorterLinguisticEngine linguisticEngine,
		CharBuffer textBuffer)
		throws IOException, LinguisticException
	{
		// The reference files must hold UNKNOWN, the only value this engine returns.
		BufferUtil.putText(FileUtil.readText(textFile), textBuffer);
		Language language = linguisticEngine.detectTextLanguage(textBuffer);
		UtilTest.assertEqualRef(
			textFile,
			language.toString(),
			getResources());
	}

	/**
	 * Perform tokenization tests.
	 * @param testFile Test file.
	 * @param textBuffer Text buffer for test. Can be reused.
	 * @param linguisticEngine Linguistic engine to test.
	 * @throws IOException I/O failure while perform tests or create test resources.
	 * @throws LinguisticException See message for details.
	 */
	private void checkTokenization(
		File testFile,
		CharBuffer textBuffer,
		PorterLinguisticEngine linguisticEngine)
		throws IOException, LinguisticException
	{
		StringBuilder resultBuilder = new StringBuilder();

		TokenizationTestInput tokTestInput = new TokenizationTestInput(testFile);

		Language docLanguage = tokTestInput.m_language;
		// Detection here gives UNKNOWN again, so tokenizing falls back to the configured default
		// language.
		if (docLanguage == Language.UNKNOWN) {
			BufferUtil.putText(tokTestInput.m_text, textBuffer);
			docLanguage = linguisticEngine.detectTextLanguage(textBuffer);
		}
		resultBuilder.append("Document language: ").append(docLanguage);

		List<String> words;
		
		//	Test with stemming enabled
		words = linguisticEngine.tokenizePhrase(tokTestInput.m_text, docLanguage, true);
		// Stemmed and unstemmed tokens go into one reference text, so a change in either output
		// alters the comparison.
		resultBuilder.append("\n\nTokens (stemming enabled):\n").append(words);

		//	Test with stemming disabled
		words = linguisticEngine.tokenizePhrase(tokTestInput.m_text, docLanguage, false);
		resultBuilder.append("\n\nTokens (stemming disabled):\n").append(words);

		// Compare with reference.
		UtilTest.assertEqualRef(
			testFile,
			resultBuilder.toString(),
			getResources());
	}

	/**
	 * Test input of a tokenization test.
	 */
	private static class TokenizationTestInput {

		/** Section in test input file. */
		private enum Section {
			/** Text. */
			TEXT,
			/** Language. */
			LANGUAGE,
		}

		/** Contained text. */
		private final String m_text;
		/** Contained language. */
		private final Language m_language;

		/**
		 * Constructor.
		 * @param testFile Test file.
		 * @throws IOException I/O failure while performing or creating test resources.
		 */
		private TokenizationTestInput(File testFile)
			throws IOException
		{
			// UTF-8 is explicit so the result does not depend on the platform's default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(testFile),"utf-8"));
			try {

				Section section = null;
				StringBuilder textBuilder = new StringBuilder();
				Language language = null;

				String line;
				while ((line = reader.readLine()) != null) {

					// Process line.
					line = line.trim();

					// Blank lines are skipped even inside the text section, so paragraph breaks
					// are lost.
					if (line.length() == 0) {
						// Skip next lines of process.
						continue;
					}

					// Headers are matched after trimming and ignoring case; lines before any
					// header are ignored.
					if (line.equalsIgnoreCase("# text")) {
						// New section.
						section = Section.TEXT;
						continue;
					}
					if (line.equalsIgnoreCase("# language")) {
						// New section.
						section = Section.LANGUAGE;
						continue;
					}

					if (section != null) {

						// Process current section.
						switch (section) {

							case TEXT :

								// Lines are joined by a single newline, with none at the end.
								if (textBuilder.length() != 0) {
									textBuilder.append("\n");
								}
								textBuilder.append(line);
								break;

							case LANGUAGE :

								// The last language line wins. DEFAULT is rejected, but UNKNOWN is
								// allowed and triggers detection.
								language = Language.parseLanguage(line);
								if (language == Language.DEFAULT) {
									throw new IOException("Invalid language=" + language);
								}
								break;
						}
					}
				}

				// Validate content.
				if (language == null) {
					// A missing language section is an error, while a missing text section gives
					// an empty text.
					throw new IOException("Missing language");
				}

				// Mapping.
				m_text = textBuilder.toString();
				m_language = language;
			}
			finally {
				// Runs on every path, including parse errors.
				reader.close();
			}
		}
	}
}
