/*
 * Records a document's annotations in two repository tables. The first is a shared table that maps
 * each distinct lowercased type and slash-joined value to an integer id. The second is a link
 * table that ties the document's object id and chronicle id to those ids, with an index and a
 * confidence. consumeAnnotations sorts the input, finds or allocates an id for each distinct
 * annotation, replaces the document's link rows, then notifies listeners; removeAnnotations only
 * deletes the link rows before notifying. Each call reads previous annotations first if a listener
 * asks for them, and releases its own session in finally.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.annotation.RepositoryAnnotationAccess;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.service.listening.AnnotationSet;
import com.seldevia.cis.service.listening.DfcAnnotationListener;
import com.seldevia.cis.service.listening.DfcAnnotationStorageInfo;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Queries and updates the object annotation table as well as the annotation table.
 * Public methods are synchronized so that new annotation ids are allocated and
 * stored one call at a time.
 */
class DfcAnnotationConsumer
        implements AnnotationConsumer {
    /**
     * Both %s placeholders survive this first format and are filled later by String.format with
     * values already passed through DfUtil.escapeQuotedString, because they sit inside single
     * quotes.
     */
    private static final String SELECT_ANNOTATION_ID_PATTERN =
            String.format("SELECT %s FROM %s WHERE %s='%s' AND %s='%s'",
                    "ann_id",
                    "dm_dbo.dm_annotation",
                    "ann_type",
                    "%s",
                    "ann_value",
                    "%s"
            );
    /**
     * The id is unquoted through %d while type and value are quoted; the pattern is later filled
     * with freeId and the escaped type and value.
     */
    private static final String INSERT_ANNOTATION_PATTERN =
            String.format("INSERT INTO %s (%s,%s,%s) VALUES (%s,'%s','%s')",
                    "dm_dbo.dm_annotation",
                    "ann_id",
                    "ann_type",
                    "ann_value",
                    "%d", "%s", "%s"
            );
    /**
     * The column is aliased as maxid so selectNextFreeId can read it by that name.
     */
    private static final String SELECT_MAX_ANNOTATION_ID =
            String.format("SELECT MAX(%s) AS maxid FROM %s",
                    "ann_id",
                    "dm_dbo.dm_annotation"
            );
    /**
     * Object id and chronicle id go in as quoted strings; index, confidence and annotation id go
     * in as plain numbers.
     */
    private static final String INSERT_OBJECT_PATTERN =
            String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES ('%s','%s',%s,%s,%s)",
                    "dm_dbo.dm_object_annotations",
                    "ann_object_id",
                    "ann_chronicle_id",
                    "ann_index",
                    "ann_confidence",
                    "ann_id",
                    "%s", "%s", "%d", "%d", "%d"
            );
    /**
     * Matches on object id alone, so rows written for another object that shares the chronicle id
     * are left in place.
     */
    private static final String DELETE_OBJECT_PATTERN =
            String.format("DELETE FROM %s WHERE %s='%s'",
                    "dm_dbo.dm_object_annotations",
                    "ann_object_id",
                    "%s"
            );
    private final DfcContentSessionFactory m_sessionFactory;
    /**
     * Not final: it is filled on first use by getRepositoryAnnotationAccess, which is only reached
     * from the synchronized public methods.
     */
    private RepositoryAnnotationAccess m_repositoryAnnotationAccess;
    private final DfcAnnotationStorageInfo m_annotationStorageInfo;

    DfcAnnotationConsumer(DfcContentSessionFactory sessionFactory) throws ContentException {
        m_sessionFactory = sessionFactory;
        // Built once from the factory's docbase and handed unchanged to every listener call.
        m_annotationStorageInfo = new DfcAnnotationStorageInfo(sessionFactory.getDocbase());
    }

    public synchronized void consumeAnnotations(DocHandle docHandle,
                                                Collection<Annotation> annotations,
                                                Collection<AnnotationListener> annotationListeners) throws ContentException {
        // Make sure annotations are sorted - this assures that annotations with same data will have
        // the same index
        annotations = sortAnnotations(annotations);
        DfcContentSession session = m_sessionFactory.createSession();
        try {
            DfcDocumentToAssign documentToAssign = new DfcDocumentToAssign((DfcDocHandle) docHandle);
            DfcAnnotationListeners dfcAnnotationListeners = new DfcAnnotationListeners(annotationListeners);
            AnnotationSet annotationSet = new AnnotationSet();
            // Runs before any table is touched in this call.
            loadPreviousAnnotationsIfNeeded(documentToAssign, annotationSet, dfcAnnotationListeners);
            Map<PreparedAnnotation, Integer> annotationIdMap = new HashMap<PreparedAnnotation, Integer>();
            // Find next free annotation id
            int freeId = selectNextFreeId(session.getIDfSession());
            for (Annotation annotation : annotations) {
                // freeId grows only when a row was really inserted; for three annotations where
                // the second already exists, the first and third get 42 and 43.
                freeId += insertIntoAnnotationTable(annotation, annotationIdMap, freeId,
                        session.getIDfSession());
            }
            IDfSysObject doc = documentToAssign.getDoc(session);
            // Every sorted annotation has an entry in annotationIdMap at this point, because the
            // loop above stored one for each key.
            updateLinkTable(doc, session.getIDfSession(), annotations, annotationIdMap);
            callAnnotationListeners(doc, annotationIdMap, annotationSet, dfcAnnotationListeners);
        } catch (DfException e) {
            // DFC failures from any step, including listener calls, reach the caller as
            // ContentException.
            throw new ContentException(e);
        } finally {
            session.release();
        }
    }

    @Override
    public synchronized void removeAnnotations(DocHandle docHandle,
                                               Collection<AnnotationListener> annotationListeners) throws ContentException {
        DfcContentSession session = m_sessionFactory.createSession();
        try {
            DfcDocumentToAssign documentToAssign = new DfcDocumentToAssign((DfcDocHandle) docHandle);
            DfcAnnotationListeners dfcAnnotationListeners = new DfcAnnotationListeners(annotationListeners);
            AnnotationSet annotationSet = new AnnotationSet();
            loadPreviousAnnotationsIfNeeded(documentToAssign, annotationSet, dfcAnnotationListeners);
            IDfSysObject doc = documentToAssign.getDoc(session);
            deleteFromObjectTable(doc, session.getIDfSession());
            // An empty map means listeners get no new annotations, even those that asked for them.
            Map<PreparedAnnotation, Integer> annotationIdMap = Collections.emptyMap();
            callAnnotationListeners(doc, annotationIdMap, annotationSet, dfcAnnotationListeners);
        } catch (DfException e) {
            throw new ContentException(e);
        } finally {
            session.release();
        }
    }

    private void loadPreviousAnnotationsIfNeeded(DfcDocumentToAssign documentToAssign,
                                                 AnnotationSet annotationSet, DfcAnnotationListeners dfcAnnotationListeners) throws DfException, ContentException {
        // The repository query is skipped entirely when no DFC listener needs previous
        // annotations.
        if (dfcAnnotationListeners.needPreviousAnnotations()) {
            for (com.seldevia.cis.annotation.Annotation previousAnnotation : getRepositoryAnnotationAccess().getAnnotations(documentToAssign.getDocId())) {
                annotationSet.addPreviousAnnotation(previousAnnotation.getType(), previousAnnotation.getValue());
            }
        }
    }

    /**
     * Created on first use, as DfcContentFactory does, so that the consumer can be built before
     * the server has its repository credentials.
     */
    private RepositoryAnnotationAccess getRepositoryAnnotationAccess() throws ContentException {
        // The check-then-assign is not locked here; it relies on being called only from the
        // synchronized public methods.
        if (m_repositoryAnnotationAccess == null) {
            m_repositoryAnnotationAccess = m_sessionFactory.createRepositoryAnnotationAccess();
        }
        return m_repositoryAnnotationAccess;
    }

    private int selectNextFreeId(IDfSession session) throws DfException {
        IDfQuery selectId = new DfQuery(SELECT_MAX_ANNOTATION_ID);
        IDfCollection collection = selectId.execute(session, 3);
        try {
            // An aggregate without GROUP BY yields exactly one row, so the result of next() is not
            // checked.
            collection.next();
            return collection.getInt("maxid") + 1;
        } finally {
            collection.close();
        }
    }

    /**
     * Deletes the document's link rows, then writes one row per annotation in sorted order, so the
     * same input always gets the same indexes. Duplicate annotations each get a row with
     * consecutive indexes but the same id.
     */
    private void updateLinkTable(IDfSysObject doc,
                                 IDfSession session,
                                 Collection<Annotation> annotations,
                                 Map<PreparedAnnotation, Integer> ids) throws DfException {
        // Remove links from doc
        deleteFromObjectTable(doc, session);
        // Insert new links in object table
        int index = 0;
        for (Annotation annotation : annotations) {
            int confidence = annotation.getConfidence();
            PreparedAnnotation preparedAnnotation = new PreparedAnnotation(annotation);
            // A fresh key with the same lowercased type and joined path equals the key stored by
            // insertIntoAnnotationTable, so the lookup finds its id.
            int id = ids.get(preparedAnnotation);
            insertIntoObjectTable(doc, index, confidence, id, session);
            index++;
        }
    }

    /*
     * Inserts annotation to annotation table. If the annotation already exists in the table,
     * insertion is not performed
     *
     * @return number of inserted annotations (0 if it exists, 1 if it does not exist and was inserted)
     */
    private int insertIntoAnnotationTable(Annotation annotation, Map<PreparedAnnotation, Integer> annotationIdMap,
                                          int freeId, IDfSession session) throws DfException {
        // Prepare annotation object
        PreparedAnnotation preparedAnnotation = new PreparedAnnotation(annotation);
        // Check if it is in map;
        if (annotationIdMap.containsKey(preparedAnnotation)) {
            // A repeat of an annotation already handled in this call reuses its id and uses no new
            // id.
            return 0;
        }
        // Check if it exists in db
        // SELECT ann_id FROM dm_dbo.dm_annotation WHERE ann_type='%s' AND ann_value='%s'
        String select = String.format(SELECT_ANNOTATION_ID_PATTERN,
                preparedAnnotation.m_escapedType,
                preparedAnnotation.m_escapedValue
        );
        IDfQuery selectQuery = new DfQuery(select);
        IDfCollection collection = selectQuery.execute(session, 3);
        try {
            // Returns if exists in db - id of the annotation will be read
            if (collection.next()) {
                // An existing row supplies the id, and 0 is returned so freeId is not advanced.
                int id = collection.getInt("ann_id");
                annotationIdMap.put(preparedAnnotation, id);
                return 0;
            }
        } finally {
            collection.close();
        }
        // Insert
        String insert = String.format(INSERT_ANNOTATION_PATTERN,
                freeId, preparedAnnotation.m_escapedType, preparedAnnotation.m_escapedValue);
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, insert);
        }
        IDfQuery insertQuery = new DfQuery(insert);
        // The insert still returns a collection, which is closed right away.
        collection = insertQuery.execute(session, 3);
        collection.close();
        // The caller adds the returned 1 to freeId, so the next insert gets the following number.
        annotationIdMap.put(preparedAnnotation, freeId);
        return 1;
    }

    private void insertIntoObjectTable(IDfSysObject doc, int index, int confidence,
                                       int annotation, IDfSession session)
            throws DfException {
        // The index counts positions in the sorted list, starting at 0.
        assert index >= 0;
        IDfId objectId = doc.getObjectId();
        IDfId chronicleId = doc.getChronicleId();
        String dql = String.format(INSERT_OBJECT_PATTERN,
                objectId.getId(), chronicleId.getId(), index, confidence, annotation);
        DocbaseUtil.runDql(dql, session);
    }

    private void deleteFromObjectTable(IDfSysObject doc, IDfSession session) throws DfException {
        String id = doc.getObjectId().getId();
        String dql = String.format(DELETE_OBJECT_PATTERN, id);
        DocbaseUtil.runDql(dql, session);
    }

    private void callAnnotationListeners(IDfSysObject doc,
                                         Map<PreparedAnnotation, Integer> annotationIdMap,
                                         AnnotationSet annotationSet,
                                         DfcAnnotationListeners dfcAnnotationListeners) throws DfException {
        if (dfcAnnotationListeners.needNewAnnotations()) {
            // New annotations come from the map keys: each distinct lowercased type and joined
            // path once, in hash order, whether the row was inserted now or already existed.
            for (PreparedAnnotation preparedAnnotation : annotationIdMap.keySet()) {
                annotationSet.addNewAnnotation(preparedAnnotation.m_type, preparedAnnotation.m_value);
            }
        }
        // Frozen after both previous and new annotations are added and before any listener
        // receives it.
        annotationSet.makeUnmodifiable();
        // Only listeners kept by DfcAnnotationListeners are called; any other kind passed in is
        // never notified.
        for (DfcAnnotationListener dfcAnnotationListener : dfcAnnotationListeners.m_dfcAnnotationListeners) {
            dfcAnnotationListener.documentAnnotated(doc, annotationSet, m_annotationStorageInfo);
        }
    }

    /**
     * Joins the path with '/' and caps the result at 200 characters: path [a, b, c] gives "a/b/c".
     * The path must not be empty, because its first element is read without a hasNext check.
     */
    private static String buildAnnotationPath(Annotation annotation) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> pathIter = annotation.getPath().iterator();
        builder.append(pathIter.next());
        while (pathIter.hasNext()) {
            String value = pathIter.next();
            builder.append('/').append(value);
        }
        int length = builder.length();
        // Two paths that agree in their first 200 characters give the same value, and so the same
        // key and id.
        if (length > 200) {
            return builder.substring(0, 200);
        } else {
            return builder.toString();
        }
    }

    /**
     * Sorts a copy, so the caller's collection keeps its order.
     */
    private Collection<Annotation> sortAnnotations(Collection<Annotation> annotations) {
        List<Annotation> list = new ArrayList<Annotation>(annotations);
        AnnotationComparator comparator = new AnnotationComparator();
        Collections.sort(list, comparator);
        return list;
    }

    /*
    * Simple wrapper around annotation, to allow quick element comparison
    */
    private static class PreparedAnnotation {
        /**
         * m_type and m_value form the key used for equality and for listeners; the escaped forms
         * are only placed into DQL strings.
         */
        private final String m_type;
        private final String m_escapedType;
        private final String m_escapedValue;
        private final String m_value;

        private PreparedAnnotation(Annotation annotation) {
            // In order to avoid different capitalization problems, make type lower case
            m_type = annotation.getType().toLowerCase(Locale.US);
            // Escaping is done once here, so each query built from this key reuses it.
            m_escapedType = DfUtil.escapeQuotedString(m_type);
            m_value = buildAnnotationPath(annotation);
            // And escape value
            m_escapedValue = DfUtil.escapeQuotedString(m_value);
        }

        /**
         * Compares the unescaped lowercased type and joined value, so types differing only in case
         * are equal.
         */
        public boolean equals(Object obj) {
            if (obj instanceof PreparedAnnotation) {
                PreparedAnnotation other = (PreparedAnnotation) obj;
                return m_value.equals(other.m_value) && m_type.equals(other.m_type);
            } else {
                return false;
            }
        }

        public int hashCode() {
            // Uses the same two fields as equals, so equal keys land in the same HashMap bucket.
            return 31 * (m_value.hashCode() + 30 * m_type.hashCode());
        }
    }

    /**
     * Keeps only the DFC listeners and records whether any of them needs previous or new
     * annotations.
     */
    private static class DfcAnnotationListeners {
        private final Collection<DfcAnnotationListener> m_dfcAnnotationListeners;
        private final boolean m_needPreviousAnnotations;
        private final boolean m_needNewAnnotations;

        DfcAnnotationListeners(Collection<AnnotationListener> annotationListeners) {
            boolean needPreviousAnnotations = false;
            boolean needNewAnnotations = false;
            Collection<DfcAnnotationListener> dfcAnnotationListeners;
            // Null or empty input gives an empty list and leaves both flags false.
            if (annotationListeners == null || annotationListeners.size() == 0) {
                dfcAnnotationListeners = Collections.emptyList();
            } else {
                dfcAnnotationListeners = new ArrayList<DfcAnnotationListener>(annotationListeners.size());
                for (AnnotationListener annotationListener : annotationListeners) {
                    // Listeners of other kinds are dropped and do not affect either flag.
                    if (annotationListener instanceof DfcAnnotationListener) {
                        DfcAnnotationListener dfcAnnotationListener = (DfcAnnotationListener) annotationListener;
                        dfcAnnotationListeners.add(dfcAnnotationListener);
                        // With |=, one listener asking is enough to turn a flag on.
                        needPreviousAnnotations |= dfcAnnotationListener.needsPreviousAnnotations();
                        needNewAnnotations |= dfcAnnotationListener.needsNewAnnotations();
                    }
                }
            }
            m_dfcAnnotationListeners = dfcAnnotationListeners;
            m_needPreviousAnnotations = needPreviousAnnotations;
            m_needNewAnnotations = needNewAnnotations;
        }

        boolean needPreviousAnnotations() {
            return m_needPreviousAnnotations;
        }

        boolean needNewAnnotations() {
            return m_needNewAnnotations;
        }
    }

    /**
     * Orders by type and then by path element, both compared case-sensitively, even though keys
     * lowercase the type. For equal types and a shared prefix, the shorter path comes first: [a]
     * sorts before [a, b].
     */
    private static class AnnotationComparator
            implements Comparator<Annotation> {

        public int compare(Annotation ann1, Annotation ann2) {
            String type1 = ann1.getType();
            String type2 = ann2.getType();
            int compareTypes = type1.compareTo(type2);
            if (compareTypes != 0) {
                return compareTypes;
            }
            Iterator<String> it1 = ann1.getPath().iterator();
            Iterator<String> it2 = ann2.getPath().iterator();
            while (it1.hasNext()) {
                if (!it2.hasNext()) {
                    // ann1 has more elements than ann2 after an equal prefix, so it sorts after
                    // ann2.
                    return 1;
                }
                String item1 = it1.next();
                String item2 = it2.next();
                int diff = item1.compareTo(item2);
                if (diff != 0)
                    return diff;
            }
            if (it2.hasNext()) {
                // ann2 is longer after an equal prefix, so ann1 sorts first.
                return -1;
            }
            return 0;
        }
    }
}
