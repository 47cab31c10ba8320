/*
 * Adapts Snowball stemmers to the WordStemmer interface. When the class loads, a static map is
 * filled with, for each Language, the Snowball stemmer class found by name in the package of
 * englishStemmer. Each instance creates its own stemmer object for one language at construction.
 * Both stem methods copy the requested character range through TextStripper.lowerCase into that
 * stemmer, run it, and then either append or return the resulting stem. A language with no usable
 * class leaves the stemmer null, and every stem call then reports that nothing was stemmed.
 */
package com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.linguistic.token.stemmer.WordStemmer;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.util.TextStripper;

import org.tartarus.snowball.SnowballStemmer;
import org.tartarus.snowball.ext.englishStemmer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stemmer wrapper.
 */
public class YvvSnowballStemmer implements WordStemmer
{


//////////////////////////////////////////////////////////////////////////////
//    Inner classes, constants and members
//////////////////////////////////////////////////////////////////////////////

    /**
     * All Snowball stemmer classes.
     * Stemmers are only for a sub list of languages.
     */
    private static final Map<Language, Class> STEMMER_CLASSES = initStemmerClasses();

//////////////////////////////////////////////////////////////////////////////
//    Instance fields
//////////////////////////////////////////////////////////////////////////////

    private final SnowballStemmer m_stemmer;

//////////////////////////////////////////////////////////////////////////////
//   Constructor
//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a stemmer for a given language.
     *
     * @param language language for which to get a stemmer
     */
    public YvvSnowballStemmer(final Language language)
    {
        // Can be null when the language has no class in the map or instantiation fails; the stem
        // methods check for null instead of the constructor throwing.
        m_stemmer = createSnowballStemmer(language);
    }

//////////////////////////////////////////////////////////////////////////////
//   WordStemmer implementation
//////////////////////////////////////////////////////////////////////////////


    /**
     *
     * {@inheritDoc}
     */
    public boolean stem(final CharSequence wordChars, final int wordStart,
                        final int wordEnd, final Appendable stemAppender)
    {
        // With no stemmer, the appender is left untouched and false is returned.
        if (m_stemmer == null)
        {
            return false;
        }
        setWord(wordChars, wordStart, wordEnd);
        // When stemming reports false, nothing is appended.
        if (m_stemmer.stem() == false)
        {
            return false;
        }
        else
        {
            try
            {
                // Each call overwrites the stemmer's working word, so the value read here belongs
                // to this call only while the instance is not used by two threads at once.
                stemAppender.append(m_stemmer.getCurrent());
            }
            catch (IOException e)
            {
                // The IOException from the appender is wrapped in the unchecked
                // RuntimeIOException, since the interface method declares no checked exception.
                throw new RuntimeIOException(e);
            }
            return true;
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    public String stem(final CharSequence wordChars, final int wordStart, final int wordEnd)
    {
        if (m_stemmer == null)
        {
            return null;
        }
        setWord(wordChars, wordStart, wordEnd);
        if (m_stemmer.stem() == false)
        {
            return null;
        }
        else
        {
            return m_stemmer.getCurrent();
        }
    }

    /**
     * Sets the lowercased word [wordStart, wordEnd) as the stemmer's working buffer.
     */
    private void setWord(final CharSequence wordChars, final int wordStart, final int wordEnd)
    {
        // The capacity is the range length: wordStart 4 and wordEnd 8 over "the cats" give 4, for
        // "cats". A wordEnd below wordStart makes the capacity negative, and the StringBuffer
        // constructor throws.
        final StringBuffer word = new StringBuffer(wordEnd - wordStart);
        TextStripper.lowerCase(wordChars, wordStart, wordEnd, word);
        m_stemmer.setCurrent(word.toString());
    }

//////////////////////////////////////////////////////////////////////////////
//    Private methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the stemmer classes definitions.
     *
     * @return classes definitions
     */
    private static Map<Language, Class> initStemmerClasses()
    {
        final Map<Language, Class> stemmerClasses = new HashMap<Language, Class>();
        final String snowballStemmersPackage = englishStemmer.class.getPackage().getName();
        for (final Language language : Language.values())
        {
            Class stemmerClass;
            try
            {
                // The name is the Snowball package, a dot, the language's string form and
                // "Stemmer". A language whose string form is english would therefore resolve to
                // englishStemmer, the class imported above.
                stemmerClass = Class.forName(snowballStemmersPackage + "." + language + "Stemmer");
                stemmerClasses.put(language, stemmerClass);
            }
            catch (ClassNotFoundException e)
            {
                // A missing class only means Snowball has no stemmer for that language, so it is
                // logged at debug level and the language is left out of the map.
                if (Logger.isDebugEnabled(YvvSnowballStemmer.class))
                {
                    Logger.logDebug(YvvSnowballStemmer.class, "Stemmer not found for " + language);
                }
            }
        }
        // An empty map means no language can be stemmed; this is logged as an error, but class
        // loading still completes.
        if (stemmerClasses.size() == 0)
        {
            Logger.logError(YvvSnowballStemmer.class, "No stemmer found in package " + snowballStemmersPackage);
        }
        Collections.unmodifiableMap(stemmerClasses);
        return stemmerClasses;
    }

    /**
     * Creates an instance of the stemmer implementation for the given language.
     *
     * @return a {@link SnowballStemmer} instance for the given language, null if any problem occurs
     */
    private static SnowballStemmer createSnowballStemmer(final Language language)
    {
        final Class stemmerClass = STEMMER_CLASSES.get(language);
        if (stemmerClass == null)
        {
            if (Logger.isDebugEnabled(YvvSnowballStemmer.class))
            {
                Logger.logDebug(YvvSnowballStemmer.class, "No stemmer available for " + language);
            }
            return null;
        }
        try
        {
            // A new stemmer object is created per instance because a Snowball stemmer keeps its
            // current word as mutable state.
            return (SnowballStemmer) stemmerClass.newInstance();
        }
        catch (InstantiationException e)
        {
            // Instantiation failures return null, which the stem methods treat as having no
            // stemmer.
            Logger.logError(YvvSnowballStemmer.class, "Stemmer cannot be instantiated for " + language, e);
            return null;
        }
        catch (IllegalAccessException e)
        {
            Logger.logError(YvvSnowballStemmer.class, "Stemmer cannot be instantiated for " + language, e);
            return null;
        }
    }
}
