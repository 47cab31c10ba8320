package com.seldevia.cis.yvv.linguistic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * That enum defines the languages supported by Documentum linguistic
 * engines, together with their names, codes and java.util.Locales.
 */
public enum Language {

	/**
	 * The English language. It has a name (English), a code (en) and a
	 * java.util.Locale.ENGLISH.
	 */
	ENGLISH(new String[] { "english", "en" }, Locale.ENGLISH),

	/**
	 * The French language. It has a name (French), a code (fr) and a
	 * java.util.Locale.FRENCH.
	 */
	FRENCH(new String[] { "french", "fr" }, Locale.FRENCH),

	/**
	 * The German language. It has a name (German), a code (de) and a
	 * java.util.Locale.GERMAN.
	 */
	GERMAN(new String[] { "german", "de" }, Locale.GERMAN),

	/**
	 * The Hungarian language. It has a name (Hungarian), a code (hu) and a
	 * java.util.Locale.ENGLISH.
	 */
	HUNGARIAN(new String[] { "hungarian", "hu" }),

	/**
	 * The Italian language. It has a name (Italian), a code (it) and a
	 * java.util.Locale.ITALIAN.
	 */
	ITALIAN(new String[] { "italian", "it" }, Locale.ITALIAN),

	/**
	 * The Portuguese language. It has a name (Portuguese), a code (pt) and a
	 * java.util.Locale.ENGLISH.
	 */
	PORTUGUESE(new String[] { "portuguese", "pt" }),

	/**
	 * The Romanian language. It has a name (Romanian), a code (ro) and a
	 * java.util.Locale.ENGLISH.
	 */
	ROMANIAN(new String[] { "romanian", "ro" }),

	/**
	 * The Russian language. It has a name (Russian), a code (ru) and a
	 * java.util.Locale.ENGLISH.
	 */
	RUSSIAN(new String[] { "russian", "ru" }),

	/**
	 * The Spanish language. It has a name (Spanish), a code (es) and a
	 * java.util.Locale.ENGLISH.
	 */
	SPANISH(new String[] { "spanish", "es" }),

	/**
	 * The Danish language. It has a name (Danish), a code (da) and a
	 * java.util.Locale.ENGLISH.
	 */
	DANISH(new String[] { "danish", "da" }),

	/**
	 * The Dutch language. It has a name (Dutch), a code (nl) and a
	 * java.util.Locale.ENGLISH.
	 */
	DUTCH(new String[] { "dutch", "nl" }),

	/**
	 * The Finnish language. It has a name (Finnish), a code (fi) and a
	 * java.util.Locale.ENGLISH.
	 */
	FINNISH(new String[] { "finnish", "fi" }),

	/**
	 * The Swedish language. It has a name (Swedish), a code (sv) and a
	 * java.util.Locale.ENGLISH.
	 */
	SWEDISH(new String[] { "swedish", "sv" }),

	/**
	 * The Turkish language. It has a name (Turkish), a code (tr) and a
	 * java.util.Locale.ENGLISH.
	 */
	TURKISH(new String[] { "turkish", "tr" }),

	/**
	 * The Japanese language. It has a name (Japanese), a code (ja) and a
	 * java.util.Locale.JAPANESE.
	 */
	JAPANESE(new String[] { "japanese", "ja" }, Locale.JAPANESE),

	/**
	 * The Norwegian ancestor language. It has a name (Norwegian), a code (no)
	 * and a java.util.Locale.ENGLISH. The name and code correspond to the
	 * ancestor of the Bokmal and the Nynorsk languages.
	 */
	NORWEGIAN(new String[] { "norwegian", "no" }),

	/**
	 * The Bokmal language. It has a name (Bokmal), a code (nb) and a
	 * java.util.Locale.ENGLISH.
	 */
	BOKMAL(new String[] { "bokmal", "nb" }),

	/**
	 * The Nynorsk language. It has a name (Nynorsk), a code (nn) and a
	 * java.util.Locale.ENGLISH.
	 */
	NYNORSK(new String[] { "nynorsk", "nn" });

	/**
	 * Creates a new language enum value, using java.util.Locale.ENGLISH.
	 *
	 * @param	p_languageRepresentation	The languageRepresentation of the language. The first element corresponds to the language name, while the second one corresponds to its language code.
	 */
	private Language(String[] p_languageRepresentation) {
		// Constants declared without a locale process data with the English locale.
		this(p_languageRepresentation, Locale.ENGLISH);
	}

	/**
	 * Creates a new language enum value.
	 *
	 * @param	p_languageRepresentation	The languageRepresentation of the language. The first element corresponds to the language name, while the second one corresponds to its language code.
	 * @param	p_locale					The locale to use when processing data in that language.
	 */
	private Language(String[] p_languageRepresentation, Locale p_locale) {
		for (String s : p_languageRepresentation) {
			// Enum constructors cannot touch the enum's own static fields, which are not yet
			// initialized at this point, so the map lives in a nested holder class. Both name and
			// code become keys, lowercased with a fixed locale so lookup does not depend on the
			// default locale. A key repeated by a later constant replaces the earlier one.
			LanguageMap.LANGUAGES.put(s.toLowerCase(Locale.ENGLISH), this);
		}

		m_name = p_languageRepresentation[0].toLowerCase(Locale.ENGLISH);
		// With a one-element array the code falls back to the name, e.g. {"xx"} gives code "xx".
		// An empty array fails at the line above.
		int length = p_languageRepresentation.length >= 2 ? 1 : 0;
		m_code = p_languageRepresentation[length].toLowerCase(Locale.ENGLISH);
		m_locale = p_locale;
	}

	/**
	 * Parses the specified string and converts it into a supported language.
	 *
	 * @param	p_language			The language to parse, either its name (English) or its code (en). If the string has a 5 chars representation (including the 2 chars representation), both are tried.
	 *
	 * @return						The parsed supported language, or <code>null</code> if the string is <code>null</code> or contains no known language.
	 */
	public static Language parseLanguage(String p_language) {
		return parseLanguage(p_language, null);
	}

	/**
	 * Parses the specified string and converts it into a supported language. If
	 * the string cannot be parsed, the passed language is returned instead.
	 *
	 * @param	p_language			The language to parse, either its name (English) or its code (en). If the string has a 5 chars representation (including the 2 chars representation), both are tried.
	 * @param	p_unsupported		The language to return if the string does not contain a supported language. This parameter can be <code>null</code>.
	 *
	 * @return						The parsed supported language, <code>null</code> if the string is <code>null</code>, or <code>p_unsupported</code> if the string contains no known language.
	 */
	public static Language parseLanguage(String p_language, Language p_unsupported) {
		// A null string gives null even when a fallback language was passed.
		if (p_language == null) {
			return null;
		}

		// Keys were stored lowercased with the English locale, so the input must be lowercased the
		// same way.
		p_language = p_language.toLowerCase(Locale.ENGLISH);

		Language lang = LanguageMap.LANGUAGES.get(p_language);
		// The prefix is tried only when the whole string is not a key and has exactly five
		// characters with '_' or '-' at index 2, e.g. "pt-BR" gives "pt" and "en_us" gives "en";
		// "zh-Hant" is not shortened.
		if ((lang == null) && (p_language.length() == 5) && ((p_language.charAt(2) == '_') || (p_language.charAt(2) == '-'))) {
			lang = LanguageMap.LANGUAGES.get(p_language.substring(0, 2));
		}

		return (lang != null) ? lang : p_unsupported;
	}

	/**
	 * Retrieves the name of this language. This is the first element that was given at construction time, and is generally the language name in English
	 *
	 * @return						The name of the language.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Retrieves the 2 chars code of this language. This is the second element that was given at construction time, and is generally the two-letter language code
	 *
	 * @return						The code of the language.
	 */
	public String getCode() {
		return m_code;
	}

	/**
	 * Retrieves the locale to use when processing data in that language.
	 *
	 * @return						A java.util.Locale.
	 */
	public Locale getLocale() {
		return m_locale;
	}

	/**
	 * Retrieves the name of this language.
	 *
	 * @return						The name of the language.
	 */
	@Override
	public String toString() {
		// Returns the lowercased name, so parseLanguage(lang.toString()) returns lang.
		return m_name;
	}

	private final String m_name;

	private final String m_code;

	private final Locale m_locale;

	private static class LanguageMap {
		static final Map<String, Language> LANGUAGES = new HashMap<String, Language>(20);
	}
}
