package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A test suite for the {@link MERuleParser} class.
 */
public class TestMetadataExtractionRuleParser extends YvvTestCase
{
	/**
	 * Test some simple parsing operations.
	 * @throws Exception if an unexpected exception occurs
	 */
	public void testParsing() throws Exception
	{
		final File[] files = getResources().listTestFiles();
		// Fails when the resource folder is empty, so the test cannot pass without checking
		// anything.
		assertTrue("no test file found", files.length > 0);
		for (final File file : files)
		{
			checkParsing(file);
		}
	}

	/**
	 * Checks that the given {@code meRulesXML} parses correctly
	 * @param meRulesXML
	 * @throws IOException
	 * @throws MERuleDefinitionException
	 */
	private void checkParsing(final File meRulesXML) throws IOException, MERuleDefinitionException
	{
		// Initialization
		final MERuleParser parser = new MERuleParser();
		final InputStream stream = new FileInputStream(meRulesXML);
		try
		{
			// Execute
			final MEMainRule meRule = parser.parse(stream, "test");

			// Check result
			UtilTest.assertEqualRef(meRulesXML, meRule.toString(), getResources());
		}
		finally
		{
			// Closed in finally so that a parse error or a failed comparison does not leave the
			// file open.
			stream.close();
		}
	}
}
