package com.seldevia.cis.yvv.internal.linguistic.token.tokenizer.simple;

import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.linguistic.token.stemmer.WordStemmer;
import com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball.YvvSnowballStemmer;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.Word;
import com.seldevia.cis.yvv.linguistic.WordSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple word tokenizer: a word starts with a letter or a digit and goes on with letters, digits
 * or '-', so "x-ray, 42" gives ["x-ray", "42"]. Words are stemmed with the Snowball stemmer of the
 * given language, when there is one.
 */
public class SimpleWordTokenizer extends WordTokenizer
{

//////////////////////////////////////////////////////////////////////////////
//    Instance fields
//////////////////////////////////////////////////////////////////////////////

    /**
     * One stemmer per language, created on first use; null once de-initialized.
     */
    private Map<Language, WordStemmer> m_stemmers = new HashMap<Language, WordStemmer>();

//////////////////////////////////////////////////////////////////////////////
//    WordTokenizer
//////////////////////////////////////////////////////////////////////////////

    public boolean supportsStemming()
    {
        return true;
    }

    /**
     * Tokenizes the phrase with the same word rule as texts. With stemming, each word is replaced
     * by its stem. The list is modifiable.
     */
    public List<String> tokenizePhrase(final CharSequence text, final Language language,
                                       final boolean doStemming)
    {
        final WordSequence wordSequence = tokenizeTextInternal(text, language, doStemming);
        final List<String> words = new ArrayList<String>(wordSequence.length());
        for (Word word = wordSequence.nextWord(); word != null; word = wordSequence.nextWord())
        {
            final CharSequence stem = word.getStem();
            words.add((stem == null ? word.getValue() : stem).toString());
        }
        return words;
    }

    protected WordSequence tokenizeTextInternal(final CharSequence text, final Language language,
                                                final boolean doStemming)
    {
        final WordStemmer stemmer = doStemming ? getStemmer(language) : null;
        final List<Word> words = new ArrayList<Word>();
        final int textLength = text.length();
        int i = 0;
        while (i < textLength)
        {
            if (!Character.isLetterOrDigit(text.charAt(i)))
            {
                i++;
                continue;
            }
            // new word found
            final int start = i;
            while (++i < textLength)
            {
                final char c = text.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '-')
                {
                    break;
                }
            }
            final String stem = (stemmer == null) ? null : stemmer.stem(text, start, i);
            words.add(new SimpleWord(text, start, i, stem));
        }
        return new SimpleWordSequence(words);
    }

//////////////////////////////////////////////////////////////////////////////
//    DeInitializable
//////////////////////////////////////////////////////////////////////////////

    public boolean isDeInitialized()
    {
        return m_stemmers == null;
    }

    public void deInitialize()
    {
        m_stemmers = null;
    }

//////////////////////////////////////////////////////////////////////////////
//    Private methods
//////////////////////////////////////////////////////////////////////////////

    private WordStemmer getStemmer(final Language language)
    {
        WordStemmer stemmer = m_stemmers.get(language);
        if (stemmer == null)
        {
            stemmer = new YvvSnowballStemmer(language);
            m_stemmers.put(language, stemmer);
        }
        return stemmer;
    }

    /**
     * A word of the tokenized text, [start, end) in it.
     */
    private static final class SimpleWord implements Word
    {
        private final CharSequence m_text;
        private final int m_start;
        private final int m_end;
        /** null when the word was not stemmed */
        private final String m_stem;

        private SimpleWord(final CharSequence text, final int start, final int end, final String stem)
        {
            m_text = text;
            m_start = start;
            m_end = end;
            m_stem = stem;
        }

        public int getStart()
        {
            return m_start;
        }

        public int getEnd()
        {
            return m_end;
        }

        public CharSequence getValue()
        {
            return m_text.subSequence(m_start, m_end);
        }

        public CharSequence getStem()
        {
            return m_stem;
        }

        @Override
        public String toString()
        {
            return getValue().toString();
        }
    }

    /**
     * The words of a text in their order; iterated by one caller at a time.
     */
    private static final class SimpleWordSequence implements WordSequence
    {
        private final List<Word> m_words;
        private int m_nextIndex;

        private SimpleWordSequence(final List<Word> words)
        {
            m_words = words;
        }

        public int length()
        {
            return m_words.size();
        }

        public void reset()
        {
            m_nextIndex = 0;
        }

        public Word nextWord()
        {
            return (m_nextIndex < m_words.size()) ? m_words.get(m_nextIndex++) : null;
        }
    }
}
