/*
 * Stores the entities detected in one document in annotation tables by running DQL over a session
 * that is created per call and released afterwards. consumeDetectedEntities first gives each
 * confident entity's description, and each ancestor along its path, an id in the annotation value
 * table. It reuses existing rows and numbers new ones upward from the current maximum, and the
 * resulting description-to-id map feeds every later insert. updateLinkTables then deletes the
 * document's earlier rows and writes new object, facet and, when enabled, occurrence rows. A
 * document from the factory's own repository also gets the annotation aspect and is queued for
 * full-text reindexing.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.entity.DetectedEntityConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.AnnotationOccurrence;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.seldevia.fc.client.DfAspectOperationException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DfcDetectedEntityConsumer
implements DetectedEntityConsumer
{
	/**
	 * Annotation values with their ids, per-document annotation rows, per-document facet strings
	 * grouped by type, and text positions of occurrences.
	 */
	private static final String TABLE_ANNOTATION = "dm_dbo.dm_annotation";
	private static final String TABLE_OBJECT_ANNOTATIONS = "dm_dbo.dm_object_annotations";
	private static final String TABLE_FACET_ANNOTATIONS = "dm_dbo.dm_facet_annotations";
	private static final String TABLE_ANNOTATION_OCCURRENCES = "dm_dbo.dm_annotation_occurrences";

	private static final String ATTR_ANN_ID = "ann_id";
	private static final String ATTR_ANNOTATION_VALUE = "ann_value";
	private static final String ATTR_ANN_OBJECT_ID = "ann_object_id";
	private static final String ATTR_ANN_CHRONICLE_ID = "ann_chronicle_id";
	private static final String ATTR_ANN_OBJECT_INDEX = "ann_index";
	private static final String ATTR_ANN_ANNOTATION_TYPE = "ann_type";
	private static final String ATTR_ANN_DETECTED = "ann_detected";
	private static final String ATTR_ANN_CONFIDENCE = "ann_confidence";
	private static final String ATTR_ANN_STRING = "ann_string";
	private static final String ATTR_ANN_START_INDEX = "ann_start_index";
	private static final String ATTR_ANN_END_INDEX = "ann_end_index";

	private static final String CIS_ANNOTATION_ASPECT = "cis_annotation_aspect";
	private static final String FULLTEXT_INDEX_USER_QUEUE = "dm_fulltext_index_user";

	/**
	 * These codes each get a dedicated facet row; each code at or above CUSTOM_TYPE_START gets its
	 * own row too, and any other code is logged and left out of the facets.
	 */
	private static final int PERSON_TYPE_CODE = 3;
	private static final int COMPANY_TYPE_CODE = 4;
	private static final int LOCATION_TYPE_CODE = 5;
	private static final int CUSTOM_TYPE_START = 1000;

	/**
	 * Each pattern is formatted twice: this outer call fills in table and column names and passes
	 * "%s" or "%d" through, and the later call fills in values, so this one becomes SELECT ann_id
	 * FROM dm_dbo.dm_annotation WHERE ann_value='%s'.
	 */
	private static final
	String SELECT_ANNOTATION_ID_PATTERN = String.format("SELECT %s FROM %s WHERE %s='%s'",
							ATTR_ANN_ID,
							TABLE_ANNOTATION,
							ATTR_ANNOTATION_VALUE,
							"%s");
	private static final
	String INSERT_ANNOTATION_PATTERN = String.format("INSERT INTO %s (%s,%s) VALUES (%s,'%s')",
							TABLE_ANNOTATION,
							ATTR_ANN_ID,
							ATTR_ANNOTATION_VALUE,
							"%d",
							"%s");
	private static final
	String SELECT_MAX_ANNOTATION_ID = String.format("SELECT MAX(%s) AS maxid FROM %s",
							ATTR_ANN_ID,
							TABLE_ANNOTATION);
	
	/**
	 * Object and chronicle ids are quoted and numbers are not; "%b" renders the detected flag as
	 * true or false.
	 */
	private static final
	String INSERT_OBJECT_PATTERN = String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES ('%s','%s',%s,%s,%s,%s,%s)",
							TABLE_OBJECT_ANNOTATIONS,
							ATTR_ANN_OBJECT_ID,
							ATTR_ANN_CHRONICLE_ID,
							ATTR_ANN_OBJECT_INDEX,
							ATTR_ANN_ANNOTATION_TYPE,
							ATTR_ANN_DETECTED,
							ATTR_ANN_CONFIDENCE,
							ATTR_ANN_ID,
							"%s",
							"%s",
							"%d",
							"%d",
							"%b",
							"%d",
							"%d");
	private static final
	String INSERT_FACET_PATTERN = String.format("INSERT INTO %s (%s,%s,%s) VALUES ('%s',%s,'%s')",
							TABLE_FACET_ANNOTATIONS,
							ATTR_ANN_OBJECT_ID,
							ATTR_ANN_ANNOTATION_TYPE,
							ATTR_ANN_STRING,
							"%s",
							"%d",
							"%s");

	private static final
	String DELETE_OBJECT_PATTERN = String.format("DELETE FROM %s WHERE %s='%s'",
							TABLE_OBJECT_ANNOTATIONS,
							ATTR_ANN_OBJECT_ID,
							"%s");
	private static final
	String DELETE_FACET_PATTERN = String.format("DELETE FROM %s WHERE %s='%s'",
							TABLE_FACET_ANNOTATIONS,
							ATTR_ANN_OBJECT_ID,
							"%s");

        private static final
	String DELETE_OCCURRENCES_PATTERN = String.format("DELETE FROM %s WHERE %s='%s'",
							TABLE_ANNOTATION_OCCURRENCES,
							ATTR_ANN_OBJECT_ID,
							"%s");
		private static final
	String INSERT_OCCURRENCE_PATTERN = String.format("INSERT INTO %s " +
							"(%s,%s,%s,%s,%s) " +
							"VALUES ('%s',%s,%s,%s,%s)",
                                                        TABLE_ANNOTATION_OCCURRENCES,
                                                        ATTR_ANN_OBJECT_ID,
		                                        ATTR_ANN_ID,
							ATTR_ANN_ANNOTATION_TYPE,
							ATTR_ANN_START_INDEX,
							ATTR_ANN_END_INDEX,
							"%s",
							"%d",
							"%d",
							"%d",
							"%d");

	private final DfcContentSessionFactory m_sessionFactory;
	/**
	 * Occurrence rows and stored text are written or deleted only when the configured maximum text
	 * size is positive; the same size also limits which occurrences are kept.
	 */
	private final boolean analytics_nav_proto_activated;
	private final int analytics_nav_proto_max_text_size;

	DfcDetectedEntityConsumer(CISProperties properties, DfcContentSessionFactory sessionFactory)
	{
		m_sessionFactory = sessionFactory;
		this.analytics_nav_proto_max_text_size =  ServerProperty.NAVIGATION_PROTOTYPE_MAXTEXTSIZE.getIntValue(properties);
                this.analytics_nav_proto_activated = this.analytics_nav_proto_max_text_size > 0;
	}

	public synchronized void consumeDetectedEntities(DocHandle docHandle,
			Collection<Entity> detectedEntities,
			SchedulingProperties schedProp,
			CharBuffer extractedText)
	throws ContentException
	{
		DfcContentSession session = m_sessionFactory.createSession();
		try {
			// The handle must be a DfcDocHandle; this cast sits outside the inner try, so a
			// ClassCastException reaches the caller unwrapped, though the session is still
			// released.
			DfcDocumentToAssign documentToAssign = new DfcDocumentToAssign((DfcDocHandle) docHandle);
			try {
				// insert in annotation table first, and keep list of new ids
				Map<String, Integer> ids = new HashMap<String, Integer>();
				// New ids start one past the current maximum, and freeId advances by the number of
				// new rows each entity used; e.g. with max 41, a new entity whose new parent is
				// also absent gets 42, the parent 43, and freeId becomes 44.
				int freeId = selectNextFreeId(session.getIDfSession());
				for (Entity entity : detectedEntities) {
					// Entities with non-positive confidence get no id and no object, facet or
					// occurrence row.
					if (entity.getConfidence() <= 0) {
						continue;
					}
					freeId += insertIntoAnnotationTable(entity, ids, freeId, session.getIDfSession());
				}

				// get document
				IDfSysObject doc = documentToAssign.getDoc(session);

				// update annotation link tables
				updateLinkTables(doc, session.getIDfSession(), detectedEntities, ids);

                // store extracted text for the navigation prototype
                if (analytics_nav_proto_activated) {
                  // Runs after updateLinkTables, which has already deleted any text stored earlier
                  // for this document.
                  DfcDocumentTextStorage.storeExtractedText(doc.getObjectId().getId(), extractedText, analytics_nav_proto_max_text_size, session.getIDfSession());
                }

				// attach annotation aspect and queue the document for the fulltext
				// index user, but only when the document lives in the factory's repository
				String repository = DfClient.getLocalClient().getDocbaseNameFromId( doc.getObjectId() );
				// Documents from another repository still get link rows but are neither given the
				// aspect nor queued.
				if (repository.equals( m_sessionFactory.getDocbase())) {
					attachAspect(doc);
					doc.queue(FULLTEXT_INDEX_USER_QUEUE, "FT re-index", 0, false, new DfTime(new Date()), "");
				}
			} catch (Exception e) {
				// Any failure, DfException included, is wrapped in ContentException; the outer
				// finally still releases the session.
				throw new ContentException(e);
			}
		} finally {
			session.release();
		}
	}

	private int selectNextFreeId(IDfSession session) throws DfException
	{
		// NOTE: to avoid the use of an id-generator to generate sequentially increasing
		// ids, we find the current max id and then increment it. This does not
		// account for several servers inserting concurrently
		IDfQuery selectId = new DfQuery( SELECT_MAX_ANNOTATION_ID );
		IDfCollection collection = selectId.execute(session, IDfQuery.DF_EXEC_QUERY);
		try {
			collection.next();
			return collection.getInt("maxid") + 1;
		} finally {
			collection.close();
		}
	}

	/**
	 * Deleting first makes a repeated call for the same document replace its rows rather than add
	 * to them.
	 */
	private void updateLinkTables(IDfSysObject doc, IDfSession session, Collection<Entity> entities, Map<String, Integer> ids) throws DfException, ContentException
	{
		// delete previously inserted rows in annotation link tables
		deleteFromObjectTable(doc, session);
		deleteFromFacetTable(doc, session);
                if (analytics_nav_proto_activated) {
                	deleteFromOccurrencesTable(doc, session);
                	DfcDocumentTextStorage.deleteExtractedText(doc.getObjectId().getId(), session);
                }

		// insert into dm_object_annotations
		List<Entity> generated = new ArrayList<Entity>();
		// Seeded with all descriptions, zero-confidence ones included, so an ancestor that is
		// already listed as an entity is never added as a generated row.
		Set<String> labels = new HashSet<String>();
		for (Entity entity : entities)
			labels.add(entity.getDescription());
		// Row indexes run consecutively per document: confident entities first in input order,
		// then generated ancestors; e.g. two confident entities take 0 and 1 and one new ancestor
		// takes 2.
		int index = 0;
		for (Entity entity : entities) {
			int confidence = entity.getConfidence();
			if (confidence <= 0) {
				continue;
			}
			String value = entity.getDescription();
			int type = entity.getType().getTypeCode();
			int id = ids.get(value);
			insertIntoObjectTable(doc, index, type, true, confidence, id, session);
			index++;

                   	if (analytics_nav_proto_activated) {
                      	    insertAnnotationOccurrences(doc, entity, id, session);
                        }

			// Walks up the path one level at a time, e.g. path [A, B, C] yields [A, B] and then
			// [A]; each ancestor description is queued at most once.
			for (Entity parent = getParentEntity(entity); parent != null; parent = getParentEntity(parent)) {
				value = parent.getDescription();
				if (!labels.contains(value)) {
					generated.add(parent);
					labels.add(value);
				}
			}
		}
		for (Entity entity : generated) {
			String value = entity.getDescription();
			int type = entity.getType().getTypeCode();
			int id = ids.get(value);
			// Ancestors that were not detected themselves are stored with detected false and
			// confidence 0.
			insertIntoObjectTable(doc, index, type, false, 0, id, session);
			index++;
		}

		// insert into dm_facet_annotations
		insertIntoFacetTable(doc, entities, ids, session);
	}

        /**
         * Writes one row per occurrence that starts before the text size limit; e.g. with a limit
         * of 1000, an occurrence starting at 1000 is dropped. A null occurrence list is reported
         * on standard output and stores nothing.
         */
        private void insertAnnotationOccurrences(IDfSysObject doc, Entity entity, int entityId, IDfSession session) throws DfException {
           List<AnnotationOccurrence> occurrences = entity.getEntityOccurrences();
           if (occurrences == null) {
               System.out.println("Entity " + entity.getDescription() + " has no annotation occurrences list, not storing anything...");
               return;
           }
           String documentId = doc.getObjectId().getId();
           int entityTypeCode = entity.getType().getTypeCode();
           for (AnnotationOccurrence eo : occurrences) {
               if (eo.getStartIndex() < analytics_nav_proto_max_text_size) {
                  String insert = String.format(INSERT_OCCURRENCE_PATTERN,
                                                  documentId, entityId, entityTypeCode, eo.getStartIndex(), eo.getEndIndex());
                  IDfQuery insertQuery = new DfQuery(insert);
                  insertQuery.execute(session, IDfQuery.DF_EXEC_QUERY).close();
               }
           }
        }

	/**
	 * Returns how many new ids the entity and its ancestors used up, so the caller can advance
	 * freeId. The map is checked first, then the table, and a row is inserted only when both miss;
	 * the recursion through parents passes freeId on unchanged or plus one.
	 */
	private int insertIntoAnnotationTable(Entity entity, Map<String, Integer> map, int freeId, IDfSession session) throws DfException
	{
		String value = entity.getDescription();
		if (map.containsKey(value)) {
			// the entity is already attached to the file - so there's
			// nothing to do but insert any parents
			return insertParentsIntoAnnotationTable(entity, map, freeId, session);
		}

		// get the id for the annotation value - it may or may not exist in
		// the database; if it does not exist, the next free id is used for it
		String select = String.format(SELECT_ANNOTATION_ID_PATTERN,
									DfUtil.escapeQuotedString(value));
		IDfQuery selectQuery = new DfQuery(select);
		IDfCollection collection = selectQuery.execute(session, IDfQuery.DF_EXEC_QUERY);
		boolean found = false;
		try {
			if (collection.next()) {
				int id = collection.getInt(ATTR_ANN_ID);
				map.put(value, id);
				found = true;
			}
		} finally {
			collection.close();
		}


		if (found) {
			// the entity label already exists within the dm_annotation table
			// so there's nothing to do but insert any parents of the label
			// into the table
			return insertParentsIntoAnnotationTable(entity, map, freeId, session);
		}
		else {
			// the label wasn't already present within the dm_annotation
			// table, so insert it...
			String insert = String.format(INSERT_ANNOTATION_PATTERN,
										freeId,
										DfUtil.escapeQuotedString(value));
			IDfQuery insertQuery = new DfQuery(insert);
			collection = insertQuery.execute(session, IDfQuery.DF_EXEC_QUERY);
			collection.close();
			// remember the new id, and note that we used up the "free id"
			map.put(value, freeId);
			// now insert any parent entities of the current entity.. as the
			// next free id we pass freeId + 1 (because we've just used up
			// freeId)
			return 1 + insertParentsIntoAnnotationTable(entity, map, freeId + 1, session);
		}
	}

	/**
	 * Returning 0 at the root of the path ends the recursion.
	 */
	private int insertParentsIntoAnnotationTable(Entity entity, Map<String, Integer> map, int freeId, IDfSession session) throws DfException
	{
		Entity parent = getParentEntity(entity);
		if (parent != null) {
			return insertIntoAnnotationTable(parent, map, freeId, session);
		}
		else {
			return 0;
		}
	}

	private void insertIntoObjectTable(IDfSysObject doc, int index, int type, boolean detected, int confidence, int entity, IDfSession session) throws DfException
	{
		// Checked only when the JVM runs with assertions enabled.
		assert(index >= 0);
		IDfId objectId = doc.getObjectId();
		IDfId chronicleId = doc.getChronicleId();
		String dql = String.format(INSERT_OBJECT_PATTERN,
									objectId.getId(),
									chronicleId.getId(),
									index,
									type,
									detected,	// string conversion uses lowercase true/false
									confidence,
									entity);
		DocbaseUtil.runDql(dql, session);
	}

	/**
	 * Joins the id paths of all confident entities of one type with colons, e.g. id paths "7,12"
	 * and "15" give "7,12:15". An entity with an unknown code below CUSTOM_TYPE_START is appended
	 * to a builder that is then dropped.
	 */
	private void insertIntoFacetTable(IDfSysObject doc, Collection<Entity> entities, Map<String, Integer> ids, IDfSession session) throws DfException
	{
		StringBuilder personBuilder = new StringBuilder();
		StringBuilder locationBuilder = new StringBuilder();
		StringBuilder companyBuilder = new StringBuilder();
		Map<Integer, StringBuilder> customBuilders = new HashMap<Integer, StringBuilder>();

		for (Entity entity : entities) {
			if (entity.getConfidence() <= 0) {
				// the entity wasn't actually detected within the document
				continue;
			}
			StringBuilder builder;
			int typeCode = entity.getType().getTypeCode();
			switch (typeCode) {
			case PERSON_TYPE_CODE:
				builder = personBuilder;
				break;
			case LOCATION_TYPE_CODE:
				builder = locationBuilder;
				break;
			case COMPANY_TYPE_CODE:
				builder = companyBuilder;
				break;
			default:
				// entities of the same custom type are collected into
				// the same row in the facet table
				if (typeCode >= CUSTOM_TYPE_START) {
					builder = customBuilders.get(typeCode);
					if (builder == null) {
						builder = new StringBuilder();
						customBuilders.put(typeCode, builder);
					}
				}
				else {
					Logger.logError(this, "Unknown entity type, skipping entity: "+entity);
					builder = new StringBuilder();
				}
			}
			if (builder.length() > 0)
				builder.append(':');
			builder.append(getFacetString(entity, ids));
		}

		// A type with no confident entity gets no facet row.
		if (personBuilder.length() != 0)
			doInsertFacetTable(doc, session, PERSON_TYPE_CODE, personBuilder.toString());
		if (locationBuilder.length() != 0)
			doInsertFacetTable(doc, session, LOCATION_TYPE_CODE, locationBuilder.toString());
		if (companyBuilder.length() != 0)
			doInsertFacetTable(doc, session, COMPANY_TYPE_CODE, companyBuilder.toString());
		// Custom types are written in HashMap iteration order, which is not defined.
		for (Integer i : customBuilders.keySet()) {
			int code = i;
			doInsertFacetTable(doc, session, code, customBuilders.get(code).toString());
		}
	}

	private void doInsertFacetTable(IDfSysObject doc, IDfSession session, int type, String value) throws DfException
	{
		String id = doc.getObjectId().getId();
		String dql = String.format(INSERT_FACET_PATTERN, id, type, value);
		IDfQuery query = new DfQuery(dql);
		IDfCollection collection = query.execute(session, IDfQuery.DF_EXEC_QUERY);
		collection.close();
	}

	private void deleteFromOccurrencesTable(IDfSysObject doc, IDfSession session) throws DfException
	{
		String id = doc.getObjectId().getId();
		String dql = String.format(DELETE_OCCURRENCES_PATTERN, id);
		DocbaseUtil.runDql(dql, session);
	}

	private void deleteFromObjectTable(IDfSysObject doc, IDfSession session) throws DfException
	{
		String id = doc.getObjectId().getId();
		String dql = String.format(DELETE_OBJECT_PATTERN, id);
		DocbaseUtil.runDql(dql, session);
	}

	private void deleteFromFacetTable(IDfSysObject doc, IDfSession session) throws DfException
	{
		String id = doc.getObjectId().getId();
		String dql = String.format(DELETE_FACET_PATTERN, id);
		DocbaseUtil.runDql(dql, session);
	}

	/**
	 * Attaches the aspect only when it is absent and the document is not checked out; a
	 * checked-out document is logged and left unchanged. An aspect failure is logged and rethrown,
	 * and the caller wraps it in ContentException.
	 */
	private void attachAspect(IDfSysObject doc) throws DfException
	{
		// Check aspect doesn't already exists
		try{
			IDfList list = ((IDfAspects)doc).getAspects();
			boolean skip = false;
			for (int i=0;i<list.getCount();i++) {
				if (CIS_ANNOTATION_ASPECT.equals(list.getString(i))) {
					skip = true;
				}
			}
			if (skip) {
				return;
			}
    	
			if (!doc.isCheckedOut()) {
				// add the aspect and save the object
				((IDfAspects)doc).attachAspect(CIS_ANNOTATION_ASPECT, null);
				doc.save();
			} else {
				Logger.logWarn(this, "Object "+doc.getObjectId()+" is locked. Cannot attach annotation aspect.");
			}
		}catch(DfAspectOperationException aoe){
			Logger.logError(this, "Exception attaching aspect. Check the aspect is installed on your docbase.");
			throw aoe;
		}    
	}
    
	/**
	 * Builds the parent as a new entity of the same type whose path drops the last element; a
	 * single-element path has no parent and yields null.
	 */
	private static Entity getParentEntity(Entity child)
	{
		List<String> path = child.getPath();
		if (path.size() == 1) {
			// the path is in fact is just a description, so there's no parent
			return null;
		}
		return new EntityImpl(	child.getType(),
								path.subList(0, path.size() - 1),
								0,
								0);
	}

	/**
	 * Builds the comma-joined id path from the root down to this entity; e.g. root, middle and
	 * entity descriptions mapped to 3, 8 and 21 give "3,8,21". Every level's description must be
	 * in ids.
	 */
	private static String getFacetString(Entity entity, Map<String, Integer> ids)
	{
		int id = ids.get(entity.getDescription());
		Entity parent = getParentEntity(entity);
		if (parent == null) {
			return Integer.toString(id);
		}
		else {
			StringBuilder builder = new StringBuilder();
			builder.append(getFacetString(parent, ids));
			builder.append(',');
			builder.append(Integer.toString(id));
			return builder.toString();
		}
	}

}
