/*
 * Holds the state of one document-category assignment while it is being processed. The document id
 * and the optional current version are fixed at construction. The category id, assignment type,
 * loaded objects, states and flags can all be changed afterwards. getCurrentDocument prefers the
 * current version given at construction and falls back to whatever setDocument stored. isNew
 * starts false and the save flag starts true.
 */
package com.seldevia.ci.imp.helper;

import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryAssign;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

/**
 * One assignment of a document to a category as the document processor works on it. The document
 * is saved afterwards unless told otherwise.
 */
public class DocAssignInfo implements IDocAssignInfo
{
    /**
     * @param oDocumentId the document (or its chronicle id)
     * @param oCategoryId the category
     * @param strAssignType "active" or "test"
     */
    public DocAssignInfo(IDfId oDocumentId, IDfId oCategoryId, String strAssignType)
    {
        // This form passes no current version, so getCurrentDocument returns whatever setDocument
        // stores, or null before that call.
        this(oDocumentId, null, oCategoryId, strAssignType);
    }

    /**
     * @param oChronicleId the chronicle id of the document
     * @param oCurrentDocument the current version of the document
     */
    public DocAssignInfo(IDfId oChronicleId, IDfSysObject oCurrentDocument, IDfId oCategoryId,
            String strAssignType)
    {
        // The chronicle id is kept as the document id, and getDocumentId returns it as given.
        mDocumentId = oChronicleId;
        mCurrentDocument = oCurrentDocument;
        mCategoryId = oCategoryId;
        mstrAssignType = strAssignType;
    }

    public IDfId getDocumentId()
    {
        return mDocumentId;
    }

    public IDfId getCategoryId()
    {
        return mCategoryId;
    }

    public void setCategoryId(IDfId oCategoryId)
    {
        mCategoryId = oCategoryId;
    }

    public String getAssignType()
    {
        return mstrAssignType;
    }

    public void setAssignType(String strAssignType)
    {
        mstrAssignType = strAssignType;
    }

    public IDfSysObject getDocument()
    {
        return mDocument;
    }

    public void setDocument(IDfSysObject oDocument)
    {
        mDocument = oDocument;
    }

    public IDfSysObject getCurrentDocument()
    {
        // Returns null when neither a current version was passed in nor setDocument has been
        // called.
        return (mCurrentDocument != null) ? mCurrentDocument : mDocument;
    }

    public ICategory getCategory()
    {
        return mCategory;
    }

    public void setCategory(ICategory oCategory)
    {
        mCategory = oCategory;
    }

    public ICategoryAssign getCategoryAssign()
    {
        return mCategoryAssign;
    }

    public void setCategoryAssign(ICategoryAssign oAssignment)
    {
        mCategoryAssign = oAssignment;
    }

    /**
     * Both states stay null until set, and this class does not keep the current and previous
     * states consistent with each other.
     */
    public IAssignState getCurrentState()
    {
        return mCurrentState;
    }

    public void setCurrentState(IAssignState oState)
    {
        mCurrentState = oState;
    }

    public IAssignState getPrevState()
    {
        return mPrevState;
    }

    public void setPrevState(IAssignState oState)
    {
        mPrevState = oState;
    }

    public boolean getIsNew()
    {
        return mfIsNew;
    }

    public void setIsNew(boolean fIsNew)
    {
        mfIsNew = fIsNew;
    }

    public boolean getSaveDocument()
    {
        return mfSaveDocument;
    }

    public void setSaveDocument(boolean fSaveDocument)
    {
        mfSaveDocument = fSaveDocument;
    }

    /**
     * Only these two fields are final; the category id and assignment type can be replaced through
     * their setters.
     */
    private final IDfId mDocumentId;
    private final IDfSysObject mCurrentDocument;
    private IDfId mCategoryId;
    private String mstrAssignType;
    private IDfSysObject mDocument;
    private ICategory mCategory;
    private ICategoryAssign mCategoryAssign;
    private IAssignState mCurrentState;
    private IAssignState mPrevState;
    /**
     * Stays false unless setIsNew(true) is called, since no code in this class sets it.
     */
    private boolean mfIsNew;
    private boolean mfSaveDocument = true;
}
