package com.seldevia.cis.yvv.internal.linguistic.token;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.linguistic.WordSequence;
import com.seldevia.cis.yvv.linguistic.WordTokenizationResult;
import com.seldevia.cis.yvv.linguistic.WordTokenizationStatistics;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.DeInitializable;

import java.util.List;

/**
 * Abstract base class for all word tokenizer implementations.
 */
public abstract class WordTokenizer implements DeInitializable
{

//////////////////////////////////////////////////////////////////////////////
//    WordTokenizer
//////////////////////////////////////////////////////////////////////////////

    /**
     * Indicates whether the tokenizer supports stemming.
     *
     * @return true if the tokenizer supports stemming, false if it does not
     */
    public abstract boolean supportsStemming();

    /**
     * Tokenizes the given text.
     *
     * @param docInfo   docInfo of the text to tokenize, must not be null
     * @param text    text to tokenize, must not be null
     * @param doStemming <tt>true</tt> if stemming is requested, <tt>false</tt> otherwise
     * @return the tokenization result, with its status and statistics
     */
    public final WordTokenizationResult tokenizeText(final DocInfo docInfo,
                                                     final CharSequence text,
                                                     final boolean doStemming)
    {
        // Only text is asserted; docInfo is dereferenced below, so a null docInfo throws
        // NullPointerException.
        assert(text != null);
        // Stays null when tokenizeTextInternal throws, and the result then carries no sequence.
        WordSequence wordSequence = null;
        ProcessingStatus tokenizationStatus;
        // nanoTime measures elapsed time only; a single reading has no meaning, only the
        // difference.
        final long t0 = System.nanoTime();
        try
        {
            // The language comes from docInfo, not from the text itself.
            wordSequence = tokenizeTextInternal(text, docInfo.getLanguage(), doStemming);
            tokenizationStatus = ProcessingStatusFactory.createSuccessStatus(Module.WORD_TOKENIZATION);
        }
        catch (LinguisticException e)
        {
            // Only LinguisticException becomes an ERROR status; any other exception propagates and
            // no result is built.
            tokenizationStatus = ProcessingStatusFactory.createIssueStatus(
                    Module.WORD_TOKENIZATION, Status.ERROR, e.getIssue(), e.getMessage());
        }
        // Timing is taken on failure too, so stats are never null and meet the result's
        // precondition.
        final WordTokenizationStatistics stats = new WordTokenizationStatisticsImpl(System.nanoTime() - t0);
        if (Logger.isDebugEnabled(this))
        {
            // Logs "-" in place of a length when tokenization failed.
            Logger.logDebug(this, "Tokenized words for doc [" + docInfo.getDocName() + "]: "
                    + ((wordSequence == null)? "-" :  wordSequence.length()));
        }
        // The result keeps only the document name, not the whole DocInfo.
        return new WordTokenizationResultImpl(docInfo.getDocName(),
                                              tokenizationStatus, wordSequence, stats);
    }

    /**
     * Tokenizes the given phrase
     *
     * @param text    text of the phrase to tokenize, must not be null
     * @param language  language of this phrase, must not be null
     * @param doStemming <tt>true</tt> if stemming is requested, <tt>false</tt> otherwise
     * @return word list in the given phrase
     * @throws LinguisticException when exception occurs during tokenizing
     */
    public abstract List<String> tokenizePhrase(final CharSequence text,
                                                final Language language,
                                                final boolean doStemming)
            throws LinguisticException;

//////////////////////////////////////////////////////////////////////////////
//    Other methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Internal method to call by the above top level methods.
     *
     *
     * @param text      text to tokenize, must not be null
     * @param language  language of this phrase, must not be null
     * @param doStemming <tt>true</tt> if stemming is requested, <tt>false</tt> otherwise
     * @return the word sequence of the text
     */
    protected abstract WordSequence tokenizeTextInternal(final CharSequence text,
                                                         final Language language,
                                                         final boolean doStemming)
            throws LinguisticException;
}
