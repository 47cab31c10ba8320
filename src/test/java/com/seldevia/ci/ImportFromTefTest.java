/*
 * Runs ImportFromTef through its command-line entry, against one fresh CI-enabled repository
 * shared by three tests. The tests cover a valid import of geo.tef.xml, a broken file that must
 * leave nothing behind, and a login with a wrong password. Results are read through a new session
 * from CiTestRepository, by path or by DQL qualification. JUnit does not guarantee the order of
 * test methods, so each test only checks objects that the other tests do not create.
 */
package com.seldevia.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.ci.tools.ImportFromTef;
import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImportFromTef imports a TEF file into a CI-enabled repository.
 */
public class ImportFromTefTest
{
    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        CiTestRepository.useFreshRepository(true);
    }

    @Test
    public void importsClassTaxonomyAndCategoriesWithKeywords() throws Exception
    {
        ImportFromTef.main(CiTestRepository.args("-TefFile:" + CiTestRepository.resource("geo.tef.xml")));

        IDfSessionManager oSessionMgr = CiTestRepository.newSessionManager();
        IDfSession oSession = oSessionMgr.getSession(CiTestRepository.DOCBASE);
        try
        {
            assertNotNull(oSession.getObjectByPath("/System/Applications/CI/Classes/Topics"));
            ITaxonomy oTaxonomy = (ITaxonomy) oSession.getObjectByPath("/Categories/Geography");
            assertEquals("1.0", oTaxonomy.getTaxonomyVersion());
            ICategory oEurope = (ICategory) oSession.getObjectByPath("/Categories/Geography/Europe");
            ICategory oAsia = (ICategory) oSession.getObjectByPath("/Categories/Geography/Asia");
            // CiTestRepository.keywords walks the evidence sets in order, so these lists also
            // check that the keyword order from the file is kept.
            assertEquals(Arrays.asList("France", "Germany"), CiTestRepository.keywords(oEurope));
            assertEquals(Arrays.asList("Japan", "China"), CiTestRepository.keywords(oAsia));
            // the categoryLink of Asia links Europe under Asia too
            assertEquals(2, oEurope.getFolderIdCount());
            assertEquals(20, oAsia.getDefinition().getCandidateThreshold());
            assertEquals(30, oEurope.getDefinition().getCandidateThreshold());
        }
        finally
        {
            oSessionMgr.release(oSession);
        }
    }

    @Test
    public void linkToUnknownCategoryAbortsTheWholeImport() throws Exception
    {
        try
        {
            ImportFromTef.main(CiTestRepository.args("-TefFile:" + CiTestRepository.resource("broken.tef.xml")));
            fail("an aborted import was reported as a success");
        }
        catch (Exception e)
        {
            // Any exception type is accepted; only the message identifies the failed taxonomy
            // import.
            assertEquals("Tef.Error.Issue.During.Taxonomy.import", e.getMessage());
        }

        IDfSessionManager oSessionMgr = CiTestRepository.newSessionManager();
        IDfSession oSession = oSessionMgr.getSession(CiTestRepository.DOCBASE);
        try
        {
            // The class, a category and the taxonomy folder of broken.tef.xml are each looked up,
            // and none of them may remain in the repository.
            assertNull(oSession.getObjectByQualification("dm_category_class where object_name = 'Regions'"));
            assertNull(oSession.getObjectByQualification("dm_category where object_name = 'North'"));
            assertNull(oSession.getObjectByPath("/Categories/Broken"));
        }
        finally
        {
            oSessionMgr.release(oSession);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        try
        {
            // The arguments are built by hand instead of through args, so that the password can
            // differ from the valid one.
            ImportFromTef.main(new String[] { "-Docbase:" + CiTestRepository.DOCBASE, "-UserName:dmadmin",
                "-Password:wrong", "-TefFile:" + CiTestRepository.resource("geo.tef.xml") });
            fail("imported with a wrong password");
        }
        catch (CiException e)
        {
            // The cause shows that the CiException comes from the login being refused, not from
            // the TEF file.
            assertTrue(e.getCause() instanceof DfAuthenticationException);
        }
    }
}
