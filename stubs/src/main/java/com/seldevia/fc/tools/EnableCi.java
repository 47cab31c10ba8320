/*
 * Stand-in for the repository administration console's CI page: enables a docbase for the
 * repository-side CI module (com.seldevia.ci), which the TEF tools need.
 */
package com.seldevia.fc.tools;

import com.seldevia.ci.ICiManager;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Usage: EnableCi -Docbase:name -UserName:superuser -Password:pass [-CategoryPath:/Categories]
 * [-AdminPath:/System/Applications/CI] [-ProdHost:host[:port]] [-DevHost:host[:port]].
 * Loads the CI module of the docbase and calls its enableDocbase; the paths default to the module's
 * defaults, the hosts to localhost. It can be run again on an enabled docbase.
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
                + " [-CategoryPath:path] [-AdminPath:path] [-ProdHost:host[:port]] [-DevHost:host[:port]]");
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
        }
        finally
        {
            ciManager.release();
        }
    }

    private static String param(Map<String, String> params, String name, String defaultValue)
    {
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }
}
