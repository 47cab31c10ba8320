package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.linguistic.Language;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UtilTest {

	private static final String PROP_TEST_UPDATE_REFERENCE_FILES = "cis.test.updateRef";
	private static final String PROP_TEST_DISABLED_UNIT_TESTS = "cis.test.testDisabledUnitTests";

	/**
	 * Read once when the class loads. When true, every reference comparison first overwrites the
	 * reference file with the current result, so the check then compares the result with its own
	 * copy.
	 */
	public static final boolean UPDATE_REFERENCE_FILES = Boolean.getBoolean(PROP_TEST_UPDATE_REFERENCE_FILES);

	static {
		if (UPDATE_REFERENCE_FILES) {
			System.out.println("\n\n== UPDATING REFERENCE FILES ==\n\n\n");
		}
	}

	// given a file name test_xxx_<lang_code>.* return the language corresponding
	// to the lang_code
	// example: test_xxx_de.txt => German
	// if no language code is recognized, null is returned
	public static Language extractLanguage(File testFile) {
		String fileName = testFile.getName();

		// Only the text after the last underscore counts, up to the next dot or '[': "test_xxx_de.txt"
		// gives "de". A name without an underscore gives null.
		int underscoreIndex = fileName.lastIndexOf('_');
		if (underscoreIndex == -1)
			return null;
		// the language code ends at the next '.' or '[' (or at the end of the name)
		int endIndex = fileName.indexOf('.', underscoreIndex);
		int bracketIndex = fileName.indexOf('[', underscoreIndex);
		if (bracketIndex != -1 && (endIndex == -1 || bracketIndex < endIndex))
			endIndex = bracketIndex;
		if (endIndex == -1)
			endIndex = fileName.length();
		return Language.parseLanguage(fileName.substring(underscoreIndex + 1, endIndex));
	}

	// given a file name test_xxx_<lang_code>[<size>].* return the size corresponding
	// to the <size>
	// example: test_xxx_de.txt => defaultSlidingWindowSize
	// if no size is recognized, defaultSlidingWindowSize is returned
	public static int extractSlidingWindowSize(File testFile, int defaultSlidingWindowSize) {
		String testFileName = testFile.getName();

		// The last '[' is used: "test_x_de[5].txt" gives 5. A missing '[' or ']' falls back to the
		// default, but non-numeric text between them throws instead.
		int startIndex = testFileName.lastIndexOf('[');
		if (startIndex == -1) {
			return defaultSlidingWindowSize;
		}
		int endIndex = testFileName.indexOf(']', startIndex);
		if (endIndex == -1) {
			return defaultSlidingWindowSize;
		}
		try {
			return Integer.parseInt(testFileName.substring(startIndex + 1, endIndex));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid sliding window size in test file name [" + testFile + "]");
		}
	}

	/**
	 * The test file is looked up with false, then the comparison runs as for a File.
	 */
	public static void assertEqualRef(String testFileName, String result, Resources resources) throws IOException {
		// the file could be in src (if the test file was copied) or resources (if it was not copied)
		File file = resources.getTestFile(testFileName, false);
		assertEqualRef(file, result, resources);
	}

	public static void assertEqualRef(File testFile, String result, Resources resources) throws IOException {

		// write the result back to the results folder
		File resultFile = resources.getResultFile(testFile);
		// The result is written before comparing, so it stays available for inspection when the
		// assertion fails.
		FileUtil.writeFile(resultFile, result);

		File referenceFile = resources.getReferenceFile(testFile);

		// This must come before the isFile check, so that in update mode a missing reference is
		// created rather than reported.
		updateReferenceFileIfNeeded(referenceFile, result);

		if (referenceFile.isFile()) {

			String expectedResult = FileUtil.readText(referenceFile);
			String diff = UtilComparison.diff(expectedResult, result);
			Assert.assertNull("For file=" + testFile + " (ref=" + referenceFile + ")\n" + diff, diff);

		} else {
			Assert.fail("Reference file " + referenceFile + " not found\n");
		}
	}

	/**
	 * Collects every mismatch and fails once at the end, so one bad file does not hide the others.
	 * The two arrays must have the same length.
	 */
	public static void assertEqualRef(File[] testFiles, String[] results, boolean writeResults, Resources resources) throws IOException {
		Assert.assertEquals(testFiles.length, results.length);

		StringBuilder errorMsg = new StringBuilder(100);

		for (int i = 0; i < testFiles.length; i++) {
			File file = testFiles[i];

			String result = results[i];

			if (writeResults) {
				// write the result back to the results folder
				File resultFile = resources.getResultFile(file);
				FileUtil.writeFile(resultFile, result);
			}

			File referenceFile = resources.getReferenceFile(file);

			updateReferenceFileIfNeeded(referenceFile, result);

			if (referenceFile.isFile()) {

				String expectedResult = FileUtil.readText(referenceFile);
				String diff = UtilComparison.diff(expectedResult, result);
				if (diff != null) {
					errorMsg.append("For file=").append(file).append(" (ref=").append(referenceFile).append(")\n  ").append(UtilComparison.diff(expectedResult, result));
				}
			} else {
				errorMsg.append("Reference file ").append(referenceFile).append(" not found\n");
			}
		}

		if (errorMsg.length() > 0) {
			Assert.fail(errorMsg.toString());
		}
	}

	public static void assertEqualRefXml(String testFileName, File result, Resources resources) throws Exception {

		// compare the DOM trees of the result and the reference

		final File reference = resources.getReferenceFile(resources.getTestFile(testFileName, false));

		// In update mode the reference receives the raw text of the result file before both are
		// parsed.
		updateReferenceFileIfNeeded(reference, FileUtil.readText(result));

		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		
		Document resultDoc = builder.parse(result);
		Document referenceDoc = builder.parse(reference);
		
		Node resultNode = resultDoc.getDocumentElement();
		Node referenceNode = referenceDoc.getDocumentElement();
	    // isEqualNode also compares whitespace text nodes and attributes, so formatting
	    // differences count as a mismatch.
	    Assert.assertTrue("different dom trees", resultNode.isEqualNode(referenceNode));
	}

	public static void assertEqualRefFile(String testFileName, File result, Resources resources) throws IOException {
		// the file could be in src (if the test file was copied) or resources (if it was not copied)
		File file = resources.getTestFile(testFileName, false);
		String resultValue = FileUtil.readText(result);
		UtilTest.assertEqualRef(file, resultValue, resources);
	}

	/**
	 * "a.b.FooTest" gives "FooTest". A name without a dot is returned as is.
	 */
	public static String getTestName(Class<?> testClass) {
		String testName = testClass.getName();
		int lastDotIndex = testName.lastIndexOf('.');
		return lastDotIndex == -1 ? testName : testName.substring(lastDotIndex + 1);
	}

	/**
	 * Returns true, meaning skip, unless the system property is set to true. The message may be
	 * null.
	 */
	public static boolean isSkippedTest(String message) {

		// JUnit does not provide a model for skipping a test
		// So just print an alert message

		if (!Boolean.getBoolean(PROP_TEST_DISABLED_UNIT_TESTS)) {
			System.out.println("*************************************************************");
			final StackTraceElement stackTraceElement = getTestMethod();
			System.out.println(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + "() is DISABLED.");
			if (message != null) {
				System.out.println(message);
			}
			System.out.println("Use JVM argument -D" + PROP_TEST_DISABLED_UNIT_TESTS + "=true to activate it.");
			System.out.println("*************************************************************");
			return true;
		}
		return false;
	}

	/**
	 * Walks the current stack from the top and returns the first frame whose class extends
	 * TestCase. Assert.fail throws, so the final return is never reached.
	 */
	private static StackTraceElement getTestMethod() {
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement stackTraceElement : stackTrace) {
			Class<?> clazz = null;
			try {
				clazz = Class.forName(stackTraceElement.getClassName());
			} catch (ClassNotFoundException e) {
				// unlikely
				assert false : "Unexpected exception " + e;
			}
			if (TestCase.class.isAssignableFrom(clazz)) {
				return stackTraceElement;
			}
		}

		Assert.fail("The calling test class is not found in the stack trace:\n" + Arrays.asList(stackTrace));
		return null;
	}

	private static void updateReferenceFileIfNeeded(File referenceFile, String referenceContent) throws IOException {
		if (UPDATE_REFERENCE_FILES) {
			FileUtil.writeFile(referenceFile, referenceContent);
		}
	}

}
