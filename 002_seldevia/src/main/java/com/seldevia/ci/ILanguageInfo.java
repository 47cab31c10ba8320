package com.seldevia.ci;

import java.util.Enumeration;

/**
 * The languages a category supports, each with the category's name in that language.
 */
public interface ILanguageInfo
{
    void addLanguageData(String strLanguage, String strTranslatedName);

    /**
     * @return the language codes, in the order they were added
     */
    Enumeration getSupportedLanguages();

    String getTranslatedName(String strLanguage);

    /**
     * @return the translated names, in the order of getSupportedLanguages()
     */
    Enumeration getTranslatedNames();
}
