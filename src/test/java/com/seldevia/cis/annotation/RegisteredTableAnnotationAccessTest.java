/*
 * Checks that RepositoryAnnotationAccess, created as a module through the local client, reads back
 * the annotations written to two documents. setUpRepository gives the class a fresh repository
 * once, before any test. The test writes and annotates both documents in a session that it
 * releases before the module is created. It then queries by document, by type and by value. Both
 * names helpers turn their input into sorted sets of strings, so the comparisons ignore the order
 * in which annotations, values and ids come back.
 */
package com.seldevia.cis.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module RepositoryAnnotationAccess, loaded as the server loads it, reads the annotations of
 * documents from the registered tables.
 */
public class RegisteredTableAnnotationAccessTest
{
    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        AnnotationTestRepository.useFreshRepository();
    }

    @Test
    public void readsAnnotationsValuesAndDocuments() throws Exception
    {
        IDfSessionManager sessionManager = CiTestRepository.newSessionManager();
        IDfSession session = sessionManager.getSession(CiTestRepository.DOCBASE);
        IDfId reportId;
        IDfId otherId;
        try
        {
            IDfSysObject report = AnnotationTestRepository.newDocument(session, "report");
            AnnotationTestRepository.annotate(session, report, "person", "John Smith", "company", "Acme",
                "location", "Europe/France/Paris");
            IDfSysObject other = AnnotationTestRepository.newDocument(session, "other");
            AnnotationTestRepository.annotate(session, other, "person", "John Smith", "person", "Jane Doe");
            reportId = report.getObjectId();
            otherId = other.getObjectId();
        }
        finally
        {
            // The session goes back to the manager even when creating or annotating fails; the
            // same manager is then handed to the module.
            sessionManager.release(session);
        }

        // The module is created by its class name on the same session manager, so it reads the
        // repository the documents were just written to.
        RepositoryAnnotationAccess access = (RepositoryAnnotationAccess) DfClient.getLocalClient().newModule(
            CiTestRepository.DOCBASE, RepositoryAnnotationAccess.class.getName(), sessionManager);
        // The extended interface is needed for the value and document lookups below, so the test
        // first asserts that the module returned implements it.
        assertTrue(access instanceof RepositoryAnnotationAccessExtended);
        RepositoryAnnotationAccessExtended extended = (RepositoryAnnotationAccessExtended) access;

        assertEquals(names("person:John Smith", "company:Acme", "location:Europe/France/Paris"),
            names(access.getAnnotations(reportId)));
        // "Person" is written with a capital letter while the stored type is "person": the test
        // expects the type filter to ignore case.
        assertEquals(names("person:John Smith"), names(access.getAnnotations(reportId, "Person")));
        Set<String> types = new HashSet<String>(Arrays.asList("person", "company"));
        assertEquals(names("person:John Smith", "company:Acme"), names(access.getAnnotations(reportId, types)));

        // "John Smith" is a person on both documents but must appear once; the TreeSet collapses
        // any duplicates the collection returns.
        assertEquals(names("Jane Doe", "John Smith"), new TreeSet<String>(extended.getAnnotationValues("person")));
        Set<String> documents = new TreeSet<String>();
        for (IDfId id : extended.getDocumentsWithAnnotation("person", "John Smith"))
        {
            // Ids are compared through their string form, the same form used for the expected set
            // below.
            documents.add(id.getId());
        }
        assertEquals(names(reportId.getId(), otherId.getId()), documents);
    }

    private static Set<String> names(String... names)
    {
        return new TreeSet<String>(Arrays.asList(names));
    }

    /**
     * Each annotation becomes "type:value", for example "company:Acme"; an annotation repeated in
     * the collection counts once in the set.
     */
    private static Set<String> names(Collection<Annotation> annotations)
    {
        Set<String> names = new TreeSet<String>();
        for (Annotation annotation : annotations)
        {
            names.add(annotation.getType() + ":" + annotation.getValue());
        }
        return names;
    }
}
