package com.seldevia.ci;

/**
 * One piece of evidence of a category: a keyword or a category, with a confidence and options.
 */
public interface IEvidenceElement
{
    String getType();
    void setType(String strType);
    String getValue();
    void setValue(String strValue);
    String getConfidence();
    void setConfidence(String strConfidence);
    String getCustomOptions();
    void setCustomOptions(String strOptions);
    boolean isKeywordStemmed();
    void setKeywordStemmed(boolean fValue);
    boolean isKeywordPhraseOrderExact();
    void setKeywordPhraseOrderExact(boolean fValue);
}
