/*
 * Reads annotations for repository objects from two registered tables joined on the annotation id:
 * one holds each annotation's type and value, the other links object ids to annotations with a
 * confidence. Each query method fills a DQL pattern, prebuilt when the class loads, with escaped
 * arguments. It runs the query on a session from the module and turns the rows into
 * RegisteredTableAnnotation objects, value strings or object ids. Nested finally blocks close the
 * result collection and then release the session. Annotation types are lower-cased with Locale.US
 * before matching, so callers may pass any case.
 */
package com.seldevia.cis.annotation;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RegisteredTableAnnotationAccess extends DfSingleDocbaseModule
    implements RepositoryAnnotationAccessExtended, IDfBusinessObject
{
    private static final String ANNOTATION_TABLE_SQL_NAME = "dm_annotation";
    private static final String ANNOTATION_TABLE_DQL_NAME =
        "dm_dbo.dm_annotation";
    private static final String ANNOTATION_TABLE_ID = "ann_id";
    private static final String ANNOTATION_TABLE_TYPE = "ann_type";
    private static final String ANNOTATION_TABLE_VALUE = "ann_value";
    private static final String OBJECT_TABLE_SQL_NAME =
        "dm_object_annotations";
    private static final String OBJECT_TABLE_DQL_NAME =
        "dm_dbo.dm_object_annotations";
    private static final String OBJECT_TABLE_OBJECT_ID = "ann_object_id";
    private static final String OBJECT_TABLE_INDEX = "ann_index";
    private static final String OBJECT_TABLE_CHRONICLE_ID =
        "ann_chronicle_id";
    private static final String OBJECT_TABLE_CONFIDENCE = "ann_confidence";
    private static final String OBJECT_TABLE_ID = "ann_id";
    /**
     * The pattern is built in two stages: this format fills in table and column names, and each
     * literal "%s" argument leaves a placeholder for a later format call. Here the placeholder
     * takes the object id inside quotes: ... WHERE ann_object_id='%s' AND
     * dm_dbo.dm_annotation.ann_id=dm_dbo.dm_object_annotations.ann_id.
     */
    private static final String SELECT_VALUE_PATTERN =
        String
            .format("SELECT %s, %s, %s FROM %s,%s WHERE %s='%s' AND %s.%s=%s.%s",
                ANNOTATION_TABLE_VALUE, ANNOTATION_TABLE_TYPE,
                OBJECT_TABLE_CONFIDENCE, ANNOTATION_TABLE_DQL_NAME,
                OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_OBJECT_ID, "%s",
                ANNOTATION_TABLE_DQL_NAME, ANNOTATION_TABLE_ID,
                OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_ID);
    /**
     * Leaves placeholders for the object id and one type, both quoted; the type column is not
     * selected because the caller already knows it.
     */
    private static final String SELECT_VALUE_PATTERN_FOR_TYPE =
        String
            .format(
                "SELECT %s, %s FROM %s,%s WHERE %s='%s' AND %s.%s=%s.%s AND %s='%s'",
                ANNOTATION_TABLE_VALUE, OBJECT_TABLE_CONFIDENCE,
                ANNOTATION_TABLE_DQL_NAME, OBJECT_TABLE_DQL_NAME,
                OBJECT_TABLE_OBJECT_ID, "%s", ANNOTATION_TABLE_DQL_NAME,
                ANNOTATION_TABLE_ID, OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_ID,
                ANNOTATION_TABLE_TYPE, "%s");
    /**
     * The second placeholder sits inside IN (...) without quotes, so the caller must supply a
     * comma-separated list of already quoted literals.
     */
    private static final String SELECT_VALUE_PATTERN_FOR_TYPES =
        String
            .format(
                "SELECT %s,%s,%s FROM %s,%s WHERE %s='%s' AND %s.%s=%s.%s AND %s IN (%s)",
                ANNOTATION_TABLE_VALUE, ANNOTATION_TABLE_TYPE,
                OBJECT_TABLE_CONFIDENCE, ANNOTATION_TABLE_DQL_NAME,
                OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_OBJECT_ID, "%s",
                ANNOTATION_TABLE_DQL_NAME, ANNOTATION_TABLE_ID,
                OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_ID, ANNOTATION_TABLE_TYPE,
                "%s");

    /**
     * get version
     */
    public String getVersion()
    {
        return "7.0.0.0";
    }

    /**
     * get vendor info
     */
    public String getVendorString()
    {
        return "Copyright (c) 1998-2012 Example Vendor Inc. All Rights Reserved.";
    }

    /**
     * is compatible
     */
    public boolean isCompatible(String s)
    {
        // Null gives false; "7.0" and "7.0.1" match, while "7.1" does not.
        return s != null && s.startsWith("7.0");
    }

    /**
     * supports feature
     */
    public boolean supportsFeature(String s)
    {
        // Reports no optional feature for any name, including null.
        return false;
    }

    /**
     * get annotations
     */
    public Collection<Annotation> getAnnotations(IDfId objectId)
        throws DfException
    {
        // No type filter, so each annotation's type is read from its own row.
        return internalGetAnnotations(objectId, false, null);
    }

    /**
     * get annotations
     */
    @Deprecated
    public Collection<Annotation> getAnnotations(IDfId objectId, int type)
        throws DfException
    {
        // Maps the old numeric codes 3, 4 and 5 to "person", "company" and "location". Any other
        // code throws UnsupportedOperationException, so custom types need the String overload.
        if (type == 3)
        {
            return getAnnotations(objectId, "person");
        }
        if (type == 4)
        {
            return getAnnotations(objectId, "company");
        }
        if (type == 5)
        {
            return getAnnotations(objectId, "location");
        }
        throw new UnsupportedOperationException(
            "use string type for custom annotations");
    }

    /**
     * get annotations
     */
    public Collection<Annotation> getAnnotations(IDfId objectId, String type)
        throws DfException
    {
        // The type is lower-cased inside, so "Person" and "person" query the same rows.
        return internalGetAnnotations(objectId, true, type);
    }

    /**
     * get annotations
     */
    public Collection<Annotation> getAnnotations(IDfId objectId, Set<String> types)
        throws DfException
    {
        // An empty set returns at once without querying, which avoids an empty IN list. The result
        // is the immutable empty set, not a HashSet.
        if (types.isEmpty())
        {
            return Collections.emptySet();
        }
        // Results go into a HashSet, so the row order from the database is not kept.
        Collection<Annotation> annotations = new HashSet<Annotation>();
        StringBuilder paramBuilder = new StringBuilder();
        for (String type : types)
        {
            // For {"Person","LOCATION"} the loop builds 'person','location', with commas only
            // between entries.
            type = type.toLowerCase(Locale.US);
            if (paramBuilder.length() > 0)
            {
                paramBuilder.append(',');
            }
            paramBuilder.append('\'');
            paramBuilder.append(DfUtil.escapeQuotedString(type));
            paramBuilder.append('\'');
        }
        String dql =
            String.format(SELECT_VALUE_PATTERN_FOR_TYPES, objectId.getId(),
                paramBuilder.toString());
        IDfSession session = getSession();
        try
        {
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection =
                query.execute(session, 3);
            try
            {
                while (collection.next())
                {
                    String value = collection.getString(ANNOTATION_TABLE_VALUE);
                    // This query selects the type column, so each row carries its own type.
                    String type =
                        collection.getString(ANNOTATION_TABLE_TYPE);
                    int confidence = collection.getInt(OBJECT_TABLE_CONFIDENCE);
                    annotations.add(new RegisteredTableAnnotation(value, type,
                        confidence));
                }
            }
            finally
            {
                // The collection is closed even if reading a row throws, and before the session is
                // released by the outer finally.
                collection.close();
            }
        }
        finally
        {
            // The session is returned whether the query succeeds or throws.
            releaseSession(session);
        }
        return annotations;
    }

    /**
     * internal get annotations
     */
    @SuppressWarnings("deprecation")
    private Collection<Annotation> internalGetAnnotations(IDfId objectId, boolean withType, String type)
        throws DfException
    {
        Collection<Annotation> annotations = new HashSet<Annotation>();
        String dql;
        if (withType)
        {
            // When withType is true, type must be non-null or toLowerCase throws
            // NullPointerException.
            type = type.toLowerCase(Locale.US);
            dql =
                String.format(SELECT_VALUE_PATTERN_FOR_TYPE, objectId.getId(),
                    DfUtil.escapeQuotedString(type));
        }
        else
        {
            dql = String.format(SELECT_VALUE_PATTERN, objectId.getId());
        }
        IDfSession session = getSession();
        try
        {
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection =
                query.execute(session, 3);
            try
            {
                while (collection.next())
                {
                    String value = collection.getString(ANNOTATION_TABLE_VALUE);
                    // In typed mode the query returns no type column, so the lower-cased requested
                    // type is used for every row. In untyped mode the parameter is overwritten
                    // from each row.
                    if (!withType)
                    {
                        type =
                            collection.getString(ANNOTATION_TABLE_TYPE);
                    }
                    int confidence = collection.getInt(OBJECT_TABLE_CONFIDENCE);
                    annotations.add(new RegisteredTableAnnotation(value, type,
                        confidence));
                }
            }
            finally
            {
                collection.close();
            }
        }
        finally
        {
            releaseSession(session);
        }
        return annotations;
    }

    /**
     * get annotation values
     */
    private static final String SELECT_GET_ANNOTATION_VALUES_PATTERN =
        String.format("SELECT DISTINCT %s FROM %s,%s WHERE %s.%s=%s.%s AND %s='%s'",
            ANNOTATION_TABLE_VALUE, ANNOTATION_TABLE_DQL_NAME,
            OBJECT_TABLE_DQL_NAME, ANNOTATION_TABLE_DQL_NAME,
            ANNOTATION_TABLE_ID, OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_ID,
            ANNOTATION_TABLE_TYPE, "%s");

    /**
     * get annotation values
     */
    @Override
    public Collection<String> getAnnotationValues(String annotationType)
        throws DfException
    {
        // An ArrayList keeps the rows in the order the query returns them, and DISTINCT already
        // removes repeated values.
        Collection<String> results = new ArrayList<String>();
        String dql = String.format(SELECT_GET_ANNOTATION_VALUES_PATTERN,
            DfUtil.escapeQuotedString(annotationType.toLowerCase(Locale.US)));
        IDfSession session = getSession();
        try
        {
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection =
                query.execute(session, 3);
            try
            {
                while (collection.next())
                {
                    String value = collection.getString(ANNOTATION_TABLE_VALUE);
                    results.add(value);
                }
            }
            finally
            {
                collection.close();
            }
        }
        finally
        {
            releaseSession(session);
        }
        return results;
    }

    /**
     * get documents with annotation
     */
    private static final String SELECT_GET_DOCS_WITH_ANNOTATION_PATTERN =
        String.format("SELECT DISTINCT %s FROM %s,%s WHERE %s.%s=%s.%s AND %s='%s' AND %s='%s'",
            OBJECT_TABLE_OBJECT_ID, ANNOTATION_TABLE_DQL_NAME,
            OBJECT_TABLE_DQL_NAME, ANNOTATION_TABLE_DQL_NAME,
            ANNOTATION_TABLE_ID, OBJECT_TABLE_DQL_NAME, OBJECT_TABLE_ID,
            ANNOTATION_TABLE_TYPE, "%s", ANNOTATION_TABLE_VALUE, "%s");

    /**
     * get documents with annotation
     */
    @Override
    public Collection<IDfId> getDocumentsWithAnnotation(
        String annotationType, String annotationValue) throws DfException
    {
        // The value is escaped but not lower-cased, so it matches exactly while the type ignores
        // case. For ("Person", "MyPerson") the query looks for type 'person' and value 'MyPerson'.
        String escapedValue = DfUtil.escapeQuotedString(annotationValue);
        String dql = String.format(SELECT_GET_DOCS_WITH_ANNOTATION_PATTERN,
            DfUtil.escapeQuotedString(annotationType.toLowerCase(Locale.US)),
            escapedValue);
        Collection<IDfId> results = new ArrayList<IDfId>();
        IDfSession session = getSession();
        try
        {
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection =
                query.execute(session, 3);
            try
            {
                while (collection.next())
                {
                    // DISTINCT returns each document once even when it links the same annotation
                    // more than once.
                    IDfId docid = collection.getId(OBJECT_TABLE_OBJECT_ID);
                    results.add(docid);
                }
            }
            finally
            {
                collection.close();
            }
        }
        finally
        {
            releaseSession(session);
        }
        return results;
    }
}
