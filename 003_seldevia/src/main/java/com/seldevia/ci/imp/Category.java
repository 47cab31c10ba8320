package com.seldevia.ci.imp;

import com.seldevia.ci.CiRes;
import com.seldevia.ci.CiValidationException;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryDefinition;
import com.seldevia.ci.ICiEvent;
import com.seldevia.ci.IEvidenceElement;
import com.seldevia.ci.IEvidenceSet;
import com.seldevia.ci.ILanguageInfo;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.ci.imp.helper.SubtypeHelper;
import com.seldevia.fc.client.DfFolder;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A category is a folder whose parent link changes are queued by link() and unlink() and applied
 * only on save. Every save path first validates, then applies the queued links, then adds owners
 * to the owner role, and sends an event once the base save returns.
 */
public class Category extends DfFolder implements ICategory, ICategoryInternal
{
    /** Class version */
    public static final String VERSION = "1.0";

    /** Vendor string */
    public static final String COPYRIGHT =
      "Copyright (c) 1998-2007 Sample Vendor Ltd. " +
      "All Rights Reserved.";

    /** Feature list */
    public static final String FEATURE_LIST = "bulk_load,subclassing";

    /** Default candidate threshold */
    private static final int DEFAULT_CANDIDATE_THRESHOLD = 25;

    /** Default on target threshold */
    private static final int DEFAULT_ON_TARGET_THRESHOLD = 75;

    /** Max size for description */
    private static final int ATTR_DESCRIPTION_MAX_SIZE = 255;

    /**
     * Constructor.
     *
     */
    public Category()
    {
        mParents = new Vector<IDfFolder>();
        mDelParents = new Vector<IDfFolder>();
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion()
    {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    public String getVendorString()
    {
        return COPYRIGHT;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCompatible(String version)
    {
        if (version.equals(VERSION))
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFeature(String feature)
    {
        if (!Arrays.asList(FEATURE_LIST.split(",")).contains(feature))
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void link(String oParentFolder) throws DfException
    {
        IDfFolder oParent  = (IDfFolder) getSession().getObjectByPath(oParentFolder);
        if (oParent == null)
        {
            oParent = (IDfFolder) getSession().getObject(new DfId(oParentFolder));
        }
        if (oParent == null)
        {
            throw new DfException(513,
                    CiRes.getString("CI.Error.InvalidLinkParameter", oParentFolder));
        }
        mParents.addElement(oParent);  // Cache this until we have save() called on us.
    }

    /**
     * {@inheritDoc}
     */
    public void unlink(String oParentFolder) throws DfException
    {
        IDfFolder oParent  = (IDfFolder) getSession().getObjectByPath(oParentFolder);
        if (oParent == null)
        {
            oParent = (IDfFolder) getSession().getObject(new DfId(oParentFolder));
        }
        if (oParent == null)
        {
            throw new DfException(513,
                    CiRes.getString("CI.Error.InvalidUnlinkParameter", oParentFolder));
        }
        mDelParents.addElement(oParent);  // Cache this until we have save() called on us.
    }

    /**
     * {@inheritDoc}
     */
    public void save() throws DfException, CiValidationException
    {
        boolean fIsNew = doPreSave();

        super.save();

        sendEvent(fIsNew ? 1 : 2);
    }

	@Override
    public void saveLock() throws DfException, CiValidationException {
        boolean fIsNew = doPreSave();

        super.saveLock();

        sendEvent(fIsNew ? 1 : 2);
    }
    
	@Override
    public IDfId saveAsNew(boolean fKeepOld) throws DfException, CiValidationException {
        boolean fIsNew = doPreSave();

        IDfId oNewCategoryId = super.saveAsNew(fKeepOld);

        sendEvent(fIsNew ? 1 : 2);

        return oNewCategoryId;
    }    
	
    private boolean doPreSave() throws DfException, CiValidationException 
    {
    	// The flag is read before any saving, because it picks the event type sent after the base
    	// save: 1 for a new object, 2 otherwise.
    	boolean fIsNew = isNew();
    	
        // Validation runs before any link change, so an invalid category throws before any parent
        // is linked or any parent's child count is saved.
        if (getAutoValidate())   // Validate unless told not to.
        {
            validate();
        }

        // Save the links first: adds, then deletes.
        saveLinks(false);
        // Each pass links or unlinks only where needed and clears its own queue afterwards.
        saveLinks(true);

        // Always make sure the ownership is reflected in the role.
        ensureCategoryOwnerRole();
        
        return fIsNew;
    }
    
    private void ensureCategoryOwnerRole() throws DfException 
    {
        // If the role group does not exist, owners are not synced and the save goes on.
        IDfGroup oGroup = getSession().getGroup("ci_category_owner_role");
        String userOrGroupName = null;

        if (oGroup == null)  // Nothing to do
        {
            return;
        }

        int iCount = getValueCount("category_owner");
        boolean fUpdated = false;  // guard the save call.

        for (int i = 0; i < iCount; i++)
        {
            // Names are trimmed before the membership test, so " bob " is checked and added as
            // "bob".
            userOrGroupName = getRepeatingString("category_owner", i).trim();

            if (userOrGroupName.length() > 0)  // Ignore blank entries.
            {
                // Owners are only ever added to the role here, never removed, even after they
                // leave category_owner.
                if (!oGroup.isUserInGroup(userOrGroupName) &&
                        !oGroup.isGroupInGroup(userOrGroupName))
                {
                    // Will be saved below.
                    if (getSession().getGroup(userOrGroupName) != null)
                    {
                        oGroup.addGroup(userOrGroupName);
                    }
                    else
                    {
                        oGroup.addUser(userOrGroupName);
                    }
                    fUpdated = true;
                }
            }
        }

        // The group is saved once, and only when at least one member was added.
        if (fUpdated)
        {
            oGroup.save();
        }
    }    

    /**
     * {@inheritDoc}
     */
    public void destroy() throws DfException 
    {
        // The table maps each id to itself. safeDeleteCategory tests it with Hashtable.contains,
        // which searches values, so this acts as a set of categories already being deleted. 1001
        // is only the starting capacity.
        Hashtable<IDfId, IDfId> oIdTable = new Hashtable<IDfId,IDfId>(1001);
        IDfId oId = getObjectId();
        // The root is marked first, so a descendant that links back to it is unlinked instead of
        // being deleted again.
        oIdTable.put(oId, oId); // Mark it as seen
        safeDeleteCategory(oIdTable, null);
    }

    /**
     * {@inheritDoc}
     */
    public void destroyAllVersions() throws DfException
    {
        // Uses the same recursive delete as destroy().
        destroy();
    }
    
    /**
     * {@inheritDoc}
     */
    protected void init() throws DfException 
    {
        super.init();

        // Defaults are set only on new objects, so loading an existing category never overwrites
        // its stored values.
        if (!isNew()) 
        {
            return;
        }

        setStatus("offline");
        setInt("candidate_threshold", DEFAULT_CANDIDATE_THRESHOLD);
        setInt("on_target_threshold", DEFAULT_ON_TARGET_THRESHOLD);
        setString("definition_type", "none");
    }

    /**
     * <p>Returns a copy of the category's definition.</p>
     * <p>Includes a copy of the category's evidence, qualifiers, and
     * thresholds.</p>
     *
     * @return      the category's definition
     *
     * @throws      DfException general error
     */
    public ICategoryDefinition getDefinition() throws DfException 
    {
        ICategoryDefinition oCategoryDef = new CategoryDefinition();

        // Get the definition data
        oCategoryDef.setDefinitionType(getString("definition_type"));
        oCategoryDef.setOnTargetThreshold(getInt("on_target_threshold"));
        oCategoryDef.setCandidateThreshold(getInt("candidate_threshold"));
        // Get the evidence sets in the definition
        oCategoryDef.setEvidenceSets(getEvidenceSets());
        // Get the qualifiers in the definition
        oCategoryDef.setQualifiers(getQualifiers());

        return oCategoryDef;
    }

    /**
     * <p>Stores the given definition in the category.</p>
     * <p>Includes the storing the evidence sets, qualifiers, and thresholds
     * from the category definition object.</p>
     *
     * @param       oDefinition the category definition to apply to the
     * category
     *
     * @throws      DfException general error
     */
    public void setDefinition(ICategoryDefinition oDefinition) throws DfException 
    {
        // Store the definition data
        setInt("on_target_threshold", oDefinition.getOnTargetThreshold());
        setInt("candidate_threshold", oDefinition.getCandidateThreshold());
        // Store the evidence sets in the definition
        int iEvidenceSetCount = setEvidenceSets(oDefinition.getEvidenceSets());
        // Store the qualifiers in the definition
        int iQualifierCount = setQualifiers(oDefinition.getQualifiers());

        // Determine if this category has evidence or qualifiers
        boolean fDefinitionExists = iEvidenceSetCount > 0 || iQualifierCount > 0;
        // Determine the definition type
        if (fDefinitionExists)
        {
            // The definition has at least one evidence set element or
            // at least one qualifier, so look up the type in the category
            // definition object
            String strDefinition = oDefinition.getDefinitionType();
            // Explicitly set the category definition to "simple" only if
            // the type is set to "none"
            if (strDefinition.equals("none"))
            {
                // A definition that has content cannot stay "none". For example, type "none" with
                // one keyword element is stored as "simple".
                setString("definition_type", "simple");
            }
            else
            {
                setString("definition_type", strDefinition);
            }
        }
        else
        {
            // There is no evidence, sets or qualifiers in the definition
            setString("definition_type", "none");
        }
    }

    /**
     * <p>Gets the description of the category.</p>
     *
     * @return      the category's description
     *
     * @throws      DfException general error
     */
    public String getDescription() throws DfException
    {
        return getString("description");
    }

    /**
     * <p>Stores the description for the category.</p>
     *
     * @param       description    the new category description
     *
     * @throws      DfException general error
     */
    public void setDescription(String description) throws DfException
    {
        // Longer text is cut, not rejected. A 300-character description keeps its first 255
        // characters. A null description throws NullPointerException here.
        if (description.length() > ATTR_DESCRIPTION_MAX_SIZE)
        {
            // Description is too long -- truncate it
            description = description.substring(0, ATTR_DESCRIPTION_MAX_SIZE);
        }
        setString("description", description);
    }

    /**
     * <p>Returns the category's translation data.</p>
     *
     * @return      the translation data holder object for the category
     *
     * @throws      DfException general error
     */
    public ILanguageInfo getLanguageInfo() throws DfException
    {
        // Create a new translation data holder object
        ILanguageInfo oInfo = new LanguageInfo();

        // The supported languages and translated names are stored in
        // parallel repeating attributes, so retrieve the data
        int iCount = getValueCount("supported_language");

        // Only complete pairs are returned. With 3 languages and 2 names, the third language is
        // dropped.
        iCount = Math.min(iCount, getValueCount("translated_name"));

        for (int i = 0; i < iCount; i++)
        {
            // Get the language and name values at the specified index
            String strLang = getRepeatingString("supported_language", i);
            String strTrName = getRepeatingString("translated_name", i);
            // Store the translation data for the category in the
            // translation data holder object
            oInfo.addLanguageData(strLang, strTrName);
        }

        return oInfo;
    }

    /**
     * <p>Stores the given translation data for the category.</p>
     *
     * @param       oLanguageInfo the new translation data holder for the
     * category
     *
     * @throws      DfException general error
     */
    public void setLanguageInfo(ILanguageInfo oLanguageInfo)
        throws DfException
    {
        // Get the languages from the translation data holder object
        Enumeration oLanguages = oLanguageInfo.getSupportedLanguages();

        // The supported languages and translated names are stored in
        // parallel repeating attributes, so clear the existing data
        removeAll("supported_language");
        // Both lists are cleared and then appended in lockstep, so index i of each refers to the
        // same language.
        removeAll("translated_name");

        // Store the translation data for the category
        while (oLanguages.hasMoreElements())
        {
            // Get the language at the current index
            String strLang = (String)oLanguages.nextElement();
            // Store the supported language and translated name
            appendString("supported_language", strLang);
            appendString("translated_name", oLanguageInfo.
                getTranslatedName(strLang));
        }
    }

    /**
     * <p>Gets the class id of the category.</p>
     *
     * @return      the class id of the category
     *
     * @throws      DfException general error
     */
    public IDfId getClassId() throws DfException
    {
        return getId("class_id");
    }

    /**
     * <p>Stores the given class id for the object.</p>
     *
     * @param       oId the class id for the object
     *
     * @throws      DfException general error
     */
    public void setClassId(IDfId oId) throws DfException
    {
        setId("class_id", oId);
    }

    /**
     * <p>Gets the number of active child categories of the category.</p>
     *
     * @return      the number of active child categories
     *
     * @throws      DfException general error
     */
    public int getChildCount() throws DfException
    {
        return getInt("child_count");
    }

    /**
     * <p>Stores the number of active child categories for the category.</p>
     *
     * @param       iNum the new active child count for the category
     *
     * @throws      DfException general error
     */
    public void setChildCount(int iNum) throws DfException
    {
        setInt("child_count", iNum);
    }

    /**
     * <p>Gets the number of active, on target documents for the category.</p>
     *
     * @return      the number of active, on target documents
     *
     * @throws      DfException general error
     */
    public int getActiveDocCount() throws DfException
    {
        return getInt("active_doc_count");
    }

    /**
     * <p>Stores the number of active, on target documents for the category.</p>
     *
     * @param       iNum the new active, on target document count for the category
     *
     * @throws      DfException general error
     */
    public void setActiveDocCount(int iNum) throws DfException
    {
        setInt("active_doc_count", iNum);
    }

    /**
     * <p>Gets the number of test documents for the category.</p>
     *
     * @return      the number of test documents in the category
     *
     * @throws      DfException general error
     */
    public int getTestDocCount() throws DfException
    {
        return getInt("test_doc_count");
    }

    /**
     * <p>Stores the number of test documents for the category.</p>
     *
     * @param       iNum the new test document count for the category
     *
     * @throws      DfException general error
     */
    public void setTestDocCount(int iNum) throws DfException
    {
        setInt("test_doc_count", iNum);
    }

    /**
     * <p>Gets the owner of the category.</p>
     * <p>The owner of a category is by definition in position 0 in the repeating
     * attribute category_owner.  This method simply returns that value (without
     * verifying the user or group actually exists).
     *
     *
     * @return      the category owner
     *
     * @throws      DfException general error
     */
    public String getPrimaryCategoryOwner() throws DfException
    {
        // An empty string, not null, is returned when there are no owners.
        if (getValueCount("category_owner") <= 0)
        {
            return "";
        }
        return getRepeatingString("category_owner", 0);
    }

    /**
     * <p>Stores the owner of the category.</p>
     * <p>The owner of a category is by definition in position 0 in the repeating
     * attribute category_owner.  This method simply makes that position 0 value
     * the owner (without verifying the user or group actually exists).
     *
     *
     * @param       owner   The owner.
     * 
     * @throws      DfException general error
     */
    public void setPrimaryCategoryOwner(String owner) throws DfException
    {
        int iIndex = findString("category_owner", owner);
        // When the owner is already at position 0, the list is left as is, co-owners included.
        if (iIndex == 0) // Already the owner
        {
            return;
        }
        // In every other case the owner is moved or inserted to position 0, and any other owners
        // are kept.
        if (iIndex > 0)
        {
            remove("category_owner", iIndex);
        }
        insertString("category_owner", 0, owner);
    }

    /**
     * <p>Gets the list of allowed operations to be performed on objects
     * in the category.</p>
     *
     * @return      the list of operations allowed in the category
     *
     * @throws      DfException general error
     */
    public Vector getAllowedOperations() throws DfException
    {
        // Retrieve the operations
        int iCount = getValueCount("allowed_operations");
        Vector oOpList = new Vector(iCount);

        // Transfer the data into the vector
        for (int i = 0; i < iCount; i++)
        {
            oOpList.add(getRepeatingString("allowed_operations", i));
        }

        return oOpList;
    }

    /**
     * <p>Stores the list of allowed operations to be performed on objects
     * in the category.</p>
     *
     * @param       oOpList the new list of operations allowed in the category
     *
     * @throws      DfException general error
     */
    public void setAllowedOperations(Vector oOpList) throws DfException
    {
        int iCount = oOpList.size();

        removeAll("allowed_operations");

        for (int i = 0; i < iCount; i++)
        {
            // Each element must be a String. Any other type throws ClassCastException after the
            // old list has already been cleared.
            appendString("allowed_operations", (String)oOpList.elementAt(i));
        }
    }
    
    /**
     * <p>Gets the status of the category.</p>
     *
     * @return      the status of the category
     *
     * @throws      DfException general error
     */
    public String getStatus() throws DfException 
    {
        return getString("a_status");
    }
    
    /**
     * <p>Stores the status of the category.</p>
     *
     * @param       status the status of the category
     *
     * @throws      DfException general error
     */
    public void setStatus(String status) throws DfException 
    {
        setString("a_status", status);
    }

    /**
     * <p>Creates and returns a new empty category definition object.</p>
     * <p>For use with the setDefinition() method.</p>
     *
     * @return      a new category definition object
     *
     * @throws      DfException general error
     *
     * @see         #setDefinition(ICategoryDefinition)
     */
    public ICategoryDefinition newCategoryDefinition() throws DfException 
    {
        return new CategoryDefinition();
    }

    /**
     * <p>Creates and returns a new empty language information object.</p>
     * <p>For use with the setLanguageInfo() method.<p>
     *
     * @return      a new language information object
     *
     * @throws      DfException general error
     *
     * @see         #setLanguageInfo(ILanguageInfo)
     */
    public ILanguageInfo newLanguageInfo() throws DfException 
    {
        return new LanguageInfo();
    }

    /**
     * <p>Determine if the library should validate this object before
     * returning from a save() call.</p>
     * <p>Validation is on by default.</p>
     *
     * @return true -- validate this object on save();
     *         false -- don't (optimization to save some cycles).
     */
    public boolean getAutoValidate()
    {
        return mfAutoValidate;
    }

    /**
     * <p>Set the AutoValidate flag.</p>
     * <p>(see getAutoValidate()).</p>
     *
     * @param  fValidate -- validate this object on save();
     *         false -- don't (optimization to save some cycles).
     */
    public void setAutoValidate(boolean fValidate)
    {
        mfAutoValidate = fValidate;
    }
    
    /**
     * <p>Validate this object.  Throws an exception if the object
     * is not valid.</p>
     *
     * @throws   DfException    general error
     * @throws   CiValidationException  if the validation fails.
     *           This exception carries the first error.
     */
    public void validate()
            throws DfException, CiValidationException
    {
        // Whether the object is valid is decided entirely by CategoryValidator, which throws a
        // CiValidationException with the code and description of the first failure.
        new CategoryValidator(this).validate();
    }

    /**
     * <p>Internal method to send events via the CiEventCoordinator.</p>
     * 
     * @param  iEventType -- The CI event type ID.
     *
     * @throws   DfException    general error
     */
    void sendEvent(int iEventType) throws DfException 
    {
        // Every event carries the object id, object name and repository name.
        CiEventCoordinator oEventCoord = CiEventCoordinator.access();

        ICiEvent oEvent = oEventCoord.newEvent(iEventType, getTypeName());

        oEvent.addParameter("r_object_id", getObjectId().toString());
        oEvent.addParameter("object_name", getObjectName());
        oEvent.addParameter("docbase_name", getSession().getDocbaseName());

        oEventCoord.fireEvent(oEvent);
    }

    /**
     * Deletes this category. Non-category contents are unlinked; child
     * categories that were already seen or have other parents are unlinked,
     * the rest are deleted recursively.
     */
    public void safeDeleteCategory(Hashtable oAllChildList, IDfId oParentId)
        throws DfException 
    {
        IDfCollection folderContentCollection = null;
        try 
        {
            // (ALL) takes in every version linked to this folder, not only current ones.
            String strQuery = "select r_object_id,r_object_type from dm_sysobject (ALL) where folder(ID('" + getObjectId() + "'))";
            DfQuery oQuery = new DfQuery();
            IDfSession oSession = getSession();
            oQuery.setDQL(strQuery);
            folderContentCollection = oQuery.execute(oSession, 0);
            while(folderContentCollection.next()) 
            {
                IDfId oChildId = folderContentCollection.getId("r_object_id");
                String strChildType = folderContentCollection.getString("r_object_type");
                IDfType oChildType = oSession.getType(strChildType);
                // Content that is not a category is unlinked from this folder and kept, never
                // destroyed.
                if(!SubtypeHelper.isCategory(oChildType)) 
                {
                    IDfSysObject o = (IDfSysObject) oSession.getObject(oChildId);
                    o.unlink(getObjectId().getId());
                    o.save();
                } 
                else 
                {
                    ICategoryInternal oChildCategoryInternal = (ICategoryInternal) oSession.getObject(oChildId);
                    // A category already in the table is being deleted higher up this recursion,
                    // so only its link to this folder is removed. This stops cycles from recursing
                    // forever.
                    if(oAllChildList.contains(oChildId)) 
                    {
                        oChildCategoryInternal.unlink(getObjectId().getId());
                        oChildCategoryInternal.save();
                    } 
                    else 
                    {
                        // A child with another parent folder survives and only loses this link.
                        if(oChildCategoryInternal.getFolderIdCount() > 1) 
                        {
                            oChildCategoryInternal.unlink(getObjectId().getId());
                            oChildCategoryInternal.save();
                        } 
                        else 
                        {
                            // The child is marked before recursing, so any later path back to it
                            // takes the unlink branch.
                            oAllChildList.put(oChildId, oChildId);
                            oChildCategoryInternal.safeDeleteCategory(oAllChildList, getObjectId());
                        }
                    }
                }
            }
        } 
        finally 
        {
            if(folderContentCollection != null) 
            {
                // The collection is closed even when an unlink, save or nested delete throws.
                folderContentCollection.close();
            }
        }

        oAllChildList.remove(getObjectId());

        // Send the delete event
        sendEvent(3);

        // The parent list is built before the destroy, while the folder ids are still readable.
        // The parents' child counts are decremented only after the destroy succeeds.
        Vector oParents = makeParentList();
        super.destroy();
        updateParentCounts(oParents, true);		
    }

    public Vector getAddParents() 
    {
        // Callers get the live queue. Anything they add or remove changes what the next save
        // links.
        return mParents; // references.  Careful!
    }

    protected Vector getDelParents() 
    {
        return mDelParents; // references.  Careful!
    }

    String getObjectType() 
    {
        return getTypeName();
    }

    /**
     * Reads the keyword and category evidence attributes into
     * a vector of evidence sets.
     */
    private Vector getEvidenceSets() throws DfException 
    {
        int iCount = getValueCount("keyword_evidence");
        Vector oEvidenceSetVector = new Vector();

        for (int i = 0; i < iCount; i++)
        {
            String strEvidence = getRepeatingString("keyword_evidence", i);

            // Keyword entries are parsed before category entries, all into one shared vector.
            EvidenceElement.parseEvidence(strEvidence,
                    "keyword", oEvidenceSetVector);
        }

        iCount = getValueCount("category_evidence");
        
        for (int i = 0; i < iCount; i++)
        {
            String strEvidence = getRepeatingString("category_evidence", i);

            EvidenceElement.parseEvidence(strEvidence,
                    "category", oEvidenceSetVector);
        }

        return oEvidenceSetVector;
    }

    private int setEvidenceSets(Vector oSets) throws DfException 
    {
        // Ensure a clean write
        removeAll("keyword_evidence");
        removeAll("category_evidence");

        // Get the number of evidence sets in the given vector
        int iCount = oSets.size();
        int iRealCount = 0;

        // Write out the evidence sets
        for (int i = 0; i < iCount; i++)
        {
            // Get the current evidence set
            IEvidenceSet oEvidenceSet = (IEvidenceSet)oSets.elementAt(i);
            // Emit the data and the current set index
            int iEvidenceElementCount = setEvidenceSet(oEvidenceSet, i);

            // Bump the real count if we actually wrote something 
            if (iEvidenceElementCount > 0)
            {
                // Only sets that wrote at least one element count. For [empty set, set with 2
                // keywords] the result is 1, and both keywords carry set index 1.
                iRealCount++;
            }
        }

        return iRealCount;  // Return the number of non-empty evidence sets.
    }

    private int setEvidenceSet(IEvidenceSet oEvidenceSet,
                                int iEvidenceSetIndex) throws DfException 
    {
        // Get the elements of the evidence
        Vector oElements = oEvidenceSet.getEvidence();
        int iCount = oElements.size();

        // Write the elements of the evidence set
        for (int i = 0; i < iCount; i++)
        {
            // Get the current element
            IEvidenceElement oEvidence = (IEvidenceElement)oElements.
                elementAt(i);
            // Store the element
            if (oEvidence.getType().equals("keyword"))
            {
                // Keyword evidence
                appendString("keyword_evidence", 
                        ((EvidenceElement)oEvidence).getAsString(iEvidenceSetIndex));
            }
            else if (oEvidence.getType().equals("category"))
            {
                // Category evidence
                appendString("category_evidence", 
                        ((EvidenceElement)oEvidence).getAsString(iEvidenceSetIndex));
            }
            else
            {
                // Unknown evidence type
                throw new DfException(513,
                    CiRes.getString("CI.Error.InvalidEvidenceType",
                        oEvidence.getType(), oEvidence.getValue()));
            }
        }

        return iCount;
    }

    private IQualifierSet getQualifiers() throws DfException 
    {
        // Get the number of qualifiers attached to this category
        int iCount = getValueCount("qualifiers");
        // Create a qualifier vector to hold the results
        IQualifierSet oQualifierSet = new QualifierSet();

        // Read the qualifiers
        for (int i = 0; i < iCount; i++)
        {
            // Read the current qualifier into a readable object
            String strQualifier = getRepeatingString("qualifiers", i);
            IQualifier oQualifier = new Qualifier(strQualifier);
            oQualifierSet.addQualifier(oQualifier);
        }

        return oQualifierSet;
    }

    private int setQualifiers(IQualifierSet oQualifierSet) throws DfException 
    {
        // Extract the qualifiers from the given vector
        Vector oQualifierVector = oQualifierSet.getQualifiers();
        int iCount = oQualifierVector.size();

        // Ensure a clean write
        removeAll("qualifiers");

        // Write the qualifiers
        for (int i = 0; i < iCount; i++)
        {
            IQualifier oQualifier = (IQualifier) oQualifierVector.
                elementAt(i);
            setRepeatingString("qualifiers", i, oQualifier.getAsString());
        }

        return iCount;  // Number "written"
    }

    /**
     * Drains either the pending add vector or the pending delete vector,
     * linking or unlinking the parents and updating their child counts.
     */
    private void saveLinks(boolean fDelete) throws DfException
    {
        Vector oParents = fDelete ? mDelParents : mParents;

        int iCount = oParents.size();

        for (int i = 0; i < iCount; i++)
        {
            IDfFolder oFolder = (IDfFolder) oParents.elementAt(i);
            String strId = oFolder.getObjectId().getId();
            // An add is applied only if the folder is not yet a parent, and a delete only if it
            // is. This keeps repeated link() calls from counting a child twice.
            boolean fFound = findParent(strId);

            if (fDelete)
            {
                // The child count moves only when a link actually changes.
                if (fFound)
                {
                    super.unlink(strId);
                    updateParentCount(oFolder,fDelete);
                }
            }
            else
            {
                if (!fFound)
                {
                    super.link(strId);
                    updateParentCount(oFolder,fDelete);
                }
            }
        }

        // Empty for next use.
        if (fDelete)
        {
            // The queue is cleared only after every entry succeeds. An exception leaves it queued
            // for the next save.
            mDelParents.clear();
        }
        else
        {
            mParents.clear();
        }
    }

    private boolean findParent(String strId) throws DfException 
    {
        // A new object has no folder links yet, so every queued add is treated as new.
        if (isNew())
        {
            return false;
        }

        int iCount = getFolderIdCount();

        for (int i = 0; i < iCount; i++)
        {
            String strAnsestorId = getFolderId(i).getId();

            if (strId.equals(strAnsestorId))
            {
                return true;
            }
        }

        return false;
    }

    private Vector makeParentList() throws DfException 
    {
        Vector oParents = new Vector();
        if (isNew()) 
        {
            return oParents;
        }

        int iCount = getFolderIdCount();

        for (int i = 0; i < iCount; i++) 
        {
            IDfId oParentId = getFolderId(i);
            IDfFolder oParent = (IDfFolder) getSession().getObject(oParentId);
            oParents.add(oParent);
        }
        return oParents;
    }

    private void updateParentCounts(Vector oParents, boolean fDelete)
            throws DfException
    {
        int iCount = oParents.size();

        for (int i = 0; i < iCount; i++)
        {
            IDfFolder oParent = (IDfFolder) oParents.elementAt(i);

            updateParentCount(oParent,fDelete);
        }
    }
    
    private void updateParentCount(IDfFolder oParent, boolean fDelete)
    		throws DfException
    {
        ICategory oCategory = null;

        try 
        {
            // The cast, not the object type, decides whether a parent gets a child count.
            oCategory = (ICategory)oParent;
        }
        catch (ClassCastException e)
        {
            // Parent is not a category; nothing to update.
            return;
        }
        int iChildCount = oCategory.getChildCount();

        iChildCount += (fDelete ? -1 : 1);
                    
        // The count never goes below zero. 0 with a delete stays 0.
        if (iChildCount < 0)
        {
            iChildCount = 0;
        }
        oCategory.setChildCount(iChildCount);
        // Each parent is saved on its own. When the parent is a Category, that save runs its
        // validation and owner sync and sends its own event.
        oCategory.save();
    }	

    /** True -- automatically validate this object on save() */
    private boolean mfAutoValidate = true;

    /** Parents to link on the next save */
    private Vector	 mParents = null;

    /** Parents to unlink on the next save */
    private Vector	 mDelParents = null;
}
