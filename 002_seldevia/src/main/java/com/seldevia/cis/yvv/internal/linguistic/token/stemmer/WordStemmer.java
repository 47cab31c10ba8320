package com.seldevia.cis.yvv.internal.linguistic.token.stemmer;

/**
 * Stemmer interface
 */
public interface WordStemmer
{

//////////////////////////////////////////////////////////////////////////////
//    Instance methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Stems a word.
     * <p/>
     * The same stemmer can be reused to stem multiple words.
     *
     * @param wordChars the character sequence containing the word
     * @param wordStart the position of the first character of the word in the input
     * @param wordEnd   the position of the "end of the word" in the input; the
     *                  character in position <code>wordEnd</code> is not stemmed
     * @param stemAppender      where to write the stem
     * @return true if the word was stemmed
     */
    public boolean stem(final CharSequence wordChars,
                        final int wordStart,
                        final int wordEnd,
                        final Appendable stemAppender);

    /**
     * Stem a word.
     * The same stemmer can be reused to stem multiple words.
     *
     * @param wordChars the character sequence containing the word
     * @param wordStart the index of the first character of the word in the input
     * @param wordEnd   the index of the character immediately following the
     *                  last character of the word; the last character of the
     *                  word is non inclusive.
     * @return the stem of the word, or null if the word was not stemmed
     */
    public String stem(final CharSequence wordChars, final int wordStart,
                       final int wordEnd);
}
