/*
 * Checks that WordMatcher records keyword, keyword-stem and pattern hits as word positions in a
 * HitArray. checkMatching registers the requested keywords, their stems when stemming is on, and
 * the patterns as atoms through one NodeFactoryImpl, then sizes the HitArray from the resulting
 * atom index size. It compiles and runs the patterns on the raw text, calls matchWords once, and
 * compares each atom's hit list with the expected positions. A null expected entry means the atom
 * must have no hit list. Both tests share the static properties object, which is validated at the
 * start of every run.
 */
package com.seldevia.cis.yvv.internal.matching;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.pattern.PatternCompiler;
import com.seldevia.cis.yvv.internal.pattern.PatternOccurrences;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.InternalAtom;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.util.buffer.BufferUtil;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestWordMatcher extends YvvTestCase
{
    /**
     * Built through initCISProperties because the constructor throws a checked IOException, which
     * a static field initializer cannot propagate.
     */
    private static final CISProperties CIS_PROPERTIES = initCISProperties();
    
    public void testWordMatching() throws Exception
    {
        // The expectations count "111-22-3333", "two-words" and "222-333-4444" as single word
        // positions. That puts "number" at 5 and 20, "reg" at 13 and "sentence" at 9 and 25, and
        // with stemming off the plural "sentences" is not a "sentence" hit. Pattern hits land on
        // the word where the match starts: 6 for the SSN form and 15 for "highly".
        checkMatching(
                /* Text                */ "Document that contains a SSN number 111-22-3333. "
                                            + "The second sentence contains a two-words reg ex highly confidential A. \n"
                                            + "And another number 222-333-4444 in the third sentence. "
                                            + "There are four sentences.",
                /* Words of interest   */ new String[] { "number", "reg",    "confidential", "sentence", "information" },
                /* Indexes of hit words*/ new int[][]  { { 5, 20 }, { 13 },   { 16 },          { 9, 25 },   null },
                /* Stemming            */ false,
                /* Language            */ Language.ENGLISH,
                /* Indexes of hit stems*/ null,
                /* Patterns            */ new String[] { "\\d\\d\\d-\\d\\d-\\d\\d\\d\\d", "highly confidential \\D" },
                /* Pattern hits indexes*/ new int[][] { { 6 },                          { 15 } });
    }
    
    public void testStemMatching() throws Exception
    {
        // "River" is expected as a word hit for "river" at 5, while "walks" hits only through its
        // stem at "walking" (2) and "sentence" only through "sentences" (9). The pattern "two
        // sentence" is found inside "two sentences" in the raw text and is recorded at "two",
        // position 8.
        checkMatching(
                /* Text                */ "He is walking along the River. There are two sentences.",
                /* Words of interest   */ new String[] { "river", "walks", "sentence", "information" },
                /* Indexes of hit words*/ new int[][]  { { 5 },    null,    null,       null },
                /* Stemming            */ true,
                /* Language            */ Language.ENGLISH,
                /* Indexes of hit stems*/ new int[][]  { { 5 },    { 2 },   { 9},       null },
                /* Patterns            */ new String[] { "two sentence" },
                /* Pattern hits indexes*/ new int[][] { { 8 } });
    }
    
    private static void checkMatching(
                String testDocument,
                String[] relevantWords,
                int[][] expectedWordHitIndexes,
                boolean stemmingEnabled,
                Language language,
                int[][] expectedStemHitIndexes,
                String[] patterns,
                int[][] expectedPatternHitIndexes) throws Exception
            {
        // Validation runs on every call against the shared properties, before any support data is
        // built from them.
        ClassificationProperty.validate(CIS_PROPERTIES);
        LinguisticProperty.validate(CIS_PROPERTIES);
        
        TaxoSupportData taxoSupportData = new TaxoSupportData(CIS_PROPERTIES);
        NodeFactoryImpl nodeFactory = new NodeFactoryImpl(taxoSupportData);
        // The keyword atoms are registered in the support data, and the map read on the next line
        // comes from there, not from a return value.
        initKeywordMap(relevantWords, language, nodeFactory);
        Map<String, KeywordAtomImpl> keywordMap = taxoSupportData.getKeywordMap();
        
        // Without stemming, both stem maps stay null and WordMatcher receives a null stem map.
        // expectedStemHitIndexes is read only when stemming is on, so it may be null otherwise.
        Map<String, KeywordAtomImpl> keywordToKeywordStemMap = null;
        Map<String, KeywordAtomImpl> keywordStemMap = null;
        if (stemmingEnabled){
            keywordToKeywordStemMap = initKeywordStemMap(relevantWords, language, nodeFactory);
            keywordStemMap = taxoSupportData.getKeywordStemMap();
        }
        
        Map<String, PatternAtomImpl> patternMap = getPatternMap(patterns, nodeFactory);
        // The array is sized only after the keyword, stem and pattern atoms all exist, so that it
        // covers the indexes of every atom created above.
        int beHitsSize = taxoSupportData.getAtomIndexSize();
        HitArray beHits = new HitArray(beHitsSize);
        
        WordTokenizer wordTokenizer = LinguisticFactory.getOrCreateWordTokenizer(CIS_PROPERTIES);
        WordMatcher wordMatcher = new WordMatcher(keywordMap, stemmingEnabled, keywordStemMap, wordTokenizer, 
                        taxoSupportData.getProperties());
        
        CharBuffer textBuffer = UtilBuffer.createTextBuffer();
        BufferUtil.putText(testDocument, textBuffer);
        // Patterns are matched on the original string, not the buffer, and the resulting
        // occurrences are handed to matchWords, which turns them into hits in beHits as the
        // pattern assertions below check.
        PatternOccurrences patternOccurrences = getPatternStats(patternMap, testDocument);
        
        wordMatcher.matchWords(new DocInfo("", "", language), textBuffer, patternOccurrences, beHits);
        
        for (int i = 0; i < relevantWords.length; i++)
        {
            String relevantWord = relevantWords[i];
            int[] expectedWordHits = expectedWordHitIndexes[i];
            
            if (expectedWordHits == null)
                assertNull("For word '" + relevantWord + "', expected not hit but found " + 
                        getHitList(relevantWord, keywordMap, beHits), 
                        getHitList(relevantWord, keywordMap, beHits));
            else
                assertEquals("For word '" + relevantWord + "'", 
                        asList(expectedWordHits), getHitList(relevantWord, keywordMap, beHits));
            
            if (stemmingEnabled)
            {
                // The stem atom's keyword is tokenized again with stemming to get the key used to
                // look it up in keywordStemMap. Only the first token is taken, so each relevant
                // word is expected to be a single word.
                String keyword = keywordToKeywordStemMap.get(relevantWord).getKeyword();
                String relevantStem = wordTokenizer.tokenizePhrase(keyword, language, stemmingEnabled).get(0);
                int[] expectedStemHits = expectedStemHitIndexes[i];
                if (expectedStemHits == null)
                {
                    assertNull("For word '" + relevantWord + "' (stem '" + relevantStem + "'), expected not hit but found " + 
                            getHitList(relevantStem, keywordStemMap, beHits), 
                            getHitList(relevantStem, keywordStemMap, beHits));
                }
                else
            {
                assertEquals("For word '" + relevantWord + "' (stem '" + relevantStem + "')", 
                    asList(expectedStemHits), getHitList(relevantStem, keywordStemMap, beHits));
            }
            }
        }
        
        for (int i = 0; i < patterns.length; i++)
        {
            String pattern = patterns[i];
            int[] expectedPatternHits = expectedPatternHitIndexes[i];
            if (expectedPatternHits == null)
                assertNull("For pattern '" + pattern + "'", getHitList(pattern, patternMap, beHits));
            else
                assertEquals("For pattern '" + pattern + "'", 
                        asList(expectedPatternHits), getHitList(pattern, patternMap, beHits));
            
        }
            }

    /**
     * Boxes the expected ints so they compare equal to the List<Integer> hit lists returned by
     * HitArray.
     */
    private static List<Integer> asList(int[] ints)
    {
        List<Integer> intList = new ArrayList<>(ints.length);
        for (int i: ints)
            intList.add(i);
        return intList;
    }

    /**
     * On IOException the trace is printed and null is returned.
     */
    private static CISProperties initCISProperties(){
        try{
            return new CISProperties();
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Looks the atom up by the same string used to create it and returns its hit list, which is
     * null when the atom got no hit.
     */
    private static List<Integer> getHitList(
            String atomString, Map<String, ? extends InternalAtom> atomMap, HitArray hitArray)
    {   
        return hitArray.getHitListAtIndex(atomMap.get(atomString).getAtomIndex());
    }
    
    /** Creates keyword atoms for the given keywords in the given language */
    private static void initKeywordMap(String[] keywords, Language language, NodeFactoryImpl nodeFactory) 
    throws LinguisticException 
    {
          for (String keyword: keywords)
              nodeFactory.createKeywordAtom(keyword, language, false);
    }
    
    /**
     * Creates a stem atom (last argument true) for each keyword. The returned map links each
     * original word to its stem atom, which checkMatching needs because the support data's stem
     * map is looked up by the stemmed form.
     */
    private static Map<String, KeywordAtomImpl> initKeywordStemMap(
            String[] keywords, Language language, NodeFactoryImpl nodeFactory) throws LinguisticException {
        
        Map<String, KeywordAtomImpl> keywordToKeywordStemMap = new HashMap<String, KeywordAtomImpl>(20);
        
        for (String keyword : keywords)
        {
            KeywordAtomImpl keywordStem = (KeywordAtomImpl) nodeFactory.createKeywordAtom(keyword, language, true);
            keywordToKeywordStemMap.put(keyword, keywordStem);
        }
        
        return keywordToKeywordStemMap;
    }
    
    /**
     * The pattern string is passed as both arguments of createPatternAtom and also keys the map
     * used to read its hits back.
     */
    private static Map<String, PatternAtomImpl> getPatternMap(
            String[] patterns, NodeFactoryImpl nodeFactory)
    {      
        final Map<String, PatternAtomImpl> patternMap = new HashMap<>(20);

        for (String pattern: patterns)
            patternMap.put(pattern, nodeFactory.createPatternAtom(pattern, pattern));
        
        return patternMap;
    }
    
    /**
     * Compiles all pattern atoms together and matches them once over the text, producing the
     * occurrences that matchWords consumes.
     */
    private static PatternOccurrences getPatternStats(Map<String, PatternAtomImpl> patternMap, String text)
    {
        PatternCompiler patternCompiler = new PatternCompiler();
        for (PatternAtomImpl pattern : patternMap.values())
            patternCompiler.addPattern(pattern);
        return patternCompiler.compile().match(text);
    }
}
