/*
 * Stand-in for the repository administration console's CI page: enables a docbase for the
 * repository-side CI module (com.seldevia.ci), which the TEF tools need.
 */
package com.seldevia.fc.tools;

import com.seldevia.ci.ICiManager;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Usage: EnableCi -Docbase:name -UserName:superuser -Password:pass [-CategoryPath:/Categories]
 * [-AdminPath:/System/Applications/CI] [-ProdHost:host[:port]] [-DevHost:host[:port]]
 * [-SystemUser:name -SystemPassword:pass].
 * Loads the CI module of the docbase and calls its enableDocbase; the paths default to the module's
 * defaults, the hosts to localhost. It can be run again on an enabled docbase. With a system user,
 * it then sets the CIS servers' repository user (the module's updateSystemUserInfo, which sends it
 * to both servers). As the module's installation does, it puts the default docset configuration
 * (classpath docset/default.xml) into the DocsetConfiguration folder when that has none.
 */
public final class EnableCi
{
    private EnableCi()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : args)
        {
            int colon = arg.indexOf(':');
            if (colon > 0)
            {
                params.put(arg.substring(0, colon).toUpperCase(Locale.ROOT), arg.substring(colon + 1));
            }
        }
        String docbase = params.get("-DOCBASE");
        if (docbase == null || params.get("-USERNAME") == null || params.get("-PASSWORD") == null)
        {
            System.err.println("Usage: " + EnableCi.class.getName() + " -Docbase:name -UserName:name -Password:pass"
                + " [-CategoryPath:path] [-AdminPath:path] [-ProdHost:host[:port]] [-DevHost:host[:port]]"
                + " [-SystemUser:name -SystemPassword:pass]");
            System.exit(2);
        }
        IDfClient client = DfClient.getLocalClient();
        IDfSessionManager sessionManager = client.newSessionManager();
        sessionManager.setIdentity(docbase, new DfLoginInfo(params.get("-USERNAME"), params.get("-PASSWORD")));
        ICiManager ciManager = (ICiManager) client.newModule(docbase, ICiManager.class.getName(), sessionManager);
        try
        {
            ciManager.enableDocbase(param(params, "-CATEGORYPATH", "/Categories"),
                param(params, "-ADMINPATH", "/System/Applications/CI"), param(params, "-PRODHOST", "localhost"),
                param(params, "-DEVHOST", "localhost"));
            System.out.println("Docbase " + docbase + " is enabled for CI: " + ciManager.isCiEnabled());
            installDefaultDocsetConfiguration(sessionManager, docbase, param(params, "-ADMINPATH", "/System/Applications/CI"));
            if (params.get("-SYSTEMUSER") != null)
            {
                ciManager.updateSystemUserInfo(param(params, "-ADMINPATH", "/System/Applications/CI"),
                    params.get("-SYSTEMUSER"), params.get("-SYSTEMPASSWORD"));
                System.out.println("System user " + params.get("-SYSTEMUSER") + " sent to the CIS servers");
            }
        }
        finally
        {
            ciManager.release();
        }
    }

    private static void installDefaultDocsetConfiguration(IDfSessionManager sessionManager, String docbase,
        String adminPath) throws DfException, IOException
    {
        String folder = adminPath + "/DocsetConfiguration";
        IDfSession session = sessionManager.getSession(docbase);
        try (InputStream in = EnableCi.class.getClassLoader().getResourceAsStream("docset/default.xml"))
        {
            if (session.getObjectByPath(folder + "/default.xml") != null)
            {
                return;
            }
            IDfSysObject config = (IDfSysObject) session.newObject("dm_document");
            config.setObjectName("default.xml");
            config.setContentType("xml");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            in.transferTo(content);
            config.setContent(content);
            config.link(folder);
            config.save();
            System.out.println("Default docset configuration installed in " + folder);
        }
        finally
        {
            sessionManager.release(session);
        }
    }

    private static String param(Map<String, String> params, String name, String defaultValue)
    {
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }
}
