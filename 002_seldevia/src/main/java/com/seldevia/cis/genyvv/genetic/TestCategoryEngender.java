/*
 * Runs CategoryEngender through a full series of generations. The test builds a one-category
 * Genome, loads a configuration, and starts the engender with a fixed Random seed. It then calls
 * createNextCategories until hasNext turns false. The CategoryBuffer is shared: the engender fills
 * it with each generation's individuals, and the test reads its size and clears it between
 * generations. reset must come before the first createNextCategories, and one addBestResult is fed
 * in after the first generation.
 */
package com.seldevia.cis.genyvv.genetic;

import com.seldevia.cis.genyvv.GenYVVConfiguration;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticCategory;
import com.seldevia.cis.genyvv.genetic.taxonomy.Keyword;
import com.seldevia.cis.genyvv.genetic.taxonomy.Pattern;
import com.seldevia.cis.genyvv.genetic.taxonomy.Sequence;
import com.seldevia.cis.genyvv.genetic.taxonomy.Threshold;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public class TestCategoryEngender extends GenyvvTestCase
{
	/**
	 * Builds the starting genome from one category holding three keywords, three sequences and
	 * three patterns, with integer arguments 1, 2 and 3 so the entries differ.
	 */
	private Genome createGenome()
	{
		Keyword k1 = new Keyword("word1", 1, false);
		Keyword k2 = new Keyword("word2", 2, false);
		Keyword k3 = new Keyword("word3", 3, false);
		Sequence s1 = new Sequence("phrase1", 1, 2, false, false);
		Sequence s2 = new Sequence("phrase2", 2, 2, false, false);
		Sequence s3 = new Sequence("phrase3", 3, 2, false, false);
		Pattern p1 = new Pattern("pattern1", 1);
		Pattern p2 = new Pattern("pattern2", 2);
		Pattern p3 = new Pattern("pattern3", 3);
		List<Keyword> keywords = Arrays.asList(new Keyword[] {k1, k2, k3});
		List<Sequence> sequences = Arrays.asList(new Sequence[] {s1, s2, s3});
		List<Pattern> patterns = Arrays.asList(new Pattern[] {p1, p2, p3});

		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		Genome.GenomeCategory category = new Genome.GenomeCategory(
			ID,
			keywords,
			sequences,
			patterns
		);

		return new Genome(new Genome.GenomeCategory[] {category});
	}

	public void testGenerations() throws Exception
	{
		Threshold candidate = new Threshold(10);
		Threshold target = new Threshold(10);
		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		GeneticCategory blankCategory = new GeneticCategory(
			ID,
			"Name",
			candidate,
			target,
			null,
			null,
			null
		);
		CategoryBuffer buffer = new CategoryBuffer(blankCategory, null);

		Properties parent = new Properties();
		// The path is relative to the working directory, so the test only finds this file when run
		// from the project root.
		FileInputStream parentIn = new FileInputStream(new File("config/genyvv.properties").getAbsoluteFile());
		try {
			parent.load(parentIn);
		} finally {
			parentIn.close();
		}
		// Passing the base properties as defaults means keys absent from the test resource file
		// fall back to the base file's values.
		Properties properties = new Properties(parent);
		FileInputStream testIn = new FileInputStream(getResources().getTestFile("genyvv.properties"));
		try {
			properties.load(testIn);
		} finally {
			testIn.close();
		}
		GenYVVConfiguration configuration = new GenYVVConfiguration(properties);

		// The fixed seed makes the random choices repeat from run to run, so the buffer sizes and
		// generation count are reproducible.
		CategoryEngender engender = new CategoryEngender(
			ID,
			"Name",
			new Random(3214569874563210654L),
			buffer,
			configuration
		);
		Genome genome = createGenome();
		engender.reset(genome, null);

		// A null previous list is how the first generation is requested, before any results exist.
		engender.createNextCategories(null);
		assertTrue("individual count", buffer.getSize() >= 30);
		engender.addBestResult(
			new CategoryResult(
				buffer.getCategory(0),
				1,
				GenYVVConfiguration.ScorePolicy.BALANCED,
				0.9,
				0.9
			)
		);

		// These two individuals are captured before the loop clears the buffer and are passed back
		// as the previous generation on every later call.
		List<GeneticCategory> previous = new ArrayList<GeneticCategory>(Arrays.asList(new GeneticCategory[] {
			buffer.getCategory(1), buffer.getCategory(2)
		}));
		// Starts at 1 because the first generation was already produced above, so the expected 10
		// means nine more passes of the loop.
		int generation = 1;
		while (engender.hasNext()) {
			buffer.clear();
			engender.createNextCategories(previous);
			assertTrue("individual count", buffer.getSize() >= 30);
			generation++;
		}
		assertEquals("generation count", 10, generation);
	}
}
