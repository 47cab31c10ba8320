package com.seldevia.ci.imp.helper;

import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryAssign;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

/**
 * What the document processor knows about one assignment of a document to a category while it
 * works on it: the ids, the loaded document, category and assignment record, the record's current
 * and previous states, and whether the document is to be saved afterwards.
 */
public interface IDocAssignInfo
{
    IDfId getDocumentId();

    IDfId getCategoryId();

    void setCategoryId(IDfId oCategoryId);

    String getAssignType();

    void setAssignType(String strAssignType);

    IDfSysObject getDocument();

    void setDocument(IDfSysObject oDocument);

    /**
     * @return the version of the document whose links and attributes follow the assignment: the
     *         current version when one was given, else the loaded document
     */
    IDfSysObject getCurrentDocument();

    ICategory getCategory();

    void setCategory(ICategory oCategory);

    ICategoryAssign getCategoryAssign();

    void setCategoryAssign(ICategoryAssign oAssignment);

    IAssignState getCurrentState();

    void setCurrentState(IAssignState oState);

    IAssignState getPrevState();

    void setPrevState(IAssignState oState);

    boolean getIsNew();

    void setIsNew(boolean fIsNew);

    boolean getSaveDocument();

    void setSaveDocument(boolean fSaveDocument);
}
