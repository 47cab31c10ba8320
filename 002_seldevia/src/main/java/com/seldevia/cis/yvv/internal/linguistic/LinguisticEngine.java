package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.List;

/**
 * Interface for a linguistic engine, whose main purpose is to provide TOKENIZATION.
 * <p/>
 * A linguistic engine is responsible to author the T3 stream.
 */
public interface LinguisticEngine
{
    /**
     * The default language the engine is configured to process.
     */
    Language getDefaultLanguage();

    /**
     * Detect the language in which the text is written.
     *
     * @return the language detected
     */
    Language detectTextLanguage(CharBuffer textContent)
        throws LinguisticException;



    /**
     * Tokenize operation for the text passed as parameter.
     *
     * @param processExpansions if true, the token expansions are generated too
     * @return a processing status specifying the global result of the tokenizing operation.
     */
    ProcessingStatus tokenizeText(CharBuffer textContent, Language language, boolean processExpansions,
            CharBuffer wordsBuffer, CharBuffer expansionsBuffer, ByteBuffer offsetsBuffer);

    /**
     * Tokenize operation for the phrase passed as parameter.
     * <p/>
     * A linguistic processing (accents removal, lowercasing, Lucene stemming) is performed on the tokens,
     * because the user might have filled the search phrase by hand.
     * <p/>
     * NOTE: here the tokens are generated in memory, using Strings and Lists.
     *
     * @param processExpansions if true, the token expansions are generated too
     * @return the list of tokens
     */
    List<String> tokenizePhrase(String textContent, Language language, boolean processExpansions)
        throws LinguisticException;

    /**
     * Does the engine process the token expansions ?
     * 
     * @return true if it is the case
     */
    boolean processesExpansions();

    /**
     * Did this linguistic engine previously performed a "de-initialize" operation ?
     * <p/>
     * The engine is not reusable after calling that operation.
     *
     * @return true if it is the case
     */
    boolean isDeInitialized();

    /**
     * De-initialize this linguistic engine.
     * <p/>
     * The engine is not reusable after calling that operation.
     */
    void deInitialize();
}
