/*
 * Declares the taxonomy and category operations: relinking a category to parents and walking
 * parent and child ids, running TEF actions from a file name or a SAX source, switching taxonomies
 * and categories online or offline, publishing, making and merging offline copies, and moving
 * categories between classes. Every method may throw CiException.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.IDfId;
import java.util.Vector;
import org.xml.sax.InputSource;

/**
 * Manages taxonomies and categories: parents and children, relinking, TEF actions, publishing.
 */
public interface ITaxonomyMgr
{
    /**
     * One relink form takes the full list of parents the category should end up with; the other
     * takes separate lists of parents to add and to remove.
     */
    void relink(ICategory oCategory, Vector oAbsoluteParentList) throws CiException;
    void relink(ICategory oCategory, Vector oAddParentList, Vector oRemoveParentList) throws CiException;
    Vector getTaxonomyIdList(String strCategoryId) throws CiException;
    Vector getParentPathList(ICategory oCategory) throws CiException;
    Vector getParentIdList(ICategory oCategory) throws CiException;
    Vector getChildIdList(ICategory oCategory) throws CiException;
    int getCategoryCountInTaxonomy(String strCategoryId, String strTaxonomyId) throws CiException;
    void processTefAction(String strActionFile) throws CiException;
    void processTefAction(InputSource oActionSource) throws CiException;
    boolean isOnline(ITaxonomy oTaxonomy) throws CiException;
    void bringOnline(ITaxonomy oTaxonomy) throws CiException;
    void bringOffline(ITaxonomy oTaxonomy) throws CiException;
    /**
     * Publishing returns an IDfId, the only id-valued result among these methods.
     */
    IDfId publish(ITaxonomy oTaxonomy) throws CiException;
    boolean isOnline(ICategory oCategory) throws CiException;
    void bringOnline(ICategory oCategory) throws CiException;
    void bringOffline(ICategory oCategory) throws CiException;
    ICategory createOfflineCopy(ICategory oCategory) throws CiException;
    ICategory mergeOfflineCopy(ICategory oCategory) throws CiException;
    /**
     * The three class-change methods can serve as steps: list the conflicting categories, resolve
     * a chosen list of them, then change the class. changeCategoryClass can also resolve conflicts
     * itself when its flag is set.
     */
    Vector getChangeCategoryClassConflicts(IDfId oFromClassId, IDfId oToClassId) throws CiException;
    boolean resolveChangeCategoryClassConflicts(IDfId oFromClassId, IDfId oToClassId, Vector oCategoryIdList) throws CiException;
    void changeCategoryClass(IDfId oFromClassId, IDfId oToClassId, boolean fAutoResolveConflicts) throws CiException;
    void setNewCategoryProperties(ICategory oCategory, ITaxonomy oTaxonomy) throws CiException;
    void genNewCategoryDefinition(ICategory oCategory, ITaxonomy oTaxonomy, ICategoryClass oClass) throws CiException;
}
