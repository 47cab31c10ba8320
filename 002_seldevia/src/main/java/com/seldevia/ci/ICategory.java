package com.seldevia.ci;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import java.util.Vector;

/**
 * A category: a folder of the repository that documents are assigned to. Its definition (thresholds,
 * evidence, qualifiers), details and language data are kept in attributes; link() and unlink() of a
 * parent category take effect on save().
 */
public interface ICategory extends IDfFolder
{
    ICategoryDefinition getDefinition() throws DfException;
    void setDefinition(ICategoryDefinition oDefinition) throws DfException;
    String getDescription() throws DfException;
    void setDescription(String description) throws DfException;
    ILanguageInfo getLanguageInfo() throws DfException;
    void setLanguageInfo(ILanguageInfo oLanguageInfo) throws DfException;
    IDfId getClassId() throws DfException;
    void setClassId(IDfId oId) throws DfException;
    int getChildCount() throws DfException;
    void setChildCount(int iNum) throws DfException;
    int getActiveDocCount() throws DfException;
    void setActiveDocCount(int iNum) throws DfException;
    int getTestDocCount() throws DfException;
    void setTestDocCount(int iNum) throws DfException;
    String getPrimaryCategoryOwner() throws DfException;
    void setPrimaryCategoryOwner(String owner) throws DfException;
    Vector getAllowedOperations() throws DfException;
    void setAllowedOperations(Vector oOpList) throws DfException;
    String getStatus() throws DfException;
    void setStatus(String status) throws DfException;
    ICategoryDefinition newCategoryDefinition() throws DfException;
    ILanguageInfo newLanguageInfo() throws DfException;
    boolean getAutoValidate();
    void setAutoValidate(boolean fValidate);
    void validate() throws DfException, CiValidationException;
}
