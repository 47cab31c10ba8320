/*
 * Runs the TEF action file named by -TefActionFile against a repository. main requires all four
 * options and logs in through a session manager, with which it creates an ICiManager module. It
 * hands the file name to the taxonomy manager's processTefAction and releases the module in a
 * finally block. Any failure is printed to standard error with its stack trace and logged as
 * fatal, and it is not rethrown.
 */
package com.seldevia.ci.tools;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.util.CmdLineList;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

public class TefUtil {

    private static final String DOCBASE_PARAM      = "-DOCBASE";
    private static final String USER_PARAM         = "-USERNAME";
    private static final String PASSWORD_PARAM     = "-PASSWORD";
    private static final String TEF_ACTION_FILE    = "-TEFACTIONFILE";

    /**
     * Matches the fully qualified name of this class, and is passed to LogUtil.fatal as a string.
     */
    private final static String UTIL_CLASS_NAME = "com.seldevia.ci.tools.TefUtil";
    
    public static void main(String args[]) {
        try {
            CmdLineList    cmdLineList             = new CmdLineList(args);
            String         docbaseName             = cmdLineList.get(DOCBASE_PARAM);
            String         user                    = cmdLineList.get(USER_PARAM);
            String         password                = cmdLineList.get(PASSWORD_PARAM);
            String         tefActionFile           = cmdLineList.get(TEF_ACTION_FILE);

            // The options are checked one at a time. The first missing one prints usage and
            // returns before any connection is made.
            if (docbaseName == null) {
                showUsage();
                return;
            }
            if (user == null) {
                showUsage();
                return;
            }
            if (password == null) {
                showUsage();
                return;
            }
            if (tefActionFile == null) {
                showUsage();
                return;
            }
            
            IDfLoginInfo   loginInfo    = new DfLoginInfo();
            loginInfo.setUser(user);
            loginInfo.setPassword(password);
            IDfClient      dfClient     = DfClient.getLocalClient();
            IDfSessionManager sessionMgr   = dfClient.newSessionManager();
            sessionMgr.setIdentity(docbaseName, loginInfo);
            // The module is created only after the identity for docbaseName has been set on
            // sessionMgr.
            ICiManager ciManager  = (ICiManager) dfClient.newModule(docbaseName, ICiManager.class.getName(), sessionMgr);

            try {
                ITaxonomyMgr taxonomyMgr = ciManager.getTaxonomyMgr();
                // The file name is passed exactly as it was given, and all processing of the file
                // happens inside processTefAction.
                taxonomyMgr.processTefAction(tefActionFile);
            } finally {
                ciManager.release();
            }
        } catch (Throwable e) {
            // The message is printed only when it is non-null, followed by a blank line. The stack
            // trace and the fatal log entry, keyed by a message id, follow in every case.
            if (e.getMessage() != null) {
                System.err.println(e.getMessage());
                System.err.println();
            }
            e.printStackTrace();
            LogUtil.fatal(UTIL_CLASS_NAME, "CI.TefUtil.ExceptionDuringProcessing", null, e);
        }
    }

    /**
     * Prints only the required options; this tool has no optional ones.
     */
    private static void showUsage() {
        System.out.println("\nUsage: " + TefUtil.class.getName() +
                           " [parameters]\n\n" +
                           "Required parameters:\n\n" +
                           "-Docbase"         + ":name          DocBase Name\n" +
                           "-UserName"        + ":name         DocBase User\n" +
                           "-Password"        + ":pass         DocBase User's Password\n" +
                           "-TefActionFile"   + ":name    Name of Tef Action File\n\n");
    }
}
