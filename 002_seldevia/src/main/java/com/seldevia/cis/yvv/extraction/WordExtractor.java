package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.linguistic.Language;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * A word extractor with which actual words can be obtained from the extracted text.
 * <p/>
 * Note that this word extractor is <b>stateful</b> (the next word to extracted is given
 * by the current index).
 *
 * @see WordExtractorFactory
 */
public interface WordExtractor {
    /**
     * A word as well as its stem and its position in the extracted text.
     */
    class ExtractedWord {
        /**
         * Instances are immutable: every field is final and set only in the constructor.
         */
        private final String m_word;
        private final String m_stem;
        private final int m_position;

        /**
         * Creates an extracted word.
         *
         * @param word     The word.
         * @param stem     The stem of the word.
         * @param position The position of the word in the extracted text.
         */
        public ExtractedWord(String word, String stem, int position) {
            // Nothing is checked here, so word or stem may be null. toString() then prints "null"
            // in their place.
            m_word = word;
            m_stem = stem;
            m_position = position;
        }

        /**
         * Gets the word.
         *
         * @return The word.
         */
        public String getWord() {
            return m_word;
        }

        /**
         * Gets the stem of the word.
         *
         * @return The stem of the word.
         */
        public String getStem() {
            return m_stem;
        }

        /**
         * Gets the position of the word in the extracted text.
         *
         * @return The position of the word in the extracted text.
         */
        public int getPosition() {
            // This is the value given by the creator. It is not checked against the length of the
            // extracted text.
            return m_position;
        }

        /**
         * Return a <code>String</code> representation of this word.
         *
         * @return A <code>String</code> representation of this word.
         */
        @Override
        public String toString() {
            // For example, word "running", stem "run" and position 12 give "running (run) [12]".
            return m_word + " (" + m_stem + ") [" + m_position + ']';
        }
    }


    /**
     * Thrown when an error occurs during the extraction of words.
     */
    class ExtractionException extends Exception {
        /**
         * Creates an extraction exception
         *
         * @param cause The cause of the exception.
         */
        public ExtractionException(Throwable cause) {
            // This is a checked exception, so callers of WordExtractorFactory.create() must catch
            // or declare it.
            super(cause);
        }

        /**
         * Creates an extraction exception
         *
         * @param message A message describing the exception.
         */
        public ExtractionException(String message) {
            super(message);
        }

        /**
         * Creates an extraction exception
         *
         * @param message A message describing the exception.
         * @param cause   The cause of the exception.
         */
        public ExtractionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Gets the extracted text. The extracted text takes into account a possible document text size limiting
     * (it is limited if the size of the document is larger than a certain limit).
     * <p/>
     * Calling this method is equivalent to:
     * <code>
     * <pre>
     * textBuffer.slice();
     * </pre>
     * </code>
     * <p/>
     * Never returns {@code null}.
     * <p/>
     * <b>Side effect:</b> It calls {@code asReadOnlyBuffer()} on the underlying original buffer, because of which
     * <b>THE ORIGINAL BUFFER OF THE EXTRACTED TEXT CANNOT BE MODIFIED AFTERWARDS</b> (in particular, its character
     * content cannot be edited nor emptied).
     *
     * @return The extracted text.
     */
    CharBuffer getExtractedText();

    /**
     * Gets the properties of the document.
     * <p/>
     * Never returns {@code null}.
     *
     * @return The document properties.
     */
    Map<String, String> getDocProperties();

    /**
     * Gets the language of the document detected by linguistic processing.
     * <p/>
     * Never returns {@code null}.
     *
     * @return The detected language.
     */
    Language getDocLanguage();

    /**
     * Extracts the next word from the extracted text.
     *
     * @return The next word from the extracted text or {@code null} if there is no more word to be extracted.
     */
    ExtractedWord extractNextWord();
}
