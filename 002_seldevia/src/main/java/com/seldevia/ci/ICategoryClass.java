/*
 * Describes a category class as a repository object: its description and source, the document
 * attribute that assignments fill, and the keyword, implied keyword, category evidence and
 * evidence propagation settings that its categories take as defaults. Settings are read and
 * written one at a time, or in groups through the combined setters.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * A category class: the defaults of the categories that belong to it (keyword, implied keyword,
 * category evidence and evidence propagation settings) and the document attribute that assignments fill.
 */
public interface ICategoryClass extends IDfSysObject
{
    /**
     * Returns nothing, so a class that may not be destroyed can only be reported by throwing
     * DfException.
     */
    void checkCanDestroy() throws DfException;
    String getDescription() throws DfException;
    void setDescription(String description) throws DfException;
    String getSource() throws DfException;
    void setSource(String source) throws DfException;
    String getTargetAttribute() throws DfException;
    void setTargetAttribute(String targetAttribute) throws DfException;
    boolean isEvidencePropagationOn() throws DfException;
    /**
     * Sets the on flag, type and confidence of evidence propagation in one call; the separate
     * setters below change the type or the confidence alone.
     */
    void setEvidencePropagation(boolean fOn, String strType, String strConf) throws DfException;
    String getEvidencePropagationType() throws DfException;
    void setEvidencePropagationType(String strType) throws DfException;
    String getEvidencePropagationConf() throws DfException;
    void setEvidencePropagationConf(String conf) throws DfException;
    String getCategoryEvidenceConf() throws DfException;
    void setCategoryEvidenceConf(String conf) throws DfException;
    boolean isImpliedKeywordGenerationOn() throws DfException;
    /**
     * Sets the on flag, confidence, stemming and exact phrase order of implied keyword generation
     * together.
     */
    void setImpliedKeywordGeneration(boolean fOn, String strConf, boolean fStemmed, boolean fPhraseOrderExact) throws DfException;
    String getImpliedKeywordConf() throws DfException;
    void setImpliedKeywordConf(String conf) throws DfException;
    boolean isImpliedKeywordStemmed() throws DfException;
    void setImpliedKeywordStemmed(boolean fValue) throws DfException;
    boolean isImpliedKeywordPhraseOrderExact() throws DfException;
    void setImpliedKeywordPhraseOrderExact(boolean fValue) throws DfException;
    String getImpliedKeywordStyle() throws DfException;
    void setImpliedKeywordStyle(String style) throws DfException;
    /**
     * Tests or switches one named option of the implied keyword style, whereas the getter and
     * setter above read and write the whole style string.
     */
    boolean isImpliedKeywordStyleSet(String strOptionName) throws DfException;
    void switchImpliedKeywordStyle(String strOptionName, boolean fSet) throws DfException;
    String getKeywordConf() throws DfException;
    void setKeywordConf(String conf) throws DfException;
    String getKeywordStyle() throws DfException;
    void setKeywordStyle(String style) throws DfException;
    /**
     * The keyword style has the same per-option access as the implied keyword style.
     */
    boolean isKeywordStyleSet(String strOptionName) throws DfException;
    void switchKeywordStyle(String strOptionName, boolean fSet) throws DfException;
    void validate() throws DfException;
}
