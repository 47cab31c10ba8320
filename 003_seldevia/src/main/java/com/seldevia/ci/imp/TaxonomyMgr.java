/*
 * Manages categories and taxonomies stored in a repository reached through the session manager
 * from the shared info. It rewrites a category's parent folder links and finds which taxonomies
 * contain a category. It switches online and offline status, moves all categories of one class to
 * another inside a transaction, and fills new categories from their taxonomy and class. Methods
 * that run queries or load objects borrow a session and release it in a finally block, and the
 * public methods report repository failures as CiException. Publishing builds an actions XML in
 * memory and hands it to TefProcessor through processTefAction, which callers can also use
 * directly with their own file or source.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICategoryDefinition;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.IEvidenceElement;
import com.seldevia.ci.IEvidenceSet;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Taxonomy manager class. Provides the functionality for managing objects of
 * the following types:<br>
 * ITaxonomy - Category of type taxonomy.<br>
 * <p>
 */
public class TaxonomyMgr implements ITaxonomyMgr
{

    /** **************** Public const section ****************** */
    /**
     * The XML taxonomy relation type.
     * 
     * @ci.enddoc
     */
    public static final String REL_TYPE_XML_TAXONOMY = "dm_xml_taxonomy";

    /**
     * The Documentum Formal type name for a relation.
     * 
     * @ci.enddoc
     */
    public static final String TYPE_DM_RELATION = "dm_relation";
    /**
     * The Documentum Formal type name for a document.
     * 
     * @ci.enddoc
     */
    public static final String TYPE_XML_TAXONOMY = "dm_document";
    /** **************** Private const section ****************** */
    private static final String CURRENT_LABEL = "CURRENT";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyStartActions = "<actions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"tefActionSchema.xsd\">";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyStartExport1 = "<export fileName=\"";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyStartExport2 = "\" xsdFileName=\"";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyStartExport3 = "\">";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyCategoryReference1 = "<categoryReference name=\"";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyCategoryReference2 = "\" className=\"";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyCategoryReference3 = "\" branchLevels=\"all\" details=\"true\" definitions=\"false\"/>";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyEndExport = "</export>";
    /**
     * The XML needed to make a TEF actions file.
     * 
     * @ci.enddoc
     */
    private static final String kstrXmlTaxonomyEndActions = "</actions>";
    /**
     * Delimiter between a category name and its class name.
     * 
     * @ci.enddoc
     */
    private static final char kcClassCategoryDelim = '.';

    /** **************** Private data members section ****************** */
    private ICiSharedInfo mCiSharedInfo = null;

    /******************************************************************
     * Constructor(s)
     * 
     ******************************************************************/
    /**
     * Constructor.
     * 
     * @param oCiSharedInfo -
     *            a set of parameters that are needed for most operations. The
     *            objects in this set might not be reapeatable (i.e. a method
     *            must not be called more than once on it for a single operation/
     * @ci.doc
     */
    public TaxonomyMgr(ICiSharedInfo oCiSharedInfo)
    {
        // The shared info is kept by reference and consulted on each call for the docbase name and
        // the configuration manager, which supplies the session manager, the publish admin path
        // and the TefProcessor configuration.
        mCiSharedInfo = oCiSharedInfo;
    }

    /******************************************************************
     * Interface Methods
     * 
     ******************************************************************/
    /* ITaxonomyMgr Interface Methods */

    public void relink(ICategory oCategory, Vector oAbsoluteParentList) throws CiException
    {
        // The caller's list may hold folder paths as well as ids, so it is not marked as already
        // holding ids and goes through makeIdList first.
        relink(oCategory, oAbsoluteParentList, false);
    }

    /**
     * Brings the category's parent links to exactly the target set. Ids in both the target and the
     * current list are kept, ids only in the target are linked, and ids only in the current list
     * are unlinked; the category is saved once, and only if something changed. Example: current
     * parents {A,B} and target {B,C} link C, unlink A, then save.
     */
    private void relink(ICategory oCategory, Vector oAbsoluteParentList, boolean fGuaranteedIdList)
            throws CiException
    {
        try
        {
            Vector oFinalList = null;
            if (fGuaranteedIdList)
            {
                oFinalList = oAbsoluteParentList;
            }
            else
            {
                // makeIdList resolves folder paths to ids and drops duplicates; it returns null
                // for a null list, which the next check turns into the empty-list error.
                oFinalList = makeIdList(oAbsoluteParentList);
            }
            // An empty or null target is refused before any link is touched, so a category is
            // never stripped of every parent by this method.
            if (oFinalList == null || oFinalList.isEmpty())
            {
                throw new CiException(CiRes.getString("CI.Error.EmptyRelinkList")); //L10N
            }
            // Holds the current parent ids; each one matched in the target is removed as the
            // target is walked, so whatever remains afterwards is exactly the set of parents to
            // unlink.
            Vector oOriginalList = getParentIdList(oCategory);
            String strId = null;
            boolean fModified = false;
            while (!oFinalList.isEmpty())
            {
                strId = (String) oFinalList.elementAt(0);
                if (oOriginalList.contains(strId))
                {
                    oOriginalList.remove(strId);
                }
                else
                {
                    oCategory.link(strId);
                    fModified = true;
                }
                // Removing the head after handling it both drives the loop and empties the vector,
                // so the list passed in by the relative relink is consumed.
                oFinalList.remove(0);
            }
            while (!oOriginalList.isEmpty())
            {
                strId = (String) oOriginalList.elementAt(0);

                oCategory.unlink(strId);
                oOriginalList.remove(0);
                fModified = true;
            }
            // Skipping the save when nothing was linked or unlinked avoids writing an unchanged
            // category.
            if (fModified)
            {
                oCategory.save();
            }
        }
        catch (CiException e)
        {
            // Rethrown as is, so messages raised here or in makeIdList reach the caller without
            // being wrapped again.
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    /**
     * Turns relative changes into an absolute list: current parents, plus additions not already
     * present, minus removals, then hands it to the id-only relink. An id in both the add and
     * remove lists is an error. Example: current {A,B}, add {C}, remove {A} gives {B,C}.
     */
    public void relink(ICategory oCategory, Vector oAddParentList, Vector oRemoveParentList)
            throws CiException
    {
        // Read before the lists are resolved, so the starting point is the category's parents at
        // the time of the call.
        Vector oAbsoluteIdList = getParentIdList(oCategory);
        Vector oAddParentIdList = null;
        Vector oRemoveParentIdList = null;
        String strId = null;
        try
        {
            oAddParentIdList = makeIdList(oAddParentList);
            oRemoveParentIdList = makeIdList(oRemoveParentList);
            // A null add or remove list means nothing to add or remove; both become empty vectors
            // so the loops below need no null checks.
            if (oAddParentIdList == null)
            {
                oAddParentIdList = new Vector();
            }
            if (oRemoveParentIdList == null)
            {
                oRemoveParentIdList = new Vector();
            }
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        while (!oAddParentIdList.isEmpty())
        {
            strId = (String) oAddParentIdList.remove(0);
            // The remove list is still whole while additions are processed, so the conflict is
            // found no matter where the id sits in either list.
            if (oRemoveParentIdList.contains(strId))
            {
                throw new CiException(CiRes.getString("CI.Error.InvalidRelativeRelinkLists")); //L10N
            }
            // Skipping ids already present keeps the absolute list free of duplicates.
            if (!oAbsoluteIdList.contains(strId))
            {
                oAbsoluteIdList.addElement(strId);
            }
        }
        while (!oRemoveParentIdList.isEmpty())
        {
            strId = (String) oRemoveParentIdList.remove(0);

            // Vector.remove(Object) drops the first match and does nothing when the id is absent,
            // so removing a parent the category does not have is ignored.
            oAbsoluteIdList.remove(strId);
        }
        // True skips makeIdList because every element is already an id string; if additions and
        // removals leave the list empty, the private relink throws the empty-list error.
        relink(oCategory, oAbsoluteIdList, true);
    }

    /**
     * Returns the ids of the taxonomies that contain the category. It first lists every
     * dm_taxonomy id, then keeps a taxonomy only if it is the category itself or a descend query
     * finds the category in its folder tree. The same query object and session are reused for all
     * queries, and the result is trimmed to its final size.
     */
    public Vector getTaxonomyIdList(String strCategoryId) throws CiException
    {
        // Starts with room for 10 ids and grows by 100 at a time.
        Vector oTaxonomyIds = new Vector(10, 100);
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        try
        {
            IDfQuery oQuery = new DfQuery();

            String strQuery3 = "select distinct r_object_id from dm_taxonomy";

            oQuery.setDQL(strQuery3);

            IDfCollection oCollection = null;
            try
            {
                // Inside the try whose DfException becomes a CiException, as getSession can throw.
                oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
                // The collection of all taxonomy ids is closed before the per-taxonomy queries run
                // on the same session.
                try
                {
                    oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);

                    while (oCollection.next())
                    {
                        IDfId oId = oCollection.getId("r_object_id");
                        String strTaxonomyId = oId.getId();
                        oTaxonomyIds.addElement(strTaxonomyId);
                    }
                }
                finally
                {
                    if (oCollection != null)
                    {
                        oCollection.close();
                    }
                }

                String strTaxonomyId = null;
                String strQuery2 = null;
                int iNumTaxonomies = oTaxonomyIds.size();
                int i = 0;
                // Filters in place: i advances only when an entry is kept; when one is removed the
                // later entries shift down and the bound shrinks instead. Example: [T1,T2,T3]
                // where only T2 contains the category leaves [T2].
                while (i < iNumTaxonomies)
                {
                    strTaxonomyId = (String) oTaxonomyIds.elementAt(i);
                    // A category that is itself a taxonomy counts as belonging to it without
                    // running a query.
                    if (strCategoryId.equals(strTaxonomyId))
                    {
                        i++;
                    }
                    else
                    {

                        // folder(ID(...), descend) matches objects anywhere below the taxonomy's
                        // folder, and the r_object_id test narrows that to this one category, so
                        // any returned row means containment; apostrophes in both ids are doubled
                        // by escapeDqlLiteral.
                        strQuery2 = "select distinct r_object_id from dm_category "
                                + "where (folder(ID('" + escapeDqlLiteral(strTaxonomyId) + "'), descend) "
                                + "and r_object_id='" + escapeDqlLiteral(strCategoryId) + "')";
                        oQuery.setDQL(strQuery2);
                        oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
                        if (oCollection.next())
                        {
                            i++;
                        }
                        else
                        {
                            oTaxonomyIds.removeElementAt(i);
                            iNumTaxonomies--;
                        }
                        // Each per-taxonomy collection is closed before the next query is executed
                        // on the session.
                        oCollection.close();
                    }
                }

            }
            catch (DfException e)
            {
                throw new CiException(e);
            }

        }
        finally
        {
            // Guarded because getSession can fail before a session is assigned.
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
        oTaxonomyIds.trimToSize();
        return oTaxonomyIds;
    }

    /**
     * Copies each of the category's folder paths, in the order the category reports them, into a
     * trimmed vector; values come from the category object, so no session is opened.
     */
    public Vector getParentPathList(ICategory oCategory) throws CiException
    {
        Vector oList = new Vector(10);
        try
        {
            int iCount = oCategory.getFolderPathCount();
            for (int i = 0; i < iCount; i++)
            {
                String strPath = oCategory.getFolderPath(i);

                oList.add(strPath);
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        oList.trimToSize();
        return oList;
    }

    /**
     * Same as getParentPathList but with folder ids as strings; relink compares against this list,
     * so its entries must be in the same string form that makeIdList produces.
     */
    public Vector getParentIdList(ICategory oCategory) throws CiException
    {
        Vector oList = new Vector(10);
        try
        {
            int iCount = oCategory.getFolderIdCount();
            for (int i = 0; i < iCount; i++)
            {
                String strId = oCategory.getFolderId(i).getId();
                oList.add(strId);
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        oList.trimToSize();
        return oList;
    }

    /**
     * Lists the ids of categories filed directly in the category's first folder path; folder() is
     * used without descend, so deeper descendants are not returned.
     */
    public Vector getChildIdList(ICategory oCategory) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        Vector oList = null;
        try
        {
            // The child count only sets the vector's starting capacity; the returned contents come
            // from the query.
            oList = new Vector(oCategory.getChildCount());
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            // Only the first of the category's folder paths is queried.
            String strPath = oCategory.getFolderPath(0);

            IDfQuery oQuery = new DfQuery();

            // The folder path must be quoted in the folder() predicate.
            oQuery.setDQL("select distinct r_object_id from dm_category where folder("
                    + DfUtil.toQuotedString(strPath) + ")");

            IDfCollection oCollection = null;
            try
            {
                oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
                while (oCollection.next())
                {
                    IDfId oId = oCollection.getId("r_object_id");
                    String strId = oId.getId();
                    oList.addElement(strId);
                }
            }
            finally
            {
                if (oCollection != null)
                {
                    oCollection.close();
                }
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            oSessionMgr.release(oSession);
        }
        return oList;
    }

    /**
     * Returns the number of rows the containment query finds for this category below the taxonomy
     * folder, raised to at least 1 when the category id equals the taxonomy id. It uses the same
     * folder descend predicate as getTaxonomyIdList, but counts instead of listing.
     */
    public int getCategoryCountInTaxonomy(String strCategoryId, String strTaxonomyId)
            throws CiException
    {
        // Logs the method name at warn level on each call, as most methods in this class do.
        Logger.logWarn(this, "TaxonomyMgr.getCategoryCountInTaxonomy");
        int iCount = 0;
        // A taxonomy is treated as containing itself; this preset value survives the query through
        // Math.max below.
        if (strCategoryId.equals(strTaxonomyId))
        {
            iCount = 1;
        }
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        IDfCollection oCollection = null;
        try
        {
            try
            {

                IDfQuery oQuery = new DfQuery();
                oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());

                String strQuery = "select count(*) as item_count from dm_category "
                        + "where (folder(ID('" + escapeDqlLiteral(strTaxonomyId) + "'), descend) "
                        + "and r_object_id='" + escapeDqlLiteral(strCategoryId) + "')";

                oQuery.setDQL(strQuery);
                oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
                if (oCollection.next())
                {
                    // Math.max keeps the self-match: when the category is the taxonomy, the
                    // descend query, which looks only below the folder, can return 0, and max(1,
                    // 0) still gives 1.
                    iCount = Math.max(iCount, oCollection.getInt("item_count"));
                }
            }
            catch (DfException e)
            {
                throw new CiException(e);
            }
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
            try
            {
                if (oCollection != null)
                {
                    oCollection.close();
                }
            }
            catch (DfException e1)
            {
                throw new CiException(e1);
            }
        }
        return iCount;
    }

    /**
     * Runs an actions file through a new TefProcessor built from the configuration manager and
     * this manager, passing true, the same flag value the public InputSource overload passes as
     * fUseSchemaInXml.
     */
    public void processTefAction(String strActionFile) throws CiException
    {
        TefProcessor oTefProcessor = new TefProcessor(mCiSharedInfo.getConfigurationMgr(), this);
        oTefProcessor.process(strActionFile, true);
    }

    public void processTefAction(InputSource oActionSource) throws CiException
    {
        processTefAction(oActionSource, true);
    }

    /**
     * Shared by the public overload, which passes true, and generateXmlFile, which passes false
     * for its generated XML; a fresh TefProcessor is created on every call and given this manager.
     */
    private void processTefAction(InputSource oActionSource, boolean fUseSchemaInXml)
            throws CiException
    {
        TefProcessor oTefProcessor = new TefProcessor(mCiSharedInfo.getConfigurationMgr(), this);
        oTefProcessor.process(oActionSource, fUseSchemaInXml);
    }

    /**
     * Compares the status to the exact, case-sensitive string online; any other value gives false.
     */
    public boolean isOnline(ITaxonomy oTaxonomy) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.isOnline(ITaxonomy oTaxonomy)");
        boolean fIsOnline = false;
        try
        {
            String strStatus = oTaxonomy.getStatus();
            if (strStatus.equals("online"))
            {
                fIsOnline = true;
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        return fIsOnline;
    }

    /**
     * The status is changed only if it differs, but save runs in every case, so the taxonomy is
     * saved even when it was already online.
     */
    public void bringOnline(ITaxonomy oTaxonomy) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.bringOnline(ITaxonomy oTaxonomy)");
        try
        {
            String strStatus = oTaxonomy.getStatus();
            if (!strStatus.equals("online"))
            {
                // Change the status.
                oTaxonomy.setStatus("online");
            }
            // Always do a save to make sure the taxonomy is updated.
            oTaxonomy.save();
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    /**
     * Mirrors bringOnline with the string offline: set only if different, saved either way.
     */
    public void bringOffline(ITaxonomy oTaxonomy) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.bringOffline(ITaxonomy oTaxonomy)");
        try
        {
            String strStatus = oTaxonomy.getStatus();
            if (!strStatus.equals("offline"))
            {
                // Change the status.
                oTaxonomy.setStatus("offline");
            }
            // Always do a save to make sure the taxonomy is updated.
            oTaxonomy.save();
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }

    }

    /**
     * Makes a name unique by tacking on the category class name to it.
     */
    private String makeUniqueCategoryName(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.makeUniqueCategoryName");
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        String strName = null;
        String strClassName = null;

        try
        {
            // Loads the category's class through a session of its own and joins the category name,
            // a period and the class name. Because resolveChangeCategoryClassConflicts calls this
            // before changing the class id, the suffix is the old class. Example: category Finance
            // in class Topics becomes Finance.Topics.
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            StringBuffer oStrCategoryUniqueName = new StringBuffer(1024);
            // Get the Category Class
            ICategoryClass oClass = (ICategoryClass) oSession.getObject(oCategory.getClassId());
            // Get the Category's Object Name
            strName = oCategory.getObjectName();
            // Get the Category Class's Object Name
            strClassName = oClass.getObjectName();
            // Create the correct Category Name.
            oStrCategoryUniqueName.append(strName);
            oStrCategoryUniqueName.append(kcClassCategoryDelim);
            oStrCategoryUniqueName.append(strClassName);
            return (oStrCategoryUniqueName.toString());
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }

    }

    /**
     * Generates the Action Xml for the Taxonomy and places it in the specified
     * file.
     */
    private void generateXmlFile(ITaxonomy oTaxonomy, String strPath) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.generateXmlFile");
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        String strName = null;
        String strClassName = null;

        try
        {
            // Builds, in memory, one actions document with an export element whose fileName is
            // strPath and a categoryReference to the taxonomy by its name and class name, then
            // runs it with the flag false. Example: taxonomy Products of class Topics and path
            // /tmp/Products yield an export with fileName /tmp/Products wrapping a
            // categoryReference named Products with className Topics.
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            StringBuffer oStrActionXml = new StringBuffer(1024);
            // Get the Category Class
            ICategoryClass oClass = (ICategoryClass) oSession.getObject(oTaxonomy.getClassId());
            // Get the Taxonomy's Object Name
            strName = oTaxonomy.getObjectName();
            // Get the Category Class's Object Name
            strClassName = oClass.getObjectName();
            // Build the TEF export action.
            oStrActionXml.append(kstrXmlTaxonomyDeclaration);
            oStrActionXml.append(kstrXmlTaxonomyStartActions);
            oStrActionXml.append(kstrXmlTaxonomyStartExport1);
            // Values are escaped because they sit inside double-quoted attributes; the xsdFileName
            // attribute that follows stays empty, since nothing is appended between its opening
            // and closing pieces.
            oStrActionXml.append(escapeXmlAttribute(strPath));
            oStrActionXml.append(kstrXmlTaxonomyStartExport2);
            oStrActionXml.append(kstrXmlTaxonomyStartExport3);
            oStrActionXml.append(kstrXmlTaxonomyCategoryReference1);
            oStrActionXml.append(escapeXmlAttribute(strName));
            oStrActionXml.append(kstrXmlTaxonomyCategoryReference2);
            oStrActionXml.append(escapeXmlAttribute(strClassName));
            oStrActionXml.append(kstrXmlTaxonomyCategoryReference3);
            oStrActionXml.append(kstrXmlTaxonomyEndExport);
            oStrActionXml.append(kstrXmlTaxonomyEndActions);
            StringReader oActionReader;
            // The actions reach TefProcessor through a StringReader, so no actions file is
            // written; only strPath, embedded in the XML, names a file.
            oActionReader = new StringReader(oStrActionXml.toString());
            InputSource oActionSource = new InputSource(oActionReader);
            processTefAction(oActionSource, false);
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
    }

    /**
     * Escapes a value for use inside a double-quoted XML attribute.
     */
    private static String escapeXmlAttribute(String strValue)
    {
        // Null passes through as null, which StringBuffer.append in generateXmlFile then writes as
        // the text null.
        if (strValue == null)
        {
            return null;
        }
        StringBuffer oEscaped = new StringBuffer(strValue.length());
        for (int i = 0; i < strValue.length(); i++)
        {
            char c = strValue.charAt(i);
            // Only the four characters that can break a double-quoted attribute or the markup are
            // replaced; apostrophes stay. Example: a"b&c becomes a&quot;b&amp;c.
            switch (c)
            {
            case '&':
                oEscaped.append("&amp;");
                break;
            case '<':
                oEscaped.append("&lt;");
                break;
            case '>':
                oEscaped.append("&gt;");
                break;
            case '"':
                oEscaped.append("&quot;");
                break;
            default:
                oEscaped.append(c);
            }
        }
        return oEscaped.toString();
    }

    /**
     * Escapes a value for use inside a single-quoted DQL literal.
     */
    private static String escapeDqlLiteral(String strValue)
    {
        // String.valueOf turns null into the text null instead of throwing; each apostrophe is
        // doubled for a single-quoted literal, so a'b becomes a''b.
        return String.valueOf(strValue).replace("'", "''");
    }

    /**
     * Creates a new XML Taxonomy document in the docbase and saves it.
     * <p>
     * 
     * @param strObjectName
     *            Name of the Taxonomy
     * @param strParentDocbasePath
     *            Path where the Taxonomy will be stored
     * @param oSession
     *            The DFC session to be used to create the new object
     * @return The new Taxonomy IDfSysObject object
     * @exception DfException
     * @ci.doc
     */
    private IDfSysObject createXmlTaxonomy(String strObjectName, String strParentDocbasePath,
            IDfSession oSession) throws DfException
    {
        Logger.logWarn(this, "TaxonomyMgr.createXmlTaxonomy");
        // Creates a document with a placeholder body of <tmp/> and content type xml, links it
        // under the parent path, calls setFullText(false) and saves it, so publish can fetch its
        // content to a local file and replace it.
        IDfSysObject oXmlTaxonomy = (IDfDocument) oSession.newObject(TYPE_XML_TAXONOMY);
        oXmlTaxonomy.setObjectName(strObjectName);
        oXmlTaxonomy.setContentType("xml");
        String strContent = "<tmp/>";
        byte[] bytes = strContent.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, bytes.length);
        // The content is set before the save so the new document has a body that publish can
        // export with getFile.
        oXmlTaxonomy.setContent(out);
        oXmlTaxonomy.link(strParentDocbasePath);
        oXmlTaxonomy.setFullText(false);
        oXmlTaxonomy.save();
        return oXmlTaxonomy;
    }

    /**
     * Writes the taxonomy's export into the document named after the taxonomy under the configured
     * admin path. An existing document is checked out, fetched to a local file, regenerated and
     * checked in labelled CURRENT; otherwise a new one is created, filled, saved and joined to the
     * taxonomy by a dm_xml_taxonomy relation. Returns the id of the checked-in version or of the
     * new document.
     */
    public IDfId publish(ITaxonomy oTaxonomy) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.publish(ITaxonomy oTaxonomy)");
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        IDfSysObject oXmlTaxonomy = null; // The IDfSysObject that is used to
                                          // publish.
        boolean fCheckedOut = false;
        IDfId oId = null;
        try
        {
            boolean fFound = false;
            String strFilePath = null;
            String strParentDocbasePath = mCiSharedInfo.getConfigurationMgr()
                    .getXMLTaxonomiesAdminPath();
            String strObjName = oTaxonomy.getObjectName();
            // Example: admin path /Admin/Tax and taxonomy Products give /Admin/Tax/Products.
            String strObjDocbasePath = strParentDocbasePath + '/' + strObjName;
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            oXmlTaxonomy = (IDfSysObject) oSession.getObjectByPath(strObjDocbasePath);
            if (oXmlTaxonomy == null)
            {
                oXmlTaxonomy = createXmlTaxonomy(strObjName, strParentDocbasePath, oSession);
            }
            else
            {
                fFound = true;
                // A document already checked out is not checked out again but is still marked as
                // checked out here, so the finally block cancels that checkout if the method fails
                // before checkin.
                if (!oXmlTaxonomy.isCheckedOut())
                {
                    oXmlTaxonomy.checkout();
                }
                fCheckedOut = true;
            }

            // The local file goes in the TEMP directory when that variable is set, with a slash
            // added if it lacks a separator; otherwise the bare object name is used, relative to
            // the working directory. Example: TEMP=C:\tmp gives C:\tmp/Products.
            strFilePath = System.getenv("TEMP");
            if (strFilePath != null && strFilePath.length() > 0)
            {
                if (!strFilePath.endsWith("\\") && !strFilePath.endsWith("/"))
                {
                    strFilePath += ("/");
                }
                strFilePath += strObjName;
            }
            else
            {
                strFilePath = strObjName;
            }

            // Export the current content to the local file.
            strFilePath = oXmlTaxonomy.getFile(strFilePath);

            // The path returned by getFile is both embedded as the export fileName in the
            // generated actions and loaded back into the document with setFile below.
            generateXmlFile(oTaxonomy, strFilePath);

            if (fFound)
            {
                oXmlTaxonomy.setFile(strFilePath);
                // checkin returns the new version's id; clearing fCheckedOut stops the finally
                // block from cancelling a checkout that no longer exists.
                oId = oXmlTaxonomy.checkin(false, CURRENT_LABEL);
                fCheckedOut = false;
            }
            else
            {
                oXmlTaxonomy.setFile(strFilePath);
                oXmlTaxonomy.save();
                // The relation is built only for a newly created document and after its save; a
                // found document receives no new relation here.
                oId = oXmlTaxonomy.getObjectId();
                IDfRelation oXmlTaxonomyRelation = (IDfRelation) oSession
                        .newObject(TYPE_DM_RELATION);
                oXmlTaxonomyRelation.setPermanentLink(false);
                oXmlTaxonomyRelation.setRelationName(REL_TYPE_XML_TAXONOMY);
                oXmlTaxonomyRelation.setChildId(oXmlTaxonomy.getChronicleId());
                oXmlTaxonomyRelation.setParentId(oTaxonomy.getObjectId());
                oXmlTaxonomyRelation.save();
            }

            // delete the file
            File oFile = new File(strFilePath);
            oFile.delete();
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            try
            {
                // Runs on success and failure alike; after a successful checkin fCheckedOut is
                // already false, so only an update that failed midway is cancelled.
                if (fCheckedOut)
                {
                    oXmlTaxonomy.cancelCheckout();
                }
            }
            catch (DfException e)
            {
                throw new CiException(e);
            }
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
        return oId;
    }

    /**
     * Exact, case-sensitive comparison with online; any other status gives false.
     */
    public boolean isOnline(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.isOnline(ICategory oCategory)");
        try
        {
            String strStatus = oCategory.getStatus();
            if (!strStatus.equals("online"))
            {
                return false;
            }
            return true;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    /**
     * Same as the taxonomy form: status set only if different, category saved in every case.
     */
    public void bringOnline(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.bringOnline(ICategory oCategory)");
        try
        {
            String strStatus = oCategory.getStatus();
            if (!strStatus.equals("online"))
            {
                // Change the status.
                oCategory.setStatus("online");
            }
            // Always do a save to make sure the category is updated.
            oCategory.save();
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    /**
     * Same as the taxonomy form with offline: status set only if different, saved either way.
     */
    public void bringOffline(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.bringOffline(ICategory oCategory)");
        try
        {
            String strStatus = oCategory.getStatus();
            if (!strStatus.equals("offline"))
            {
                // Change the status.
                oCategory.setStatus("offline");
            }
            // Always do a save to make sure the category is updated.
            oCategory.save();
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    public ICategory createOfflineCopy(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.createOfflineCopy(ICategory oCategory)");
        throw new RuntimeException(CiRes.getString("CI.Error.FeatureNotImplemented",
                "TaxonomyMgr.createOfflineCopy()")); //L10N
    }

    public ICategory mergeOfflineCopy(ICategory oCategory) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.mergeOfflineCopy(ICategory oCategory)");
        throw new RuntimeException(CiRes.getString("CI.Error.FeatureNotImplemented",
                "TaxonomyMgr.mergeOfflineCopy()"));//L10N
    }

    /**
     * Finds categories of the from class whose object name is also used by some category of the to
     * class, through a self-join of dm_category on object_name; these names would collide after a
     * class change. Example: from class holds Finance and Legal, to class holds Finance, so only
     * the from-class Finance id is returned.
     */
    public Vector getChangeCategoryClassConflicts(IDfId oFromClassId, IDfId oToClassId)
            throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.getChangeCategoryClassConflicts");
        Vector oCategoryIds = new Vector(10, 100);
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        IDfCollection oCollection = null;
        try
        {

            IDfQuery oQuery = new DfQuery();
            StringBuffer oStrBuffer = new StringBuffer(2048);

            oStrBuffer
                    .append("select distinct a.r_object_id from dm_category a, dm_category b where a.class_id='");
            oStrBuffer.append(escapeDqlLiteral(oFromClassId.getId()));
            oStrBuffer.append("' AND b.class_id='");
            oStrBuffer.append(escapeDqlLiteral(oToClassId.getId()));
            oStrBuffer
                    .append("' AND a.object_name=b.object_name");

            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());

            oQuery.setDQL(oStrBuffer.toString());

            oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);

            while (oCollection.next())
            {
                IDfId oId = oCollection.getId("r_object_id");
                String strCategoryId = oId.getId();
                oCategoryIds.addElement(strCategoryId);
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            try
            {
                if (oCollection != null)
                {
                    oCollection.close();
                }
            }
            catch (DfException e)
            {
                throw new CiException(e);
            }
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
        oCategoryIds.trimToSize();
        return oCategoryIds;
    }

    /**
     * Renames each listed category with makeUniqueCategoryName, moves it to the target class and
     * saves it, one at a time; returns true whenever no exception is thrown. The rename runs
     * before setClassId, so the suffix is the old class name.
     */
    public boolean resolveChangeCategoryClassConflicts(IDfId oFromClassId, IDfId oToClassId,
            Vector oCategoryIdList) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.resolveChangeCategoryClassConflicts");
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());

            for (int i = 0; i < oCategoryIdList.size(); i++)
            {
                String strCategoryId = (String) oCategoryIdList.elementAt(i);

                // Each id string is wrapped in DfId and loaded through this method's session,
                // while makeUniqueCategoryName opens a separate session per category.
                ICategory oCategory = (ICategory) oSession.getObject(new DfId(strCategoryId));
                oCategory.setObjectName(makeUniqueCategoryName(oCategory));
                oCategory.setClassId(oToClassId);
                oCategory.save();
            }

            return true;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }

    }

    /**
     * Moves every category of the from class to the to class. Conflicts are computed first, before
     * the transaction starts; if any exist, the call either fails with error 10036 or renames them
     * through resolveChangeCategoryClassConflicts, and then one bulk update rewrites class_id on
     * the remaining categories.
     */
    public void changeCategoryClass(IDfId oFromClassId, IDfId oToClassId,
            boolean fAutoResolveConflicts) throws CiException
    {
        Logger.logWarn(this, "TaxonomyMgr.changeCategoryClass");
        Vector oConflicts = getChangeCategoryClassConflicts(oFromClassId, oToClassId);
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        boolean fOwnsTransaction = false;

        try
        {
            // beginTransaction starts a transaction only when none is active and reports whether
            // it did; only then does this method commit, leaving an enclosing transaction to
            // whoever began it.
            fOwnsTransaction = beginTransaction();
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());

            if (oConflicts != null && oConflicts.size() != 0)
            {
                if (!fAutoResolveConflicts)
                {
                    // There are naming conflicts in this category. Please
                    // resolve the following conflicts before renaming.
                    throw new CiException(10036, CiRes.getString(
                            "CI.Error.CategoryClassChangeConflicts", oFromClassId.getId(),
                            oToClassId.getId()));
                }
                // Automatically resolve category class changes conflicts
                else
                {
                    // Resolved categories already carry the new class id, so the bulk update that
                    // follows, which matches the old class id, does not touch them again.
                    resolveChangeCategoryClassConflicts(oFromClassId, oToClassId, oConflicts);
                }
            }

            updateClassInCategories(oSession, oFromClassId, oToClassId);

            if (fOwnsTransaction)
            {
                commitTransaction();
            }
        }
        catch (CiException e)
        {
            // Both failure paths call abortTransaction, which aborts whatever transaction is
            // active on the session manager at that moment.
            abortTransaction();
            throw e;
        }
        catch (Throwable e)
        {
            abortTransaction();
            e.printStackTrace();
            // Any other Throwable, runtime exceptions included, is printed and wrapped so callers
            // see only CiException.
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
    }

    /******************************************************************
     * Private Methods
     * 
     ******************************************************************/
    /* Transaction helpers */
    private boolean beginTransaction() throws DfServiceException
    {
        // Returns true only if this call started the transaction, which changeCategoryClass uses
        // to decide whether it must commit.
        Logger.logWarn(this, "TaxonomyMgr.beginTransaction");
        IDfSessionManager oMgr = getSessionMgr();
        if (!oMgr.isTransactionActive())
        {
            oMgr.beginTransaction();
            return true;
        }
        return false;
    }

    private void commitTransaction() throws DfServiceException
    {
        // Commits only when a transaction is active, so a call with none open does nothing.
        Logger.logWarn(this, "TaxonomyMgr.commitTransaction");
        IDfSessionManager oMgr = getSessionMgr();
        if (oMgr.isTransactionActive())
        {
            oMgr.commitTransaction();
        }
    }

    private void abortTransaction()
    {
        // A failure to abort is logged, not thrown, so the exception that led to the abort is the
        // one the caller receives.
        Logger.logWarn(this, "TaxonomyMgr.abortTransaction");
        try
        {
            IDfSessionManager oMgr = getSessionMgr();
            if (oMgr.isTransactionActive())
            {
                oMgr.abortTransaction();
            }
        }
        catch (DfServiceException e)
        {
            LogUtil.error(this, "CI.Error.AbortTransaction", null, e);
        }
    }

    private void updateClassInCategories(IDfSession oSession, IDfId oFromClassId, IDfId oToClassId)
            throws DfException
    {
        Logger.logWarn(this, "TaxonomyMgr.updateClassInCategories");
        // One bulk UPDATE sets class_id on all categories whose class_id equals the from id; both
        // ids have apostrophes doubled.
        String strQuery = "UPDATE dm_category OBJECTS SET class_id = '" + escapeDqlLiteral(oToClassId.getId())
                + "' WHERE class_id='" + escapeDqlLiteral(oFromClassId.getId()) + "'";
        IDfQuery oQuery = new DfQuery();
        oQuery.setDQL(strQuery);
        IDfCollection oCollection = null;

        try
        {
            // Run as an exec query; the result collection is only closed, never read.
            oCollection = oQuery.execute(oSession, IDfQuery.DF_EXEC_QUERY);
        }
        finally
        {
            if (oCollection != null)
            {
                oCollection.close();
            }
        }
    }

    /**
     * Copies allowed operations, class id and primary owner from the taxonomy to the category, and
     * the definition type plus both thresholds from the taxonomy's definition into the category's
     * own definition, which is then set back. Nothing is saved here, so the changes persist only
     * when the caller saves the category.
     */
    public void setNewCategoryProperties(ICategory oCategory, ITaxonomy oTaxonomy)
            throws CiException
    {
        try
        {
            oCategory.setAllowedOperations(oTaxonomy.getAllowedOperations());
            oCategory.setClassId(oTaxonomy.getClassId());
            oCategory.setPrimaryCategoryOwner(oTaxonomy.getPrimaryCategoryOwner());

            ICategoryDefinition oTaxDefinition = oTaxonomy.getDefinition();
            ICategoryDefinition oCatDefinition = oCategory.getDefinition();
            oCatDefinition.setDefinitionType(oTaxDefinition.getDefinitionType());
            oCatDefinition.setCandidateThreshold(oTaxDefinition.getCandidateThreshold());
            oCatDefinition.setOnTargetThreshold(oTaxDefinition.getOnTargetThreshold());
            oCategory.setDefinition(oCatDefinition);
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }

    /**
     * Turns a list whose elements are object ids or folder paths into id strings, dropping
     * duplicates and keeping first-seen order; a null list gives null. Example: [path /A, id of
     * /A, id of B] becomes [id of A, id of B].
     */
    private Vector makeIdList(Vector oPathList) throws DfException, CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            if (oPathList == null)
            {
                return null;
            }
            int iSize = oPathList.size();
            Vector oIdList = new Vector(iSize);
            String strPath = null;
            String strId = null;
            IDfFolder oParent = null;
            for (int i = 0; i < iSize; i++)
            {
                strPath = (String) oPathList.elementAt(i);
                // A null element is rejected, with the literal text null in the error message.
                if (strPath == null)
                {
                    throw new CiException(CiRes.getString("CI.Error.InvalidElementInRelinkList",
                            "null")); //L10N
                }
                strId = null;
                // An element counts as an id only if DfId parses it as a non-null object id;
                // anything else is looked up as a folder path.
                IDfId oDfId = new DfId(strPath);
                if (!oDfId.isNull() && oDfId.isObjectId())
                {
                    strId = strPath;
                }
                else
                // => it's a path -> convert it to id
                {
                    oParent = (IDfFolder) oSession.getObjectByPath(strPath);
                    // An unknown path raises an error naming that path, so relink stops before any
                    // link is changed.
                    if (oParent == null)
                    {
                        throw new CiException(CiRes.getString(
                                "CI.Error.InvalidElementInRelinkList", strPath));
                    }
                    else
                    // retrieve the object id
                    {
                        strId = oParent.getObjectId().getId();
                    }
                }
                // A path and the id of the same folder resolve to one entry, so relink never sees
                // the same parent twice.
                if (!oIdList.contains(strId))
                {
                    oIdList.addElement(strId);
                }
            }
            return oIdList;
        }
        finally
        {
            oSessionMgr.release(oSession);
        }
    }

    /**
     * Gets the non-trusted session manager.
     * 
     * @return The IDfSessionManager to use.
     */
    private final IDfSessionManager getSessionMgr()
    {
        // Fetched from the configuration manager on each call rather than kept in a field, and
        // passed false.
        return mCiSharedInfo.getConfigurationMgr().getSessionMgr(false);
    }

    /**
     * Rebuilds the category's evidence from its class settings. If neither evidence propagation
     * nor implied keyword generation is on, the definition is left untouched; otherwise all
     * evidence sets are removed and replaced by one set holding a keyword element, a category
     * element, or both. Each element's confidence comes from the class, and the category gets the
     * definition through setDefinition without a save.
     */
    public void genNewCategoryDefinition(ICategory oCategory, ITaxonomy oTaxonomy,
            ICategoryClass oClass) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            // A null class argument is loaded from the category's class id; if that also yields
            // null, the error names the category and that class id.
            if (oClass == null)
            {
                oClass = (ICategoryClass) oSession.getObject(oCategory.getClassId());
            }
            ICategoryDefinition oDefinition = oCategory.getDefinition();
            if (oClass == null)
            {
                throw new CiException(CiRes.getString("CI.Error.InvalidCategoryClass",
                        oCategory.getObjectName(), oCategory.getClassId().getId()));
            }
            // Auto Generate definition parameters are acquired from the
            // category class.

            boolean fEvidencePropagationOn = oClass.isEvidencePropagationOn();
            boolean fImpliedKeywordGenerationOn = oClass.isImpliedKeywordGenerationOn();
            // If no category pattern definition should be generated...
            if (!fEvidencePropagationOn && !fImpliedKeywordGenerationOn)
            {
                return;
            }
            // Existing evidence sets are removed only after deciding to generate, so a class with
            // both features off leaves the current definition as it is.
            oDefinition.removeAllEvidenceSets();
            IEvidenceSet oEvidenceSet = oDefinition.newEvidenceSet();
            IEvidenceElement oElement = null;
            // If implied keyword generation is on
            if (fImpliedKeywordGenerationOn)
            {
                boolean fImpliedKeywordStemmed = oClass.isImpliedKeywordStemmed();
                boolean fImpliedKeywordPhraseOrderExact = oClass.isImpliedKeywordPhraseOrderExact();
                String strImpliedKeywordConf = oClass.getImpliedKeywordConf();
                oElement = oEvidenceSet.newEvidenceElement();
                oElement.setType("keyword");
                // The keyword is the category's own object name. Example: a category named
                // Invoices gets a keyword element with value Invoices, with stemming and exact
                // phrase order taken from the class.
                oElement.setValue(oCategory.getObjectName());
                oElement.setKeywordStemmed(fImpliedKeywordStemmed);
                oElement.setKeywordPhraseOrderExact(fImpliedKeywordPhraseOrderExact);
                oElement.setConfidence(strImpliedKeywordConf);
                oEvidenceSet.add(oElement);
            }
            // If evidence propogation is on
            if (fEvidencePropagationOn)
            {
                String strEvidencePropagationType = oClass.getEvidencePropagationType();
                String strEvidencePropagationConf = oClass.getEvidencePropagationConf();
                oElement = oEvidenceSet.newEvidenceElement();
                oElement.setType("category");
                // The element's value is the class's propagation type string, not a category id.
                oElement.setValue(strEvidencePropagationType);
                oElement.setConfidence(strEvidencePropagationConf);
                oEvidenceSet.add(oElement);
            }
            // When both features are on, both elements go into the same single evidence set.
            oDefinition.addEvidenceSet(oEvidenceSet);
            oCategory.setDefinition(oDefinition);
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
            {
                oSessionMgr.release(oSession);
            }
        }
    }

}
