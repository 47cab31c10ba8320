package com.seldevia.ci.tools;

import com.seldevia.ci.util.CmdLineList;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * A command-line script on a repository. Every script takes the login parameters -Docbase,
 * -UserName and -Password, and its own parameters, each as "-Name:value" (names in any case).
 * execute checks them, logs in and runs the script's own part.
 */
public abstract class CisScript
{
    private static final Param[] LOGIN_PARAMS = {
        new Param("-Docbase:name", true, "Repository name"),
        new Param("-UserName:name", true, "Repository user"),
        new Param("-Password:pass", true, "The user's password")
    };

    /**
     * @param strName the script's name
     * @param strHelp what the script does
     * @param oParams the script's own parameters
     */
    protected CisScript(String strName, String strHelp, Param[] oParams)
    {
        mstrName = strName;
        mstrHelp = strHelp;
        mParams = oParams;
    }

    /**
     * Runs the script on the command-line arguments. A missing required parameter shows the usage
     * and runs nothing.
     */
    public void execute(String[] args) throws Exception
    {
        CmdLineList oArgs = new CmdLineList(args);
        for (Param[] oParams : new Param[][] { LOGIN_PARAMS, mParams })
        {
            for (Param oParam : oParams)
            {
                if (oParam.isRequired() && oArgs.get(oParam.getName()) == null)
                {
                    showUsageError("Missing parameter " + oParam.getName() + ".");
                    return;
                }
            }
        }
        String strDocbase = oArgs.get(LOGIN_PARAMS[0].getName());
        IDfLoginInfo oLoginInfo = new DfLoginInfo();
        oLoginInfo.setUser(oArgs.get(LOGIN_PARAMS[1].getName()));
        oLoginInfo.setPassword(oArgs.get(LOGIN_PARAMS[2].getName()));
        IDfClient oClient = DfClient.getLocalClient();
        IDfSessionManager oSessionMgr = oClient.newSessionManager();
        oSessionMgr.setIdentity(strDocbase, oLoginInfo);
        execute(oArgs, strDocbase, oSessionMgr);
    }

    /**
     * The script's own part.
     * @param args the command-line arguments
     * @param strDocbase the repository
     * @param oSessionMgr a session manager logged in to the repository
     */
    protected abstract void execute(CmdLineList args, String strDocbase, IDfSessionManager oSessionMgr)
        throws Exception;

    /**
     * Shows the error and the usage on the standard error stream.
     */
    protected void showUsageError(String strError)
    {
        StringBuilder oUsage = new StringBuilder();
        oUsage.append("Error: ").append(strError).append("\n\n");
        oUsage.append(mstrName).append(": ").append(mstrHelp).append("\n\n");
        oUsage.append("Usage: ").append(getClass().getName()).append(" [parameters]\n\n");
        oUsage.append("Required parameters:\n");
        appendUsage(oUsage, LOGIN_PARAMS, true);
        appendUsage(oUsage, mParams, true);
        for (Param oParam : mParams)
        {
            if (!oParam.isRequired())
            {
                oUsage.append("Optional parameters:\n");
                appendUsage(oUsage, mParams, false);
                break;
            }
        }
        System.err.println(oUsage);
    }

    private static void appendUsage(StringBuilder oUsage, Param[] oParams, boolean fRequired)
    {
        for (Param oParam : oParams)
        {
            if (oParam.isRequired() == fRequired)
            {
                oUsage.append(oParam.getUsage()).append('\n');
            }
        }
    }

    private final String mstrName;
    private final String mstrHelp;
    private final Param[] mParams;
}
