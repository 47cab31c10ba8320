package com.seldevia.ci;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: points the stand-in repository "cisrepo" at a new folder (a fresh repository for
 * each test class) and gives logins, the CI module and the test files.
 */
public final class CiTestRepository
{
    public static final String DOCBASE = "cisrepo";
    public static final String USER = "dmadmin";
    public static final String PASSWORD = "dmadmin";

    private CiTestRepository()
    {
    }

    /**
     * The next sessions open a new, empty repository; with fEnable it is enabled for CI.
     * @return the folder of the repository
     */
    public static File useFreshRepository(boolean fEnable) throws IOException, DfException
    {
        final File oDir = Files.createTempDirectory("ci-test-repo").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(oDir)));
        System.setProperty("dfc.docbase." + DOCBASE + ".path", new File(oDir, DOCBASE).getPath());
        if (fEnable)
        {
            ICiManager oCiManager = newCiManager(newSessionManager());
            try
            {
                oCiManager.enableDocbase("/Categories", "/System/Applications/CI", "localhost", "localhost");
            }
            finally
            {
                oCiManager.release();
            }
        }
        return oDir;
    }

    private static void deleteTree(File oFile)
    {
        File[] oChildren = oFile.listFiles();
        if (oChildren != null)
        {
            for (File oChild : oChildren)
            {
                deleteTree(oChild);
            }
        }
        oFile.delete();
    }

    public static IDfSessionManager newSessionManager() throws DfException
    {
        IDfSessionManager oSessionMgr = DfClient.getLocalClient().newSessionManager();
        oSessionMgr.setIdentity(DOCBASE, new DfLoginInfo(USER, PASSWORD));
        return oSessionMgr;
    }

    public static ICiManager newCiManager(IDfSessionManager oSessionMgr) throws DfException
    {
        IDfClient oClient = DfClient.getLocalClient();
        return (ICiManager) oClient.newModule(DOCBASE, ICiManager.class.getName(), oSessionMgr);
    }

    /**
     * @return the login arguments of the tools followed by the given ones
     */
    public static String[] args(String... oArgs)
    {
        List<String> oAll = new ArrayList<String>(Arrays.asList("-Docbase:" + DOCBASE, "-UserName:" + USER,
                "-Password:" + PASSWORD));
        oAll.addAll(Arrays.asList(oArgs));
        return oAll.toArray(new String[oAll.size()]);
    }

    /**
     * @return a file of src/test/resources/ci
     */
    public static File resource(String strName) throws URISyntaxException
    {
        return new File(CiTestRepository.class.getResource("/ci/" + strName).toURI());
    }

    /**
     * @return the keywords of the category's evidence, in order
     */
    public static List<String> keywords(ICategory oCategory) throws DfException
    {
        List<String> oKeywords = new ArrayList<String>();
        for (Object oSet : oCategory.getDefinition().getEvidenceSets())
        {
            for (Object oElement : ((IEvidenceSet) oSet).getEvidence())
            {
                IEvidenceElement oEvidence = (IEvidenceElement) oElement;
                if (oEvidence.getType().equals("keyword"))
                {
                    oKeywords.add(oEvidence.getValue());
                }
            }
        }
        return oKeywords;
    }
}
