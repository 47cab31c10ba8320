package com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball;

import org.tartarus.snowball.SnowballProgram;
import com.seldevia.cis.yvv.util.TextStripper;

import java.io.IOException;

/**
 * YVV Runtime implementation of the methods specified in Snowball's
 * SnowballProgram.
 */
public class YvvSnowballProgram extends SnowballProgram
{

    /**
     * Set the word to do a stemming on.
     * The word is lowered beforehand.
     *
     * @param wordChars the character sequence containing the word to stem
     * @param wordStart the position of the first character of word in input
     * @param wordEnd   the position of the "end of the word" in input; the
     *                  character in position <code>wordEnd</code> is not part of the word.
     */
    public void setWord(final CharSequence wordChars, final int wordStart, final int wordEnd)
    {
        // Clears the previous word so one program can stem many words in turn.
        current.setLength(0);
        // A lowercased copy of wordChars[wordStart, wordEnd) becomes the working buffer, e.g.
        // "Running" with 0..7 gives "running".
        TextStripper.lowerCase(wordChars, wordStart, wordEnd, current);
        cursor = 0;
        // limit follows the buffer length rather than wordEnd - wordStart.
        limit = current.length();
        limit_backward = 0;
        bra = cursor;
        ket = limit;
    }

    /**
     * Set the word to do a stemming on.
     *
     * @param word the word to stem
     */
    public void setWord(final CharSequence word)
    {
        setWord(word, 0, word.length());
    }

    /**
     * Copy the stem in the appendable object.
     *
     * @param stemAppender the stem will be copied there
     * @throws RuntimeIOException if an IOException is caught
     */
    public void getStem(final Appendable stemAppender) throws RuntimeIOException
    {
        try
        {
            // Appends the buffer as stem() left it after rewriting it in place.
            stemAppender.append(current);
        }
        catch (IOException e)
        {
            // The IOException stays attached as the cause.
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Get the stem.
     *
     * @return a String containing the stem
     */
    public String getStem()
    {
        return current.toString();
    }


}
