/*
 * Checks PhraseMatcher against hand-worked word sequences, both for phrases whose words must
 * appear in order and for phrases whose words may appear in any order. Each case goes through
 * checkPhraseMatch on fresh factory state. computeKeywordHits tokenizes the text, registers every
 * word as a keyword atom and fills a HitArray with WordMatcher. A single phrase atom is then
 * created, and PhraseMatcher adds that phrase's hits to the same array. Expected values are the
 * word positions where a reported phrase occurrence starts, and null means the phrase must have no
 * hit list at all.
 */
package com.seldevia.cis.yvv.internal.matching;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.pattern.TestPatternMatcher;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PhraseAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.TextStripper;
import com.seldevia.cis.yvv.util.buffer.BufferUtil;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestPhraseMatcher extends YvvTestCase
{
	/**
	 * English document descriptor handed to every WordMatcher run in computeKeywordHits.
	 */
	private static final DocInfo ENGLISH_DOC = new DocInfo("", "", Language.ENGLISH);
	
	public void testPhraseMatchingInOrder() throws Exception
	{
		// One buffer serves every case; computeKeywordHits writes each new text into it with
		// BufferUtil.putText before matching.
		CharBuffer textBuffer = UtilBuffer.createTextBuffer();
		// With proximity 1 the phrase words must sit next to each other, which is why "a x b"
		// below gets no hit, yet "wordA   wordB" still matches at 0 despite the extra spaces.
		checkPhraseMatchInOrder("wordA wordB", 1, "wordA   wordB", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "a b x", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "x a b", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "a a", null, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "b x", null, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "a a x b", null, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "b b x a", null, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "b a", null, textBuffer);
		// "b a b" matches at 1: the leading b cannot start the phrase, and the a at 1 is followed
		// directly by the b at 2.
		checkPhraseMatchInOrder("a b", 1, "b a b", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "x b a", null, textBuffer);
		checkPhraseMatchInOrder("a b", 1, "a x b", null, textBuffer);
		checkPhraseMatchInOrder("a b c", 1, "c b a b c", new Integer[] { 2 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 1, "c b b c", null, textBuffer);
		// Proximity 3 lets consecutive phrase words be up to three positions apart. "a x b x x c"
		// puts a, b and c at 0, 2 and 5, with each gap at most 3, so it matches. "a x b x x x c"
		// puts c four positions after b, so it gets no hit.
		checkPhraseMatchInOrder("a b c", 3, "c a b c", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a x b x x c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a x x b x c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a x x b x x c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a x b x x x c", null, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a x x x b c", null, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "b x x a c", null, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a a b c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a b b c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a b c c", new Integer[] { 0 }, textBuffer);
		// Two starts are expected, 0 and 1, because a0-b2-c4 and a1-b3-c5 can be formed from
		// disjoint words.
		checkPhraseMatchInOrder("a b c", 3, "a a b b c c", new Integer[] { 0, 1 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a a b b c x x c", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a b a x b c", new Integer[] { 2 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "x a x a b a c b c", new Integer[] { 1, 5 }, textBuffer);
		// The first start is 1 rather than 3 because the a at 1 is within three positions of the b
		// at 4, so the earliest usable a is reported; the separate occurrence at 6 follows.
		checkPhraseMatchInOrder("a b c", 3, "x a x a b c a b c", new Integer[] { 1, 6 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "a b a c b x a c c", new Integer[] { 0, 2 }, textBuffer);
		checkPhraseMatchInOrder("a b c", 3, "x a c a b b x x c x", new Integer[] { 3 }, textBuffer);
		checkPhraseMatchInOrder("to be or not to be", 1, "to be or not", null, textBuffer);
		// The phrase occurs again at 4, but that occurrence shares "to be" at 4 and 5 with the one
		// at 0, so only 0 is expected. The next case, with two occurrences that share no word,
		// expects both 0 and 6.
		checkPhraseMatchInOrder("to be or not to be", 1, "to be or not to be or not to be", new Integer[] {0}, textBuffer);
		checkPhraseMatchInOrder("to be or not to be", 1, "to be or not to be to be or not to be", new Integer[] {0, 6}, textBuffer);
		checkPhraseMatchInOrder("to be or not to be", 1, "to be or not to be or not to be to be", new Integer[] {0}, textBuffer);
		checkPhraseMatchInOrder("a b a", 3, "b a b a", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchInOrder("a b a", 3, "b a", null, textBuffer);
		checkPhraseMatchInOrder("a b a", 3, "a x b x b a a", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchInOrder("a b c a", 3, "a b a c b a c a", new Integer[] { 0, 2 }, textBuffer);
		checkPhraseMatchInOrder("a b c a", 3, "a b a c x b x a c a", new Integer[] { 2 }, textBuffer);
		checkPhraseMatchInOrder("a b b a", 3, "a a b b a b a", new Integer[] { 0 }, textBuffer);
	}
	
	public void testPhraseMatchingNoOrder() throws Exception
	{
		CharBuffer textBuffer = UtilBuffer.createTextBuffer();
		checkPhraseMatchNoOrder("a b", 1, "a b", new Integer[] { 0 }, textBuffer);
		// Without order, "b a" matches the phrase "a b", and the hit is recorded at the first word
		// of the group, 0.
		checkPhraseMatchNoOrder("a b", 1, "b a", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchNoOrder("a b", 1, "x b a", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchNoOrder("a b", 1, "a", null, textBuffer);
		checkPhraseMatchNoOrder("a b", 1, "a x b", null, textBuffer);
		checkPhraseMatchNoOrder("a b", 1, "a a x b", null, textBuffer);
		checkPhraseMatchNoOrder("a b", 1, "b b x a", null, textBuffer);
		checkPhraseMatchNoOrder("a b c", 1, "x c a b x", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 1, "x c a c x", null, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "a x c x x b", new Integer[] { 0 }, textBuffer);
		// For unordered phrases the expectations bound the spread of the whole group. "x a x x x x
		// b c" spans positions 1 to 7 and matches, while "b x x a x x x c" spans 0 to 7 and does
		// not.
		checkPhraseMatchNoOrder("a b c", 3, "x a x x x x b c", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "b x x a x x x c", null, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "a x x b x a x x c", new Integer[] { 3 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "a c a b", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "x a b b c", new Integer[] { 1 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "c b a a", new Integer[] { 0 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "b b a a c c", new Integer[] { 0, 1 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "b a b c b a c", new Integer[] { 0, 2 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "b a b x a x x x c", new Integer[] { 2 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "x a x a c a b c b", new Integer[] { 1, 3 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "a b a c b x a c c", new Integer[] { 0, 2 }, textBuffer);
		checkPhraseMatchNoOrder("a b c", 3, "x c x b x b x c x x a x", new Integer[] { 5 }, textBuffer);
		checkPhraseMatchNoOrder("to be or not to be", 1, "to be or not", null, textBuffer);
		checkPhraseMatchNoOrder("to be or not to be", 1, "to be or not to be or not to be", new Integer[] {0}, textBuffer);
		checkPhraseMatchNoOrder("to be or not to be", 1, "to be or not to be to be or not to be", new Integer[] {0, 6}, textBuffer);
		// Unlike the ordered case with the same text, a second hit at 6 is expected, because words
		// 6 to 11 ("or not to be to be") hold the phrase words in another order.
		checkPhraseMatchNoOrder("to be or not to be", 1, "to be or not to be or not to be to be", new Integer[] {0, 6}, textBuffer);
		checkPhraseMatchNoOrder("a b a", 3, "b a b a", new Integer[] { 0 }, textBuffer);
		// No hit is expected because "b a" has one a where the phrase needs two.
		checkPhraseMatchNoOrder("a b a", 3, "b a", null, textBuffer);
		checkPhraseMatchNoOrder("a b a", 3, "b x a x b x a a a", new Integer[] { 0, 4 }, textBuffer);
		checkPhraseMatchNoOrder("a b a", 3, "b x a x b x x a a a b a", new Integer[] { 2, 8 }, textBuffer);
		checkPhraseMatchNoOrder("a b c a", 3, "a b a c b a c a", new Integer[] { 0, 4 }, textBuffer);
		checkPhraseMatchNoOrder("a b c a", 3, "a b a c x b x a c a", new Integer[] { 0, 5 }, textBuffer);
	}
	
	private void checkPhraseMatchInOrder(String phrase, int proximity, String text, Integer[] expectedPhraseIndexes, CharBuffer textBuffer)
		throws Exception
	{
		checkPhraseMatch(phrase, true, proximity, text, expectedPhraseIndexes, textBuffer);
	}
	
	private void checkPhraseMatchNoOrder(String phrase, int proximity, String text, Integer[] expectedPhraseIndexes, CharBuffer textBuffer)
		throws Exception
	{
		checkPhraseMatch(phrase, false, proximity, text, expectedPhraseIndexes, textBuffer);
	}
	
	/**
	 * New properties, support data and factory are built on each call so atoms from earlier cases
	 * stay out of this run. The assertion that exactly one phrase is registered confirms this
	 * before that phrase's atom index is read.
	 */
	private void checkPhraseMatch(String phrase, boolean order, int proximity, String text, Integer[] expectedPhraseIndexes, CharBuffer textBuffer)
		throws Exception
	{
		CISProperties properties = new CISProperties();
		ClassificationProperty.validate(properties);
		TaxoSupportData taxoSupportData = new TaxoSupportData(properties);
		NodeFactoryImpl nodeFactory = new NodeFactoryImpl(taxoSupportData);
		HitArray beHits = computeKeywordHits(text, nodeFactory, textBuffer);
		
		Collection<PhraseAtomImpl> phrases = new ArrayList<PhraseAtomImpl>(1);
		phrases.add(createPhrase(phrase, order, proximity, nodeFactory));
		// No stemmed phrases are supplied, so only the exact-word phrase above takes part in
		// matching.
		Collection<PhraseAtomImpl> phraseStems = new ArrayList<PhraseAtomImpl>(0);
		
		assertEquals(1, taxoSupportData.getPhrases().size());
		// matchPhrases works on the keyword hits already in beHits and writes the phrase's hits
		// into the same array, where they are read back below.
		new PhraseMatcher(phrases, phraseStems).matchPhrases(beHits);
		
		// A phrase with no occurrence yields null rather than an empty list, and an empty expected
		// array is treated the same as null.
		List<Integer> foundIndexes = beHits.getHitListAtIndex(taxoSupportData.getPhrases().iterator().next().getAtomIndex());
		if ((expectedPhraseIndexes == null) || (expectedPhraseIndexes.length == 0))
			assertNull("Expected no hit but found " + foundIndexes, foundIndexes);
		else
		{
			List<Integer> expectedIndexes = Arrays.asList(expectedPhraseIndexes);
			assertEquals(expectedIndexes, foundIndexes);
		}
	}
	
	/** Returns keyword hits and, for each keyword, index of hit in stream of word */
	private static HitArray computeKeywordHits(String text, NodeFactoryImpl nodeFactory, CharBuffer textBuffer)
		throws Exception
	{
		// The factory's own support data is used so the keyword atoms created here and the phrase
		// atom created later share one atom index space.
		TaxoSupportData taxoSupportData = nodeFactory.getTaxoSupportData_FOR_TEST_ONLY();
		WordTokenizer wordTokenizer = LinguisticFactory.getOrCreateWordTokenizer(new CISProperties());
		Map<String, KeywordAtomImpl> relevantKeywords = new HashMap<String, KeywordAtomImpl>();
		// Tokenizing with the stemming flag off gives the surface words; each is stripped and made
		// a keyword atom. The map keeps one entry per keyword string, so a repeated word collapses
		// into one atom whose hits cover each of its positions.
		for (String word: wordTokenizer.tokenizePhrase(text, Language.ENGLISH, false))
		{
			word = TextStripper.strip(word);
			KeywordAtomImpl atomKeyword = (KeywordAtomImpl)nodeFactory.createKeywordAtom(word, Language.ENGLISH, false);
			relevantKeywords.put(atomKeyword.getKeyword(), atomKeyword);
		}
		// Stemming is off and no stem map is passed, matching the unstemmed tokens registered
		// above.
		WordMatcher wordMatcher = new WordMatcher(relevantKeywords, false, null, wordTokenizer, taxoSupportData.getProperties());
		BufferUtil.putText(text, textBuffer);
		// The phrase atom is created only after this array is sized, so the extra 10 slots leave
		// room for the index it is assigned later.
		HitArray beHits = new HitArray(taxoSupportData.getAtomIndexSize() + 10);
		// Empty pattern occurrences are passed because these cases use no pattern atoms, and the
		// run must report SUCCESS before any phrase is matched.
		ProcessingStatus status = wordMatcher.matchWords(ENGLISH_DOC, textBuffer, TestPatternMatcher.getEmptyPatternStats(), beHits);
		assertEquals(Status.SUCCESS, status.getStatus());
		
		return beHits;
	}
	
	private static PhraseAtomImpl createPhrase(String phrase, boolean order, int proximity, NodeFactoryImpl nodeFactory)
		throws Exception
	{
		return (PhraseAtomImpl)nodeFactory.createPhraseAtom(phrase, Language.ENGLISH, order, proximity, false);
	}
}
