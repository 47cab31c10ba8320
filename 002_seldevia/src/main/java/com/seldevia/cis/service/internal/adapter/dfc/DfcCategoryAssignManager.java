package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICategoryAssign;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.fc.client.DfAttributeValueException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.typeddata.ValueLengthException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation based on DFC.
 */
class DfcCategoryAssignManager extends AbstractCategoryAssignManager {
    //////////////////////////////////////////////////////////////////////////
    // Private constant fields
    //////////////////////////////////////////////////////////////////////////

    private static final String QUERY_FRAGMENT_ASSIGN_STATUS_AUTO =
            "assign_status in ('assigned_auto','assigned_pending_remove','pending_assign','removed_auto')";
    /**
     * Assignments in these statuses survive a rerun: they are never deleted, and a new result for
     * the same category is skipped. Together with the auto fragment, the two lists split the
     * statuses that are kept from those that are rebuilt.
     */
    private static final String QUERY_FRAGMENT_ASSIGN_STATUS_MANUAL =
            "assign_status in ('assigned_manual','assigned_approved','assigned_final','removed_manual','removed_approved','removed_final')";
    private final static String QUERY_FRAGMENT_DELETE_CAT_ASSIGN =
            "delete dm_category_assign objects where ";
    private final static String QUERY_FRAGMENT_SELECT_CAT_ID =
            "select parent_id from dm_category_assign where ";

    /**
     * Used when a category reference is created without a target attribute.
     */
    private static final String DEFAULT_TARGET_ATTRIBUTE = "keywords";

    //////////////////////////////////////////////////////////////////////////
    // Private inner classes
    //////////////////////////////////////////////////////////////////////////

    /**
     * Assigned category information.
     */
    private class AssignedCategory {
        /**
         * Category id.
         */
        private final IDfId m_categoryId;

        /**
         * Category target attribute.
         */
        private final String m_targetAttribute;


        /**
         * One previous automatic assignment of the document. The target attribute stays null when
         * the category has no reference in the current configuration.
         */
        private AssignedCategory(String categoryId) {
            assert categoryId != null;
            m_categoryId = new DfId(categoryId);

            AbstractCategoryReference categoryRef = getCategoryReference(categoryId);
            // null when the category is unknown to the current configuration
            m_targetAttribute = (categoryRef == null) ? null : categoryRef.getTargetAttribute();
        }


        /**
         * Equality and hash use the category id only, so the target attribute plays no part in
         * them.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof AssignedCategory) &&
                    (m_categoryId.equals(((AssignedCategory) o).m_categoryId));
        }

        @Override
        public int hashCode() {
            return m_categoryId.hashCode();
        }
    }

    /**
     * Category to assign information.
     */
    private static class CategoryToAssign {
        /**
         * Content management category reference.
         */
        private final DfcCategoryReference m_categoryRef;

        /**
         * Id of category object (usually folder) in repository. 
         */
        private final IDfId m_categoryId;

        /**
         * Status of assignment.
         */
        private final String m_assignStatus;

        /**
         * Assignment confidence.
         */
        private final int m_assignConfidence;


        /**
         * An ON_TARGET_ASSIGN strength gives "assigned_auto" and any other strength gives
         * "pending_assign". Both statuses are in the auto list, so rows created here are deleted
         * and rebuilt on the next run.
         */
        private CategoryToAssign(
                DfcCategoryReference categoryRef, CategoryAssignment categoryAssignment) {
            m_categoryRef = categoryRef;
            m_categoryId = new DfId(categoryRef.getId());
            m_assignStatus =
                    (categoryAssignment.getAssignmentStrength() == CategoryAssignment.AssignStrength.ON_TARGET_ASSIGN) ?
                            "assigned_auto" :
                            "pending_assign";
            m_assignConfidence = categoryAssignment.getConfidence();
        }
    }


    /////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////

    /**
     * Creates instance of category assigning.
     * 
     * @param sessionFactory factory to create sessions, can not be <code>null</code>
     */
    DfcCategoryAssignManager(DfcContentSessionFactory sessionFactory) {
        // The factory is not checked here and must not be null; every public call creates a
        // session from it.
        m_sessionFactory = sessionFactory;
    }


    /////////////////////////////////////////////////////////////////////
    // Protected methods implementing abstract base class
    /////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractCategoryReference doCreateCategoryReference(String name, String id, String targetAttr, AbstractCategoryReference tax) {
        // A null target attribute falls back to "keywords". A blank one is rejected only when
        // assertions are on. The taxonomy must be a DfcCategoryReference or null, or the cast
        // throws ClassCastException.
        assert name != null;
        assert id != null;
        assert targetAttr == null || 
            (targetAttr.trim().length() != 0) : "Target attribute must not be empty";

        if( null == targetAttr) {
            targetAttr = DEFAULT_TARGET_ATTRIBUTE;
        }
        return new DfcCategoryReference(name, id, targetAttr, (DfcCategoryReference)tax);
    }

    /////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////

    /**
     * Sets the state of category assignments for doc. Updates target attributes, links etc.
     *
     * {@inheritDoc}
     */
    @Override
    public void assignCategories(DocHandle paramDocHandle,
                                 List<CategoryAssignment> newCatAssigns,
                                 SchedulingProperties schedProp)
            throws ContentException {
        long startTime = System.currentTimeMillis();

        // The session is created outside the try, so the finally block only releases a session
        // that actually exists.
        DfcContentSession session = m_sessionFactory.createSession();

        try {
            // The handle must be a DfcDocHandle, or a ClassCastException is thrown before any
            // repository work.
            DfcDocumentToClassify document = new DfcDocumentToClassify((DfcDocHandle)paramDocHandle, schedProp);

            internalAssignCategories(document, newCatAssigns, schedProp, session);

            if (Logger.isInfoEnabled(this)) {
                long time = System.currentTimeMillis() - startTime;
                // The count covers every assignment passed in, including those skipped because of
                // a manual assignment.
                Logger.logInfo(this,
                               "Document [" + paramDocHandle.getName()
                               + "] assigned to " + newCatAssigns.size() + " category(ies) in " + time + " ms");
            }
        } catch(DfException ex) {
            // Only DfException is wrapped; a ContentException from the work above propagates
            // unchanged.
            throw new ContentException(ex);
        } finally {
            session.release();
        }
    }

    /**
     * Filter out the determining category assignments for doc.
     * 
     * It evaluates the qualifiers of category assignments and rejects those that don't qualify.
     * 
     * {@inheritDoc}
     */
    @Override
    public void filterOutCategories(DocHandle paramDocHandle,
                                    List<CategoryAssignment> newCatAssigns)
    throws ContentException {
        long startTime = System.currentTimeMillis();

        DfcContentSession session = m_sessionFactory.createSession();
        try {
            DfcDocumentToAssign documentToAssign = new DfcDocumentToAssign((DfcDocHandle)paramDocHandle);
            // Assignments that fail their qualifiers are removed from the caller's list, so the
            // size logged below is the size after filtering.
            internalFilterOutCategories(documentToAssign, newCatAssigns, session);

            if (Logger.isInfoEnabled(this)) {
                long time = System.currentTimeMillis() - startTime;
                Logger.logInfo(this,
                               "Filter qualifiers for [" + paramDocHandle.getName()
                               + "] " + newCatAssigns.size() + " category(ies) in " + time + " ms");
            }
        } finally {
            session.release();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void docsetStarted() {
        // This is a lazy delayed loading triggers... Look (below) at the getCatAssignConfig() the way it is
        // used.
        m_refreshCatAssign = true;
    }

    /////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////

    /**
     * Gets a valid configuration.
     * If the configuration is not valid, then it creates a new one.
     */
    private DfcCatAssignConfig getCatAssignConfig(DfcContentSession session) throws ContentException {
        // The flag is volatile, and the configuration is built before taking the lock so the
        // repository read does not block other threads. If two threads see the flag together, each
        // builds a configuration and the later swap wins.
        if (m_refreshCatAssign) {
            // The new configuration is built outside the lock, only the swap is synchronized
            DfcCatAssignConfig catAssign = new DfcCatAssignConfig(session);

            synchronized(this) {
                m_catAssignConfig = catAssign;
                m_refreshCatAssign = false;
            }
        }

        return m_catAssignConfig;
    }

    /**
     * Filter out the determining category assignments for doc.
     * 
     * It evaluates the qualifiers of category assignments and rejects those that don't qualify.
     * 
     * @throws ContentException
     */
    private void internalFilterOutCategories(DfcDocumentToAssign documentToAssign,
                                             List<CategoryAssignment> categoryAssignments,
                                             DfcContentSession session) throws ContentException {
        // One map is passed to every qualifier check of this call. It is created fresh per
        // document, so no result carries over to the next document.
        Map<DfcCategoryReference,Boolean> taxoQualifierEvals = new HashMap<DfcCategoryReference,Boolean>();
        Iterator<CategoryAssignment> catAssignIter = categoryAssignments.iterator();
        while (catAssignIter.hasNext()) {
            CategoryAssignment catAssign = catAssignIter.next();
            DfcCategoryReference catRef = (DfcCategoryReference) catAssign.getCategoryReference();
            assert catAssign.getAssignmentStrength() != CategoryAssignment.AssignStrength.NOT_ASSIGNED : "The list of category assignments should not contain weak assignments";

            if (!DfcQualifierEvaluator.areCategoryQualifiersOk(documentToAssign, catRef, taxoQualifierEvals, session)) {
                // Removal goes through the iterator; removing through the list while iterating
                // would throw ConcurrentModificationException.
                catAssignIter.remove();
            }
        }
    }

    /**
     * Sets the state of category assignments for doc. Updates target attributes, links etc.
     * 
     * @throws DfException
     * @throws ContentException
     */
    private void internalAssignCategories(
            DfcDocumentToClassify document,
            List<CategoryAssignment> categoryAssignments,
            SchedulingProperties schedProp,
            DfcContentSession session) throws DfException, ContentException {
        // Order matters here. Previous automatic assignments are read first, then deleted, then
        // the manual ones are listed, then new rows are created. Reading after the delete would
        // find nothing, and old attribute values and links could not be cleared.
        DfcCatAssignConfig catAssignConfig = getCatAssignConfig(session);

        // Both flags depend on the execution mode of this run.
        boolean assignAsLinkEnabled = catAssignConfig.isAssignAsLink(schedProp.getExecutionMode());
        boolean assignAsAttributeEnabled = catAssignConfig.isAssignAsAttribute(schedProp.getExecutionMode());
        boolean additionalAssignEnabled = assignAsAttributeEnabled || assignAsLinkEnabled;

        // Used for document modification.
        Collection<AssignedCategory> previousAssignedCategories = null;
        // These stay null unless their feature is enabled, and they are only used under the same
        // flag.
        Map<String,Set<String>> newTargetAttributes = null;
        Collection<IDfId> newAssignedCategoryIds = null;

        // Previous automatic assignments are collected before they are deleted.
        if (additionalAssignEnabled) {
            // This must run before deleteAutoCatAssignsForDoc, because it selects the same rows
            // that are about to be deleted.
            previousAssignedCategories = getAutoAssignedCategories(document, session);
            if (assignAsAttributeEnabled) {
                newTargetAttributes = new HashMap<String,Set<String>>();
            }
            if (assignAsLinkEnabled) {
                newAssignedCategoryIds = new HashSet<IDfId>();
            }
        }

        // Delete existing category assignments except those that are manually modified
        deleteAutoCatAssignsForDoc(document, session); 

        // Create list of manually modified category assignments that are kept
        Set<IDfId> manualCategoryIds = listManualCatAssignsForDoc(document, session);

        // Create new category assignments
        Iterator<CategoryAssignment> iter = categoryAssignments.iterator();
        while (iter.hasNext()) {
            CategoryAssignment catAssign = iter.next();
            DfcCategoryReference catRef = (DfcCategoryReference)catAssign.getCategoryReference();
            assert catAssign.getAssignmentStrength() != CategoryAssignment.AssignStrength.NOT_ASSIGNED
                    : "The list of category assignments should not contain weak assignments";

            if (Logger.isInfoEnabled(this)) {
                Logger.logInfo(this, "The document: "+document.getDocName()+" has matched with the category "+catRef.getName());
            }

            CategoryToAssign categoryToAssign = new CategoryToAssign(catRef, catAssign);

            // If this category is in the list of existing manual assignment
            // we preserve it as it is, otherwise we add the new assignment to doc
            if( manualCategoryIds.contains(categoryToAssign.m_categoryId) ) {
                if (Logger.isInfoEnabled(this)) {
                    Logger.logInfo(this, "The category "+catRef.getName()+" has been assigned/removed manually so there is no change for document "+document.getDocName());
                }
            } else {
                createCatAssign(document, categoryToAssign, session);
                // Only ON_TARGET_ASSIGN results touch the document. "pending_assign" rows are
                // stored, but they change neither attributes nor links.
                if (additionalAssignEnabled
                        && catAssign.getAssignmentStrength() == CategoryAssignment.AssignStrength.ON_TARGET_ASSIGN) {

                    if (assignAsAttributeEnabled) {
                        addTargetAttributeToMap(catRef, newTargetAttributes);
                    } else if (Logger.isDebugEnabled(this)) {
                        Logger.logDebug(this,
                                        "Skipping target attribute addition (" +
                                        "doc=" + document.getDocName() +
                                        ", category=" + catRef.getName() +
                                        ", strength=" + catAssign.getAssignmentStrength() + ")");
                    }

                    if (assignAsLinkEnabled) {
                        newAssignedCategoryIds.add(categoryToAssign.m_categoryId);
                    } else if (Logger.isDebugEnabled(this)) {
                        Logger.logDebug(this,
                                        "Skipping folder link addition (" +
                                        "doc=" + document.getDocName() +
                                        ", category=" + catRef.getName() +
                                        ", strength=" + catAssign.getAssignmentStrength() + ")");
                    }
                }
            }
        }

        if (Logger.isInfoEnabled(this)) {
            Logger.logInfo(this, "Additional assigns info: additionalAssignEnabled=" + additionalAssignEnabled +
                           ", catAssignConfig.isAssignAsAttribute()=" + assignAsAttributeEnabled +
                           ", catAssignConfig.isAssignAsLink()=" + assignAsLinkEnabled);
        }

        if (additionalAssignEnabled) {
            IDfSysObject doc = document.getDoc(session);

            // Modifies document if needed; it is saved only if something changed.
            boolean docModified = false;

            if (assignAsAttributeEnabled) {
                // The |= operator (not ||) makes the link update run even when the attributes
                // already changed.
                docModified |= updateTargetAttributes(previousAssignedCategories, newTargetAttributes, doc);
            }

            if (assignAsLinkEnabled) {
                docModified |= updateCategoryLinks(previousAssignedCategories, newAssignedCategoryIds, doc);
            }

            if (docModified) {
                // Attribute and link changes are saved together, and only if something changed.
                // The assignment rows were saved one by one in createCatAssign, apart from this
                // save.
                doc.save();
            }
        }
    }

    /**
     * Deletes existing category assignments from document except those that are manually modified.
     * 
     * @throws DfException
     */
    private void deleteAutoCatAssignsForDoc(DfcDocumentToClassify document, DfcContentSession session) throws DfException {
        // Do not delete assignments that are modified manually
        IDfQuery query = new DfQuery(
                QUERY_FRAGMENT_DELETE_CAT_ASSIGN +
                        "child_id = '" + document.getDocChronicleId() + "' and " +
                        "assign_type = '" + document.getAssignType() + "' and " +
                        QUERY_FRAGMENT_ASSIGN_STATUS_AUTO);
        // Assignments are matched by the document's chronicle id and assign type, so one run
        // replaces them across all versions of the document.
        IDfCollection collection = query.execute(session.getIDfSession(), 3);
        try {
            // A DQL delete returns one row holding the number of deleted objects, even when that
            // number is zero, so next() is expected to succeed.
            boolean deleted = collection.next();
            assert deleted;
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Deleted " + collection.getValueAt(0) + " existing cat.assign.");
            }
        } finally {
            collection.close();
        }
    }

    /**
     * Lists the categories that have been assigned manually for document. This list is used to preserve those assignments.
     * 
     * @return set of DfId's of categories, can be empty but never <code>null</code>
     * @throws DfException when error occurs accessing repository
     */
    private Set<IDfId> listManualCatAssignsForDoc(DfcDocumentToClassify document, DfcContentSession session) throws DfException {
        Set<IDfId> manualCategoryIds = new HashSet<IDfId>();

        IDfQuery query = new DfQuery(
                QUERY_FRAGMENT_SELECT_CAT_ID +
                        "child_id = '" + document.getDocChronicleId() + "' and " +
                        "assign_type = '" + document.getAssignType() + "' and " +
                        QUERY_FRAGMENT_ASSIGN_STATUS_MANUAL);
        IDfCollection collection = query.execute(session.getIDfSession(), 3);
        try {
            while(collection.next()) {
                // parent_id holds the category id; several rows for one category collapse into one
                // entry of the set.
                manualCategoryIds.add( collection.getId( "parent_id" ) );
            }
            if( Logger.isDebugEnabled(this) ) {
                Logger.logDebug(this, "Keeping " +
                        manualCategoryIds.size() + " manual cat.assign.");
            }
        } finally {
            collection.close();
        }

        return manualCategoryIds;
    }

    /**
     * Creates new child object of doc. cat.assign.
     * 
     * @param category category information
     * @throws DfException
     */
    private void createCatAssign(
            DfcDocumentToClassify document,
            CategoryToAssign category,
            DfcContentSession session) throws DfException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this,
                            "Creating cat.assign. " + 
                            "name=" + category.m_categoryRef.getName() + ", " +
                            "id=" + category.m_categoryRef.getId() +
                            ", for document [" + document.getDocName() + "]");
        }

        // Each new row stores the chronicle id that the delete and select queries match on, plus
        // the current version's id.
        ICategoryAssign catAssign = (ICategoryAssign)session.getIDfSession().newObject("dm_category_assign");
        catAssign.setCategoryId(category.m_categoryId);
        catAssign.setChronicleId(document.getDocChronicleId());
        catAssign.setDocumentId(document.getDocId());
        catAssign.setAssignType(document.getAssignType());
        catAssign.setAssignStatus(category.m_assignStatus);
        catAssign.setRelevance(category.m_assignConfidence);
        catAssign.setModifier(document.getRunOwner());
        catAssign.setRunId(document.getRunId());
        catAssign.setActiveAssignment(true);
        // Each row is saved at once. If a later step throws, the rows created up to then are
        // already stored.
        catAssign.save();
    }

    /**
     * Prepares data for document modification.
     *
     * @param document document
     * @param session session
     * @return collection of categories that are linked to document for auto assigning method
     * @throws DfException
     */
    private Collection<AssignedCategory> getAutoAssignedCategories(DfcDocumentToClassify document,
                                                                   DfcContentSession session)
            throws DfException {
        // This is a list, so a category with several automatic rows appears several times. Later
        // steps collapse them by attribute name or by id.
        Collection<AssignedCategory> assignedCategories = new ArrayList<AssignedCategory>();

        IDfQuery query = new DfQuery(
                QUERY_FRAGMENT_SELECT_CAT_ID +
                        "child_id = '" + document.getDocChronicleId() + "' and " +
                        "assign_type = '" + document.getAssignType() + "' and " +
                        QUERY_FRAGMENT_ASSIGN_STATUS_AUTO);

        IDfCollection collection = query.execute(session.getIDfSession(), 3);
        try {
            while(collection.next()) {
               String categoryId = collection.getString("parent_id");
                assignedCategories.add(new AssignedCategory(categoryId));
            }
        } finally {
            collection.close();
        }

        return assignedCategories;
    }

    /**
     * Adds new category to attribute-to-categories mapping.
     *
     * @param categoryRef category to add
     * @param targetAttributes map to add new category to
     */
    private static void addTargetAttributeToMap(
            DfcCategoryReference categoryRef,
            Map<String,Set<String>> targetAttributes) {
        // Groups category names (not ids) by target attribute. For example, A and B on "keywords"
        // and C on "subject" give {keywords=[A, B], subject=[C]}.
        String targetAttribute = categoryRef.getTargetAttribute();
        Set<String> targetAttributeCategories = targetAttributes.get(targetAttribute);
        if (targetAttributeCategories == null) {
            targetAttributeCategories = new HashSet<String>();
            targetAttributes.put(targetAttribute, targetAttributeCategories);
        }
        targetAttributeCategories.add(categoryRef.getName());
    }

    /**
     * Modifies document.
     * Sets target attribute.
     *
     * @param previousAssignedCategories old assigned categories
     * @param newTargetAttributes collection of new assigned categories
     * @param doc document to modify
     * @return whether the document has been modified
     */
    private static boolean updateTargetAttributes(
            Collection<AssignedCategory> previousAssignedCategories,
            Map<String,Set<String>> newTargetAttributes,
            IDfSysObject doc) throws DfException, ContentException {
        // Prepares attributes to clear and to set

        // Previous values of attributes that may have to be cleared.
        Map<String,Set<String>> attributesToClear = new HashMap<String,Set<String>>();

        // Collects old attributes that must be cleared for next step
        for (AssignedCategory previousAssignedCategory : previousAssignedCategories) {
            String targetAttribute = previousAssignedCategory.m_targetAttribute;
            // A previous category unknown to the configuration carries a null target attribute
            // into this check.
            if( doc.hasAttr( targetAttribute ) ) {

                if( attributesToClear.containsKey(targetAttribute) ) {
                    // Attribute already collected, nothing to do
                } else {
                    // This is a new attribute, attribute must have repeating type                
                    if ( doc.isAttrRepeating(targetAttribute)  ) {
                        // Remember previous values of this attribute
                        attributesToClear.put(targetAttribute, getAttributeValues(doc, targetAttribute));
                    } else {
                        // A non repeating attribute cannot be cleared, it is only reported
                        Logger.logError(DfcCategoryAssignManager.class, "Cannot clear non repeating attribute '" + targetAttribute + "' in document " + doc.getObjectId().getId());
                    }
                }
            } else {
                Logger.logError(DfcCategoryAssignManager.class, "Document " + doc.getObjectId().getId() + " has no attribute '" + targetAttribute + "', attribute update is ignored");
            }
        }

        Map<String,Set<String>> attributesToSet = new HashMap<String,Set<String>>();

        // Collect new attributes
        for (Map.Entry<String,Set<String>> newTargetAttributeEntry : newTargetAttributes.entrySet()) {
            String targetAttribute = newTargetAttributeEntry.getKey();
            if( doc.hasAttr( targetAttribute ) ) {

                Set<String> categories = newTargetAttributeEntry.getValue();
                assert categories != null;

                // Check repeated status
                if( !doc.isAttrRepeating( targetAttribute ) ) {
                    // This throws before anything is changed on the document, so the save in
                    // internalAssignCategories is never reached. The assignment rows created
                    // earlier remain.
                    throwAssignNonRepeatingException( targetAttribute, doc, categories );
                }
                // Clear previous found value
                if( !attributesToClear.containsKey(targetAttribute) ) {
                    // Remember previous values of this attribute
                    attributesToClear.put(targetAttribute, getAttributeValues(doc, targetAttribute));
                }

                // Remember categories that have to be assigned
                attributesToSet.put(targetAttribute, categories);

            } else {
                Logger.logError(DfcCategoryAssignManager.class, "Document " + doc.getObjectId().getId() + " has no attribute '" + targetAttribute + "', attribute update is ignored");
            }
        }

        boolean documentModified = false;

        // If there is, for each attribute, any change between previous values and new values
        // we replace the previous values with the new value for the attribute 
        for (Map.Entry<String,Set<String>> attributeToClearEntry : attributesToClear.entrySet()) {
            // Find new value of current attribute
            String attributeName = attributeToClearEntry.getKey();
            Set<String> previousValues = attributeToClearEntry.getValue();
            Set<String> newValues = attributesToSet.get(attributeName);
            // The comparison ignores order, and it covers every current value of the attribute,
            // not only category names. For example, keywords {draft, A} with new {A} is replaced
            // by {A}, which drops "draft". With previous {A} and no new set, the attribute is only
            // cleared.
            if (!previousValues.equals(newValues)) {
                // New value differs from previous one, clear attribute values
                if (Logger.isDebugEnabled(DfcCategoryAssignManager.class)) {
                    Logger.logDebug(DfcCategoryAssignManager.class, "updateTargetAttributes(): replacing values of attribute '" + attributeName + "' in document " + doc.getObjectId().getId());
                }
                // Clearing first lets setAttributeValues write from index 0 on an empty attribute,
                // as its assertion expects.
                doc.removeAll(attributeName);
                // and set new value, unless it is null
                if (newValues != null) {
                    setAttributeValues(doc, attributeName, newValues);
                }
                // This forces the document to be saved later.
                documentModified = true;
            }
        }
        return documentModified;
    }

    /**
     * Throws a Content Services Exception.
     * 
     * @throws ContentException
     * @throws DfException
     */
    private static void throwAssignNonRepeatingException( String attributeName, IDfSysObject doc, Set<String> categories ) throws ContentException, DfException {
        StringBuilder message = new StringBuilder();

        if( categories.size() == 1 ) {
            message.append("Cannot assign category '");
            message.append(categories.iterator().next());
            message.append("' to attribute ");
        } else {
            message.append("Cannot assign ");
            message.append(categories.size());
            message.append(" categories to attribute ");
        }

        message.append('\'');
        message.append(attributeName);
        message.append('\'');
        message.append(" (non repeating)");

        message.append(" for doc ");
        message.append(doc.getObjectName());
        message.append('/');
        message.append(doc.getObjectId());

        message.append('(');
        message.append(doc.getTypeName());
        message.append(')');

        throw new ContentException( message.toString() );
    }

    /**
     * Links document to linked categories if applicable.
     * 
     * @param previousAssignedCategories old assigned categories
     * @param newAssignedCategoryIds collection of new assigned categories
     * @param doc document to modify
     *
     * @return whether the document has been modified
     *
     * @throws DfException
     */
    private static boolean updateCategoryLinks(
            Collection<AssignedCategory> previousAssignedCategories,
            Collection<IDfId> newAssignedCategoryIds,
            IDfSysObject doc) throws DfException {
        Collection<IDfId> previousAssignedCategoryIds = new HashSet<IDfId>(previousAssignedCategories.size()*2);
        for (AssignedCategory previousAssignedCategory : previousAssignedCategories) {
            previousAssignedCategoryIds.add(previousAssignedCategory.m_categoryId);
        }

        // Lists all categories to unlink
        Collection<IDfId> categoriesToLink = newAssignedCategoryIds;
        Collection<IDfId> categoriesToUnlink = new ArrayList<IDfId>(previousAssignedCategories.size());
        int linkCount = doc.getFolderIdCount();
        for (int i=0; i<linkCount ;++i){
            IDfId docFolderId = doc.getFolderId(i);
            // A folder is unlinked only if it came from a previous automatic assignment and is no
            // longer assigned. For example, links {F1, F2, X}, previous {F1, F2} and new {F2, F3}
            // give unlink F1 and link F3, and X stays.
            if (!categoriesToLink.remove(docFolderId) &&
                    previousAssignedCategoryIds.contains(docFolderId)) {
                categoriesToUnlink.add(docFolderId);
            }
        }

        // Returning false when the links already match avoids an unneeded save.
        if ((categoriesToUnlink.size() != 0) || (categoriesToLink.size() != 0)) {
            for (IDfId categoryId : categoriesToUnlink) {
                doc.unlink(categoryId.getId());
            }

            for (IDfId categoryId : categoriesToLink) {
                doc.link(categoryId.getId());
            }

            return true;
        }

        return false;
    }

    /**
     * Retrieves values of attribute.
     *
     * @param doc document
     * @param attributeName attribute name
     * @return all attribute values
     * @throws DfException
     */
    private static Set<String> getAttributeValues(IDfSysObject doc, String attributeName) throws DfException {
        // The values are gathered into a set, so duplicates and order are lost and the comparison
        // in updateTargetAttributes ignores order.
        int valueCount = doc.getValueCount(attributeName);

        // We optimize the empty case
        if( valueCount == 0 ) {
            // The immutable empty set is only read and compared; it equals any other empty set.
            return Collections.emptySet();
        }

        Set<String> values = new HashSet<String>();
        for (int i = 0; i < valueCount; i++) {
            values.add(doc.getRepeatingString(attributeName, i));
        }

        return values;
    }

    /**
     * Sets values to attribute.
     * We assume previous values has been removed.
     *
     * @param doc document to modify
     * @param attributeName attribute name
     * @param attributeValues values to set
     * @throws DfException
     */
    private static void setAttributeValues(IDfSysObject doc, String attributeName, Set<String> attributeValues) throws DfException {
        int valueCount = attributeValues.size();

        // Check the value count to be consistent
        assert doc.getValueCount(attributeName) <= valueCount;

        Iterator<String> attributeValuesIterator = attributeValues.iterator();
        // Values are written in HashSet iteration order, so the stored order is not defined.
        for (int i = 0; i < valueCount; i++) {
            String attributeValue = attributeValuesIterator.next();

            if (Logger.isDebugEnabled(DfcCategoryAssignManager.class)) {
                Logger.logDebug(DfcCategoryAssignManager.class, "setAttributeValues(): setting value [" + attributeValue + "] for attribute '" + attributeName + "' on document " + doc.getObjectId().getId());
            }

            setAttributeValue(doc, attributeName, i, attributeValue);
        }
    }

    /**
     * Sets new attribute value to document.
     * If the value cannot be set because of the length specification
     * then it will truncate the value and will set the truncated one.
     * 
     * @throws DfException
     */
    private static void setAttributeValue(IDfSysObject doc, String attributeName, int valueIndex, String value) throws DfException {
        assert attributeName != null;
        assert attributeName.length() != 0;
        assert value != null;
        assert value.length() != 0;

        // Both a length error and any other rejected value fall back to truncation. If the
        // truncated value still fails, the exception from setTruncatedAttributeValue propagates.
        try {
            // Set new value
           doc.setRepeatingString(attributeName, valueIndex, value);
        } catch( ValueLengthException e ) {
            // Value too long for the attribute, set it truncated
            setTruncatedAttributeValue(doc, attributeName, valueIndex, value);
        } catch( DfAttributeValueException e ) {
            // Value rejected by the attribute, set it truncated
            setTruncatedAttributeValue(doc, attributeName, valueIndex, value);
        }
    }

    /**
     * Private method to setAttributeValue.
     * 
     * @throws DfException
     */
    private static void setTruncatedAttributeValue(IDfSysObject doc, String attributeName, int valueIndex, String value) throws DfException {
        // The allowed length is used as the substring end, so it must not exceed value.length() or
        // substring throws StringIndexOutOfBoundsException.
        int allowedLength = doc.getAttr(doc.findAttrIndex(attributeName)).getAllowedLength(value);
        value = value.substring(0, allowedLength);

        doc.setRepeatingString(attributeName, valueIndex, value);
    }

    ///////////////////////////////////////////////////////////////////////
    // Private member variables
    ///////////////////////////////////////////////////////////////////////

    /**
     * Session manager for obtaining sessions.
     */
    private final DfcContentSessionFactory m_sessionFactory;


    ///////////////////////////////////////////////////////////////////////
    // Configuration state.
    ///////////////////////////////////////////////////////////////////////

    /** Set when the configuration must be reloaded on next use. */
    private volatile boolean m_refreshCatAssign = true;

    /** Storage for configuration entries. */
    private DfcCatAssignConfig m_catAssignConfig;
}
