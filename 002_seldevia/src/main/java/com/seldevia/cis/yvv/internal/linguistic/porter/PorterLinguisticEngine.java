package com.seldevia.cis.yvv.internal.linguistic.porter;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticEngine;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.internal.linguistic.TokenBounds;
import com.seldevia.cis.yvv.internal.linguistic.TokenBufferReader;
import com.seldevia.cis.yvv.internal.linguistic.porter.snowball.SnowballStemmer;
import com.seldevia.cis.yvv.internal.linguistic.porter.snowball.stemmer.englishStemmer;
import com.seldevia.cis.yvv.internal.linguistic.simple.SimpleLinguisticEngine;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.util.TextStripper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Porter linguistic engine, honouring the stemming allowed property.
 * <p>
 * Stemming is done by the Snowball stemmer found for the language, if any.
 * 
 */
public class PorterLinguisticEngine implements LinguisticEngine {

	/** Map of stemmer classes for each language. */
	private static final Map<Language, Class> STEMMER_CLASSES = initStemmerClasses();

	/** Default language from configuration. */
	private final Language m_defaultLanguage;
	/** Stemming allowed property. */
	private final boolean m_stemmingAllowed;
	/** Wrapped tokenizer linguistic engine. */
	private final LinguisticEngine m_tokenizerEngine;
	/** Map of instanciated stemmers. */
	private final Map<Language, SnowballStemmer> m_stemmers;

	/**
	 * Constructor. Creates the default orthographic engine.
	 * @param properties Externalized properties.
	 * @throws ConfigurationException Configuration exception.
	 */
	public PorterLinguisticEngine(CISProperties properties)
		throws ConfigurationException
	{
		// Read once here; tokenizeText and tokenizePhrase use it whenever the caller passes null,
		// DEFAULT or UNKNOWN.
		m_defaultLanguage = LinguisticProperty.getDefaultLanguage(properties);
		m_stemmingAllowed = LinguisticProperty.STEMMING_ALLOWED.getBooleanValue (properties);		
		// This engine does all word extraction, and only its resources are released, so
		// isDeInitialized and deInitialize just delegate to it.
		m_tokenizerEngine = new SimpleLinguisticEngine();
		// Filled lazily by getSnowballStemmer, one stemmer per language, reused for every word and
		// call of this instance.
		m_stemmers = new HashMap<Language, SnowballStemmer>();
	}

	// -------------------------------------------------------------------------
	// LinguisticEngine implementation
	// -------------------------------------------------------------------------

	/**
	 * Detects the language of a text content.
	 * @param textBuffer Text buffer in character format (one character per one or more bytes).
	 * This buffer must in read-mode (the character position indicates where to start read the buffer index).
	 * An IndexOutOfBounds exception will be thrown if reading a character position outside of buffer limit.
	 * Note that the character position has been updated when this method returns, the buffer requires a rewind to re-use it.
	 * @return Detected language.
	 * @throws LinguisticException See message for details.
	 */
	public Language detectTextLanguage(CharBuffer textBuffer)
		throws LinguisticException
	{
		// No detection is done: the result is always UNKNOWN, which the tokenize methods then map
		// to the configured default language.
		return Language.UNKNOWN;
	}

	/**
	 * Returns default linguistic language.
	 * @return Default language.
	 */
	public Language getDefaultLanguage() {
		return m_defaultLanguage;
	}

	/**
	 * Tokenizes the given text buffer.
	 * @param textBuffer Text buffer in character format (one character per one or more bytes).
	 * This buffer must in read-mode (the character position indicates where to start read the buffer index).
	 * An IndexOutOfBounds exception will be thrown if reading a character position outside of buffer limit.
	 * Note that the character position has been updated when this method returns, the buffer requires a rewind to re-use it.
	 * @param language Document language.
	 * @param stemmingEnabled Stemming enabled.
	 * @param wordsBuffer Tokenized words, represented by start end end indexes relative to text buffer start index.
	 * This buffer must in write-mode (the character position indicates where to start add the tokenize result).
	 * @param expansionsBuffer Optional, this must be not null if stemming was enabled and expansions processed.
	 * Stemmed expansion, words are separated using a null character.
	 * This buffer must in write-mode (the character position indicates where to add the result).
	 * @param offsetsBuffer Offsets buffer. This is a 4 bytes per element organization
	 * (typically reserved for 1 element).
	 * This buffer must be in write-mode (the byte position indicates where to add the result).
	 * @return Status result. Cannot be null.
	 */
	public ProcessingStatus tokenizeText(
		CharBuffer textBuffer,
		Language language,
		boolean stemmingEnabled,
		CharBuffer wordsBuffer,
		CharBuffer expansionsBuffer,
		ByteBuffer offsetsBuffer)
	{
		assert textBuffer != null;
		assert wordsBuffer != null;
		assert offsetsBuffer != null;

		// Mapped before tokenizing so that both the tokenizer and the stemmer lookup see the same
		// concrete language.
		if (language == null
			|| language == Language.DEFAULT
			|| language == Language.UNKNOWN) {

			language = m_defaultLanguage;
		}

		// Use orthographic engine to extract words.
		// Stemming is not processed in this engine.
		ProcessingStatus processingStatus = m_tokenizerEngine.tokenizeText(
			textBuffer,
			language,
			false,
			wordsBuffer,
			null,
			offsetsBuffer);

		// Process stemming if possible.
		if (stemmingEnabled && m_stemmingAllowed) {

			// The expansions buffer is needed only when both the caller flag and the configured
			// property allow stemming; otherwise it is left untouched.
			assert expansionsBuffer != null;

			// Earlier contents are dropped. The limit and rewind below act like flip(), so if no
			// stemmer is found the buffer comes back empty, with a limit of 0.
			expansionsBuffer.clear();

			SnowballStemmer stemmer = getSnowballStemmer(language);
			if (stemmer != null) {

				// For efficiency of calculations, here re-use the same string builder
				// for next stemmed values.
				StringBuilder wordBuilder = new StringBuilder();

				TokenBufferReader tokenBufferReader = new TokenBufferReader(wordsBuffer);
				TokenBounds tokenBounds;
				// Each token adds exactly one entry followed by a NUL: the stem, or nothing when
				// stem() returns false. So the n-th NUL-terminated entry belongs to the n-th
				// token, e.g. three tokens always give three NULs. A full buffer makes put throw
				// BufferOverflowException.
				while ((tokenBounds = tokenBufferReader.next()) != null) {

					assert tokenBounds != TokenBufferReader.TOKEN_EMPTY;

					// Clear string builder.
					wordBuilder.setLength(0);
					// Compute word in lower case as stemmer current value.
					TextStripper.lowerCase(
						wordsBuffer,
						tokenBounds.getStartIndex(),
						tokenBounds.getEndIndex(),
						wordBuilder);
					// Set definitive current value.
					stemmer.setCurrent(wordBuilder.toString());
					// Process to stemming.
					if (stemmer.stem()) {
						// Write result word in buffer.
						stemmer.getCurrent(expansionsBuffer);
					}
					// Add null character before next word.
					expansionsBuffer.put('\000');
				}
			}

			// Limit the buffer from current position.
			expansionsBuffer.limit(expansionsBuffer.position());
			// Rewind the buffer.
			expansionsBuffer.rewind();
		}

		// Stemming never changes the status; it is the tokenizer's result as is.
		return processingStatus;
	}

	/**
	 * Tokenizes a phrase.
	 * @param phrase Context.
	 * @param language Language.
	 * @param stemmingEnabled Stemming enabled.
	 * @return List of tokenized words.
	 * @throws LinguisticException See message for details.
	 */
	public List<String> tokenizePhrase(
		String phrase,
		Language language,
		boolean stemmingEnabled)
		throws LinguisticException
	{
		assert phrase != null;

		if (language == null
			|| language == Language.DEFAULT
			|| language == Language.UNKNOWN) {

			// Same fallback as in tokenizeText.
			language = m_defaultLanguage;
		}

		// Use orthographic engine for tokenization.
		// Stemming is not processed in this engine.
		List<String> tokens = m_tokenizerEngine.tokenizePhrase(phrase, language, false);

		// Process stemming if possible.
		if (stemmingEnabled && m_stemmingAllowed) {

			// The tokens list is changed in place through ListIterator.set, so the list from the
			// tokenizer must support set.
			SnowballStemmer stemmer = getSnowballStemmer(language);
			if (stemmer != null) {

				ListIterator<String> tokensIterator = tokens.listIterator();
				while (tokensIterator.hasNext()) {
					stemmer.setCurrent(TextStripper.lowerCase(tokensIterator.next()));
					// When stem() returns false the token keeps its original case, not the
					// lower-cased form given to the stemmer.
					if (stemmer.stem()) {
						tokensIterator.set(stemmer.getCurrent());
					}
				}
			}
		}

		return tokens;
	}

	/**
	 * Indicates the behavior for stemmed or expanded words returned by tokenizeText method.
	 * If method returns true then tokenizeText has to populate the expansionsBuffer.
	 * Otherwise, it has to return an empty buffer.
	 * @return true.
	 */
	public boolean processesExpansions() {
		// Always true, so callers expect the expansions buffer to be filled whenever stemming is
		// on.
		return true;
	}

	/**
	 * Indicates if this engine has been de-initialized. If de-initialized then the engine cannot be used anymore.
	 * @return Boolean.
	 */
	public boolean isDeInitialized() {
		return m_tokenizerEngine.isDeInitialized();
	}

	/**
	 * De-initializes this engine. This method could perform some container release operation, closing
	 * some opened resources or memory release. Thus, once de-initialized then no method invocation is possible.
	 */
	public void deInitialize() {
		m_tokenizerEngine.deInitialize();
	}

	// -------------------------------------------------------------------------
	// Internal
	// -------------------------------------------------------------------------

	/**
	 * Build the map of stemmer classes for each language.
	 * @return Map of stemmer classes for each language.
	 */
	private static Map<Language, Class> initStemmerClasses() {

		Map<Language,Class> stemmerClasses = new HashMap<Language,Class>();
		
		// Class names are built as this package + "." + the language's string form + "Stemmer"; a
		// language printing as "english" resolves to englishStemmer.
		String snowballStemmersPackage = englishStemmer.class.getPackage().getName();
		for (Language language : Language.values()) {
			try {
				// Languages with no matching class are logged and left out of the map, so lookups
				// for them return null.
				stemmerClasses.put( language, Class.forName(snowballStemmersPackage + "." + language + "Stemmer" ) );
			}
			catch (ClassNotFoundException e) {
				if (Logger.isInfoEnabled(PorterLinguisticEngine.class)) {
					Logger.logInfo( PorterLinguisticEngine.class, "Stemmer not found for " + language);
				}
			}
		}
		// Not fatal: with an empty map every stemmer lookup fails and stemming has no effect.
		if (stemmerClasses.size() == 0) {
			Logger.logError( PorterLinguisticEngine.class, "No stemmer found in package " + snowballStemmersPackage );
		}
		Collections.unmodifiableMap(stemmerClasses);
		
		return stemmerClasses;
	}

	/**
	 * Returns an instance of suitable stemmer or null.
	 * @param language Language.
	 * @return An instance of suitable stemmer or null.
	 */
	private SnowballStemmer getSnowballStemmer(Language language) {

		// Failures are not cached, so a language without a stemmer is looked up and warned about
		// on every call.
		SnowballStemmer stemmer = m_stemmers.get(language);

		if (stemmer == null) {
			Class stemmerClass = STEMMER_CLASSES.get(language);
			if (stemmerClass == null) {
				if (Logger.isWarnEnabled(PorterLinguisticEngine.class)) {
					Logger.logWarn( PorterLinguisticEngine.class, "No stemmer available for " + language);
				}
				return null;
			}
			try {
				// Requires a public no-argument constructor in the stemmer class.
				stemmer = (SnowballStemmer) stemmerClass.newInstance();
			}
			catch (InstantiationException e) {
				final String msg = "Stemmer cannot be instantiated for " + language;
				Logger.logError( PorterLinguisticEngine.class, msg, e);
				return null;
			}
			catch (IllegalAccessException e) {
				final String msg = "Stemmer cannot be instantiated for " + language;
				Logger.logError( PorterLinguisticEngine.class, msg, e);
				return null;
			}
			// Cached only after successful creation.
			m_stemmers.put(language, stemmer);
		}

		return stemmer;
	}
	
}
