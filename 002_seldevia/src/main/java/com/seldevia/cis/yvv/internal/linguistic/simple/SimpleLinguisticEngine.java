/*
 * Splits text into words and never detects a language: a word starts at a letter or digit and
 * continues through letters, digits and hyphens, and any other character ends it. tokenizeText
 * writes words and their start offsets into buffers the caller supplies, and turns an overflow of
 * either buffer into a warning status. tokenizePhrase returns the words as strings, building each
 * one in a char array that the engine keeps between calls. Neither method stems or uses the
 * language argument, and deInitialize drops the kept array, which isDeInitialized detects as null.
 */
package com.seldevia.cis.yvv.internal.linguistic.simple;

import com.seldevia.cis.yvv.internal.linguistic.LinguisticEngine;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of LinguisticEngine interface.
 */

public class SimpleLinguisticEngine implements LinguisticEngine {


    /**
     * Written after every word in the words buffer so that words can be told apart without
     * lengths; "ab cd" yields a, b, 0, c, d, 0.
     */
    private static final char WORD_SEPARATOR                        = Character.MIN_VALUE;

    
    /* Methods from LinguisticEngine interface */

    public Language detectTextLanguage(CharBuffer textBuffer) {
        return Language.UNKNOWN;
    }

    public Language getDefaultLanguage() {
        return Language.UNKNOWN;
    }

    public ProcessingStatus tokenizeText(CharBuffer textBuffer, Language language, boolean stemmingEnabled,
            CharBuffer wordsBuffer, CharBuffer stemsBuffer, ByteBuffer offsetsBuffer) {
        // Stemming is only asserted off; stemsBuffer is never read or written.
        assert !stemmingEnabled : "Simple linguistic engine does not support word stemming";
        
        wordsBuffer.clear();
        offsetsBuffer.clear();

        try {
            tokenizeTextInternal(textBuffer, wordsBuffer, offsetsBuffer);
        }
        catch (BufferOverflowException bofe) {
            return ProcessingStatusFactory.createIssueStatus(Module.WORD_MATCHING, Status.WARNING, Issue.LINGUISTIC_BUFFER_OVERLOAD);
        }
        finally {
            // Runs after both success and overflow, flipping both buffers so a reader sees exactly
            // what was written from index 0, including words put before an overflow.
            wordsBuffer.limit(wordsBuffer.position());
            wordsBuffer.rewind();
            offsetsBuffer.limit(offsetsBuffer.position());
            offsetsBuffer.rewind();
        }
        
        return ProcessingStatusFactory.createSuccessStatus(Module.WORD_MATCHING);
    }

    private static final int WORD_BUFFER_INITIAL_SIZE = 500;
    private static final int WORD_BUFFER_INCREMENT = 500;
    /**
     * Kept across tokenizePhrase calls and grown in steps of 500, never shrunk; null after
     * deInitialize.
     */
    private char[] m_wordBuffer = new char[WORD_BUFFER_INITIAL_SIZE];

    public List<String> tokenizePhrase(String phrase, Language language, boolean stemmingEnabled) {
        assert phrase != null;
        
        List<String> wordList = new ArrayList<String>();

        int i = -1;
        final int textLength = phrase.length();
        while (++i < textLength) {
            char c = phrase.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                // new word found
                m_wordBuffer[0] = c;
                int wordBufferIndex = 1;
                while (++i < textLength) {
                    c = phrase.charAt(i);
                    if (Character.isLetterOrDigit(c) || c == '-') {
                        try {
                            // The index is incremented before the store fails, so once
                            // enlargeAndAdd puts c at the old array length, the index already
                            // equals the word length; at 500 chars the array grows to 1000, c
                            // lands at 500 and the index becomes 501.
                            m_wordBuffer[wordBufferIndex++] = c;
                        }
                        catch (ArrayIndexOutOfBoundsException aioobe) {
                            m_wordBuffer = enlargeAndAdd(m_wordBuffer, c);
                        }
                        continue;
                    }
                    break;
                }
                String word = new String(m_wordBuffer, 0, wordBufferIndex);
                wordList.add(word);
            }
        }
            
        return wordList;
    }

    public boolean processesExpansions() {
        return false;
    }

    public boolean isDeInitialized() {
        return m_wordBuffer == null;
    }

    public void deInitialize() {
        m_wordBuffer = null;
    }
    
    /* Internal methods  */
    
    private void tokenizeTextInternal(CharBuffer textBuffer, CharBuffer wordsBuffer, ByteBuffer offsetsBuffer) throws BufferOverflowException {
        int i = -1;
        final int textLength = textBuffer.length();
        while (++i < textLength) {
            char c = textBuffer.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                // new word found
                offsetsBuffer.putInt(i);
                wordsBuffer.put(c);
                while (++i < textLength) {
                    c = textBuffer.charAt(i);
                    if (Character.isLetterOrDigit(c) || c == '-') {
                        wordsBuffer.put(c);
                        continue;
                    }
                    break;
                }
                wordsBuffer.put(WORD_SEPARATOR);
            }
        }
    }

    private static char[] enlargeAndAdd(char[] chars, char c) {
        char[] enlargedChars = new char[chars.length + WORD_BUFFER_INCREMENT];
        System.arraycopy(chars, 0, enlargedChars, 0, chars.length);
        enlargedChars[chars.length] = c;
        return enlargedChars;
    }

}
