package com.seldevia.cis.yvv.internal.matching;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.pattern.PatternOccurrence;
import com.seldevia.cis.yvv.internal.pattern.PatternOccurrences;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.linguistic.Word;
import com.seldevia.cis.yvv.linguistic.WordSequence;
import com.seldevia.cis.yvv.linguistic.WordTokenizationResult;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.util.TextStripper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for updating the atom hits for
 * keywords and word patterns,  as well as computing the total word count.
 *
 *
 *
 * The WordMatcher has to be called for each document because the WordMatcher has state which
 * is dependent on the document.
 *
 */
public class WordMatcher {

	/**
	 * The relevant keywords, i.e., keywords associated with the taxonomy
	 * The key is the word, the value is a KeywordAtom
	 */
	private final Map<String, KeywordAtomImpl> m_relevantKeywords; //key=raw word String, value= KeywordAtom

    /**
     * true if stemming is enabled
     */
    private final boolean m_stemmingEnabled;

	/**
	 * The relevant stems of relevant keywords
	 * The key is the stem, the value is a KeywordAtom
	 */
	//key = stem as String, value = KeywordAtom
	private final Map<String, KeywordAtomImpl> m_relevantKeywordStems;

    /**
     * The WordTokenizer
     */
    private final WordTokenizer m_wordTokenizer;


	//-- per-execution state (no synchronization required)
	private final Thread m_executingThread;

	/**
	 * The last computed word count
	 */
    private int m_wordCount;


    /**
     * Creates a new WordMatcher
     * @param relevantKeywordsBySurface the relevant keywords, key=surface, value=atom
     * @param relevantKeywordsByStem the relevant keywords, key=stem, value=atom
     * @param wordTokenizer the word tokenizer
     */
    public WordMatcher(final Map<String, KeywordAtomImpl> relevantKeywordsBySurface,
                            final boolean  stemmingEnabled, final Map<String, KeywordAtomImpl> relevantKeywordsByStem,
                            final WordTokenizer wordTokenizer, final CISProperties runtimeConfig ) {


    	assert (relevantKeywordsBySurface != null);
    	assert (wordTokenizer != null);
    	assert (runtimeConfig != null);
    	assert (!stemmingEnabled
    			|| (relevantKeywordsByStem != null && wordTokenizer.supportsStemming()));
    	m_executingThread = Thread.currentThread();
       	m_relevantKeywords = relevantKeywordsBySurface;

		m_stemmingEnabled = stemmingEnabled;
       	m_relevantKeywordStems = m_stemmingEnabled ? relevantKeywordsByStem : null;
        m_wordTokenizer = wordTokenizer;

    }

    /**
	 * Matches all words in the given text 
	 * @param docInfo The document info
	 * @param text the document text stream
	 * @param patternOccurrences the input CharSequence patterns, not null
	 * @param atomHits  the matched atom hits
	 *     
	 * @return ProcessingStatus the word tokenization status. Not null.
	 */  
    public ProcessingStatus matchWords(final DocInfo docInfo, final CharSequence text,
                                                                      final PatternOccurrences patternOccurrences, final HitArray atomHits){
        assert (m_executingThread == Thread.currentThread()) : "BUG: Wrong thread!";

        final WordTokenizationResult tokenizationResult = m_wordTokenizer.tokenizeText(docInfo, text, m_stemmingEnabled);
        final ProcessingStatus tokenizationStatus = tokenizationResult.getStatus();
        if (!tokenizationStatus.getStatus().isError()) {
            final WordMatchTask wordMatchTask = new WordMatchTask(
                    tokenizationResult.getWordSequence(), text, patternOccurrences,
                    atomHits);

            wordMatchTask.matchWords();
            m_wordCount = wordMatchTask.getWordCount();
        }
        return tokenizationStatus;
    }

    /**
     * Returns the word count computed during the last call to {@link #matchWords}
     * @return the word count computed during the last call to {@link #matchWords}
     */
    public int getWordCount() {
    	return m_wordCount;
    }

    private class WordMatchTask {

    	//---- per-execution state (no synchronization required)
    	private final WordSequence m_wordSequence;

    	private final CharSequence m_text;

    	private final HitArray m_atomHits;

    	/**
    	 * The pattern occurrences sorted on their char position in ascending order
    	 */
    	private final List<PatternOccurrence> m_patternOccurrences;


    	private Iterator<PatternOccurrence> m_patIt;

    	/**
    	 * The char index of the next pattern occurrence in m_patternOccurences
    	 */
    	private int m_nextPatternCharPos;

    	/**
    	 * The next pattern to match from m_patternOccurrences, null if no more pattern
    	 * occurrences are left
    	 */
    	private PatternAtomImpl m_nextPattern;

    	/**
    	 * The number of words in m_wordSequence
    	 */
    	private int m_wordCount;

    	/**
    	 * Temporary buffer used for the stripped word/stem String
    	 */
    	private StringBuilder m_stripBuffer;

    	/**
    	 * Creates a new WordMatchTask
		 * @param wordSequence the input WordSequence
		 * @param text the CharSequence containing the text of wordSequence
		 * @param patternGroups the pattern occurrences on which to match patterns, not null
		 * @param atomHits the HitArray to update for matched taxonomy atoms
    	 */
    	private WordMatchTask(final WordSequence wordSequence, final CharSequence text,
    			final PatternOccurrences patternGroups, final HitArray atomHits) {
    		assert (wordSequence != null);
    		assert (text != null);
    		assert (patternGroups != null);
    		assert (atomHits != null);
    		assert (m_executingThread == Thread.currentThread()) : "BUG: Wrong thread!";

    		m_wordSequence = wordSequence;
    		m_text = text;

    		m_atomHits = atomHits;
    		m_patternOccurrences = patternGroups.getPatternOccurrences();
    	}

    	private void matchWords() {
    		assert (m_executingThread == Thread.currentThread()) : "BUG: Wrong thread!";

    		assert (logDebug("Matching word: ---------------"));
    		assert (logDebug("Searched keywords:" + m_relevantKeywords));
    		assert (logDebug (m_stemmingEnabled
    				? "Searched stems:" + m_relevantKeywordStems
    				: "Stemming disabled"));

    		m_patIt = m_patternOccurrences.iterator();
    		updateNextPattern();

    		//process each word in the document
    		m_stripBuffer = new StringBuilder(100);
    		int wordPosition = 0;
    		Word word;
    		for (word = m_wordSequence.nextWord(); word != null;  word = m_wordSequence.nextWord()) {

    			// get the word to match, aka strip the word from char seq
    			final String strippedWord = stripWord(word);

    			assert (logDebug("word=[" + word + "]"));

    			//update atom hits for keywords matching the word
    			updateKeywordHits(strippedWord, wordPosition, m_relevantKeywords);

    			//update atom hits for keywords matching the word stem (if available)
    			if (m_stemmingEnabled) {
	    			final CharSequence stem = word.getStem();
	    			if (stem == null) {
	    				assert (logDebug("stem=word"));
	    				updateKeywordHits(strippedWord, wordPosition, m_relevantKeywordStems);
	    			}
	    			else {
	    				final String strippedStem = stripStem(stem);
	    				assert (logDebug("stem=[" + strippedStem + "]"));
	    				updateKeywordHits(strippedStem, wordPosition, m_relevantKeywordStems);
	    			}
    			}

    			//update atom hits for patterns with start index <= word end
    			final int wordEnd = word.getEnd();
    			while (m_nextPatternCharPos <= wordEnd) {
    				m_atomHits.addHit(m_nextPattern.getAtomIndex(), wordPosition);
    				assert (logDebug("-> matched pattern [" + m_nextPattern.getPattern() + "]"));
    				updateNextPattern();
    			}

    			wordPosition++;
    		}

    		//update atom hits for the remaining matched patterns
			while (m_nextPattern != null) {
				m_atomHits.addHit(m_nextPattern.getAtomIndex(), wordPosition);
	    		assert (logDebug("-> matched pattern [" + m_nextPattern.getPattern() + "]"));
				updateNextPattern();
			}

    		m_wordCount = wordPosition;
    		assert (logDebug("Match complete (wordCount=" + m_wordCount + ") ---------------"));
    	}

    	private int getWordCount() {
    		return m_wordCount;
    	}


    	/**
    	 * Retrieves the cleansed word between [word.start, word.end) as String.
    	 * Note: m_stripBuffer must not be used by another caller during the call (it will be overwritten)
    	 * @param word the Word to get
    	 */
    	private String stripWord(final Word word) {

    		m_stripBuffer.setLength(0);
    		TextStripper.strip(m_text, word.getStart(), word.getEnd(), m_stripBuffer);
			return m_stripBuffer.toString();

    	}

    	/**
    	 * Retrieves the cleansed stem as String.
    	 * Note: m_stripBuffer must not be used by another caller during the call (it will be overwritten)
    	 * @param stem the stem to strip
    	 */
    	private String stripStem(final CharSequence stem) {
    		m_stripBuffer.setLength(0);
    		TextStripper.strip(stem, 0, stem.length(), m_stripBuffer);
    		return m_stripBuffer.toString();
    	}

		/**
		 * Checks if the given word is in the given relevant keywords.
    	 * If so, the corresponding atom is updated in m_atomHits. 
		 * @param word the word
		 * @param wordPosition the word position
		 * @param relevantKeywords a map with relevant keywords/stems. key = keyword, value = the matching KeywordAtom
		 */
    	private void updateKeywordHits(final String word, final int wordPosition,
    			final Map<String, KeywordAtomImpl> relevantKeywords) {

    		final KeywordAtomImpl atomKeyword = relevantKeywords.get(word);
    		if (atomKeyword != null) {
	    		m_atomHits.addHit(atomKeyword.getAtomIndex(), wordPosition);
	    		assert (logDebug("-> matched"));
    		}
    	}

    	/**
    	 * Updates m_nextPattern & m_nextPatternCharPos if possible,
    	 * otherwise m_nextPattern is set to null.
    	 * When m_nextPattern is null, then m_nextPatternCharPos is set to Integer.MAX_VALUE
    	 * because this is the greatest possible value for any char index.
    	 */
    	private void updateNextPattern() {
    		if (m_patIt.hasNext()) {
    			final PatternOccurrence patoc = m_patIt.next();
    			m_nextPatternCharPos = patoc.getOccurrenceIndex();
    			m_nextPattern = patoc.getAtomPattern();

    		}
    		else {
    			m_nextPatternCharPos = Integer.MAX_VALUE;
    			m_nextPattern = null;
    		}
    	}

		/**
		 * Performs a debug log message
		 * @param msg the message
		 * @return true
		 */
		private boolean logDebug(final String msg) {
			if (Logger.isDebugEnabled(WordMatcher.class))
				Logger.logDebug(WordMatcher.class, msg);
			return true;
		}

    }


}
