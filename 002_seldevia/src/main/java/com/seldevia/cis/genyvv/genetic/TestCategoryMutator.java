/*
 * Checks the return codes of CategoryMutator's edit operations against a fixed base category. Each
 * test builds a fresh buffer and mutator over BASE_CATEGORY, so edits never carry from one test to
 * the next. Within a test the calls run in order, and each expected value depends on the edits
 * made by the calls before it. In these assertions 0 marks a call that changed nothing, 1 marks an
 * add or remove, and 2 marks a changed value.
 */
package com.seldevia.cis.genyvv.genetic;

import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticCategory;
import com.seldevia.cis.genyvv.genetic.taxonomy.Keyword;
import com.seldevia.cis.genyvv.genetic.taxonomy.Pattern;
import com.seldevia.cis.genyvv.genetic.taxonomy.Sequence;
import com.seldevia.cis.genyvv.genetic.taxonomy.Threshold;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.TaxonomyException;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestCategoryMutator extends GenyvvTestCase {
	/**
	 * Holds two keywords, two sequences and two patterns, whose names are the ones the tests
	 * re-add, remove or change.
	 */
	private static final GeneticCategory BASE_CATEGORY;
	/**
	 * Has the same identifier, name and thresholds as BASE_CATEGORY but null element arrays; it is
	 * only used to build each test's buffer.
	 */
	private static final GeneticCategory BLANK_CATEGORY;
	static {
		Threshold candidate = new Threshold(40);
		Threshold target = new Threshold(80);

		Keyword k1 = new Keyword("word1", 10, true);
		Keyword k2 = new Keyword("word2", 10, true);
		Keyword[] keywords = {k1, k2};
		Sequence s1 = new Sequence("phrase1", 10, 3, true, true);
		Sequence s2 = new Sequence("phrase2", 10, 3, true, true);
		Sequence[] sequences = {s1, s2};
		Pattern p1 = new Pattern("pattern1", 10);
		Pattern p2 = new Pattern("pattern2", 20);
		Pattern[] patterns = {p1, p2};

		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		BASE_CATEGORY = new GeneticCategory(ID, "cat1", candidate, target, keywords, sequences, patterns);
		BLANK_CATEGORY = new GeneticCategory(ID, "cat1", candidate, target, null, null, null);
	}

	public void testAddKeyword() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		Keyword k1 = new Keyword("word1", 20, false);
		// Returns 0 even though the second and third arguments differ from the stored word1, so an
		// existing name alone blocks the add.
		assertEquals("re add", 0, mutator.addKeyword(k1));
		Keyword k3 = new Keyword("word3", 10, true);
		assertEquals("first add", 1, mutator.addKeyword(k3));
		// The same keyword added a second time returns 0, showing the first add is kept by the
		// mutator.
		assertEquals("duplicate add", 0, mutator.addKeyword(k3));
	}

	public void testAddSequence() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		Sequence s1 = new Sequence("phrase1", 20, 8, false, false);
		// As with keywords, a matching name is enough to reject the add, whatever the other values
		// are.
		assertEquals("re add", 0, mutator.addSequence(s1));
		Sequence s3 = new Sequence("phrase3", 10, 3, true, true);
		assertEquals("first add", 1, mutator.addSequence(s3));
		assertEquals("duplicate add", 0, mutator.addSequence(s3));
	}

	public void testAddPattern() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		Pattern p1 = new Pattern("pattern1", 32);
		// pattern1 already exists with value 10, so adding it with 32 is still refused.
		assertEquals("re add", 0, mutator.addPattern(p1));
		Pattern p3 = new Pattern("pattern3", 12);
		assertEquals("first add", 1, mutator.addPattern(p3));
		assertEquals("duplicate add", 0, mutator.addPattern(p3));
	}

	public void testRemoveKeyword() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		assertEquals("unknown", 0, mutator.removeKeyword("unknown"));
		assertEquals("remove", 1, mutator.removeKeyword("word1"));
		// Removing word1 again returns 0 because the previous call already took it out.
		assertEquals("re remove", 0, mutator.removeKeyword("word1"));
	}

	public void testRemoveSequence() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		assertEquals("unknown", 0, mutator.removeSequence("unknown"));
		assertEquals("remove", 1, mutator.removeSequence("phrase1"));
		assertEquals("re remove", 0, mutator.removeSequence("phrase1"));
	}

	public void testRemovePattern() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		assertEquals("unknown", 0, mutator.removePattern("unknown"));
		assertEquals("remove", 1, mutator.removePattern("pattern1"));
		assertEquals("re remove", 0, mutator.removePattern("pattern1"));
	}

	public void testChangeKeywordConfidence() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		// Base value is 10, so moving to 1 is a change (2); asking for 1 again finds nothing to
		// change (0).
		assertEquals("change", 2, mutator.changeKeywordConfidence("word1", 1));
		assertEquals("rechange", 0, mutator.changeKeywordConfidence("word1", 1));
		// The expected codes show that 400, asked right after 200, is treated as no change, so
		// both large requests leave the same stored value.
		assertEquals("high", 2, mutator.changeKeywordConfidence("word1", 200));
		assertEquals("rehigh", 0, mutator.changeKeywordConfidence("word1", 400));
	}

	public void testChangeSequenceConfidence() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		assertEquals("change", 2, mutator.changeSequenceConfidence("phrase1", 1));
		assertEquals("rechange", 0, mutator.changeSequenceConfidence("phrase1", 1));
		assertEquals("high", 2, mutator.changeSequenceConfidence("phrase1", 200));
		assertEquals("rehigh", 0, mutator.changeSequenceConfidence("phrase1", 400));
	}

	public void testChangePatternConfidence() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		assertEquals("change", 2, mutator.changePatternConfidence("pattern1", 1));
		assertEquals("rechange", 0, mutator.changePatternConfidence("pattern1", 1));
		assertEquals("high", 2, mutator.changePatternConfidence("pattern1", 200));
		assertEquals("rehigh", 0, mutator.changePatternConfidence("pattern1", 400));
	}

	public void testChangeCandidateThreshold() throws TaxonomyException {
		CategoryBuffer buffer = new CategoryBuffer(BLANK_CATEGORY, null);
		CategoryMutator mutator = new CategoryMutator(BASE_CATEGORY, null, null, buffer);

		// The candidate threshold starts at 40, so 1 differs (2); the later 200 after 100 again
		// yields 0, matching the confidence cases.
		assertEquals("change", 2, mutator.changeCandidateThreshold(1));
		assertEquals("rechange", 0, mutator.changeCandidateThreshold(1));
		assertEquals("high", 2, mutator.changeCandidateThreshold(100));
		assertEquals("rehigh", 0, mutator.changeCandidateThreshold(200));
	}
}
