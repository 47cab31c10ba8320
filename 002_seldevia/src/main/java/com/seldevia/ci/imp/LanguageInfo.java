package com.seldevia.ci.imp;

import com.seldevia.ci.ILanguageInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Language codes with the translated names of a category, in the order they were added; adding a
 * language again replaces its name and keeps its place.
 */
public class LanguageInfo implements ILanguageInfo
{
    public void addLanguageData(String strLanguage, String strTranslatedName)
    {
        mNames.put(strLanguage, strTranslatedName);
    }

    public Enumeration getSupportedLanguages()
    {
        return Collections.enumeration(mNames.keySet());
    }

    public String getTranslatedName(String strLanguage)
    {
        return mNames.get(strLanguage);
    }

    public Enumeration getTranslatedNames()
    {
        return Collections.enumeration(mNames.values());
    }

    private final Map<String, String> mNames = new LinkedHashMap<String, String>();
}
