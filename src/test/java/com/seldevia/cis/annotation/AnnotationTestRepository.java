/*
 * Prepares a fresh CI-enabled repository for the server-side annotation code and offers helpers
 * that act on it as the server would. useFreshRepository must run first. It builds the server
 * properties, with credential and exclusion folders inside the repository folder, validates them,
 * stores the login, and fills the static fields that annotate and newContentUpdater read. annotate
 * turns type and value pairs into Annotation objects and hands them to the annotation consumer of
 * a newly initialized content updater. setProcessed and countRows work directly on the registered
 * tables through DQL.
 */
package com.seldevia.cis.annotation;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.cis.service.internal.adapter.dfc.DfcContentFactory;
import com.seldevia.cis.service.internal.adapter.dfc.DfcUserCredentials;
import com.seldevia.cis.service.internal.adapter.dfc.UtilDfcReloaded;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.server.ContentFactoryBuilder;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.fc.common.DfUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Test helper: a fresh repository enabled for CI (its registered tables dm_annotation,
 * dm_object_annotations and dm_docstatus) with the server's repository user, documents, and the
 * server's content updater on it, whose annotation consumer annotates documents and whose status
 * keeper records them as processed.
 */
public final class AnnotationTestRepository
{
    /**
     * These fields are null until useFreshRepository runs, and each call replaces them, so the
     * helpers act on the latest repository.
     */
    private static CISProperties s_properties;
    private static UtilDfcReloaded s_util;

    private AnnotationTestRepository()
    {
    }

    public static File useFreshRepository() throws Exception
    {
        File dir = CiTestRepository.useFreshRepository(true);
        s_properties = ContentFactoryBuilder.createProperties(
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY);
        // Both folders are created inside the repository folder, so the shutdown hook from
        // CiTestRepository deletes them with it.
        s_properties.setProperty_FOR_TESTS_ONLY(ServerProperty.CREDENTIALS_DIR.getName(), newFolder(dir, "credentials"));
        s_properties.setProperty_FOR_TESTS_ONLY(ServerProperty.DOCUMENT_EXCLUSION_DIR.getName(),
            newFolder(dir, "docexclusion"));
        // Validation runs after both overrides, so it checks the test folders rather than the
        // defaults.
        ServerProperty.validate(s_properties);
        // This stores the same login that CiTestRepository uses, under these properties, before
        // UtilDfcReloaded is built from them.
        DfcUserCredentials.setCredentials(CiTestRepository.USER, CiTestRepository.PASSWORD, CiTestRepository.DOCBASE,
            s_properties);
        s_util = new UtilDfcReloaded(s_properties);
        return dir;
    }

    /**
     * @return the server's content updater on the repository, initialized
     */
    public static ContentUpdater newContentUpdater() throws Exception
    {
        ContentUpdater updater = DfcContentFactory.createContentUpdater(s_properties, CiTestRepository.DOCBASE);
        // Each updater must later get deInitialize, as annotate does in its finally block.
        updater.initialize();
        return updater;
    }

    public static IDfSysObject newDocument(IDfSession session, String name) throws DfException
    {
        IDfSysObject document = (IDfSysObject) session.newObject("dm_document");
        document.setObjectName(name);
        // The document is linked into /Categories, one of the folders that CiTestRepository passes
        // to enableDocbase.
        document.link("/Categories");
        document.save();
        return document;
    }

    /**
     * Gives the document the entities (type, path joined by '/') through the annotation consumer
     * of the server, as a docset run does; the confidence of each is 50 + its index.
     */
    public static void annotate(IDfSession session, IDfSysObject document, String... typesAndValues)
        throws Exception
    {
        List<Annotation> annotations = new ArrayList<Annotation>();
        // The loop steps by two over type and value pairs; an odd count makes typesAndValues[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < typesAndValues.length; i += 2)
        {
            String type = typesAndValues[i];
            // The confidence is 50 + i / 2, so the third pair (i = 4) gets 52. The entity type
            // repeats the annotation type, and 'Europe/France/Paris' becomes three path parts.
            annotations.add(new Annotation(type, new EntityImpl(new EntityType(type),
                Arrays.asList(typesAndValues[i + 1].split("/")), 50 + i / 2, Collections.emptyList())));
        }
        DocHandle docHandle = s_util.createDocHandle(document.getObjectId());
        // The handle is refreshed through a content session built from the caller's session before
        // the consumer receives it.
        docHandle.refresh(s_util.createContentSession(session), null);
        // Each call gets a new updater, which is de-initialized in finally, so none outlives the
        // call.
        ContentUpdater updater = newContentUpdater();
        try
        {
            updater.getAnnotationConsumer().consumeAnnotations(docHandle, annotations, null);
        }
        finally
        {
            updater.deInitialize();
        }
    }

    /**
     * Records the document as processed by the docset in production mode (1) at the given time, as
     * the server's status keeper writes it.
     */
    public static void setProcessed(IDfSession session, String documentId, String docsetId, long date)
        throws DfException
    {
        // The time is formatted with the client's date format in UTC, and DATE('... utc') reads it
        // back as UTC, so the stored value matches the given milliseconds whatever the local time
        // zone is.
        SimpleDateFormat format = new SimpleDateFormat(DfPreferences.getInstance().getDateFormat());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(date));
        // st_mode is fixed at 1, and st_last_modified and st_date both receive the same time.
        new DfQuery(String.format("INSERT INTO dm_dbo.dm_docstatus (st_object_id,st_docset_id,st_mode,"
            + "st_last_modified,st_date) VALUES ('%s','%s',1,DATE('%s utc'),DATE('%s utc'))", documentId, docsetId,
            time, time)).execute(session, IDfQuery.DF_EXEC_QUERY).close();
    }

    public static int countRows(IDfSession session, String table, String column, String value) throws DfException
    {
        // The value is quote-escaped with DfUtil, while table and column go in as given and must
        // be plain names.
        IDfCollection collection = new DfQuery(String.format("SELECT COUNT(*) AS n FROM dm_dbo.%s WHERE %s='%s'",
            table, column, DfUtil.escapeQuotedString(value))).execute(session, IDfQuery.DF_READ_QUERY);
        try
        {
            // COUNT(*) yields one row, so the result of next is not checked.
            collection.next();
            return collection.getInt("n");
        }
        finally
        {
            collection.close();
        }
    }

    private static String newFolder(File parent, String name)
    {
        File folder = new File(parent, name);
        // The result of mkdirs is ignored; a folder that already exists works the same.
        folder.mkdirs();
        return folder.getPath();
    }
}
