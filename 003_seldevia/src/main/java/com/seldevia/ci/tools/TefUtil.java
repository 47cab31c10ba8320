/*
 * Runs one TEF action file against a repository from the command line. main reads four key:value
 * arguments through CmdLineList; if any is missing it prints the usage text and returns. Otherwise
 * it builds login info and a session manager for the docbase, creates and initializes the CI
 * service, and hands the file name to the taxonomy manager's processTefAction. Failures are logged
 * as fatal under the key CI.TefUtil.ExceptionDuringProcessing instead of escaping main.
 */
package com.seldevia.ci.tools;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.util.CmdLineList;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * 
 * Command-line utility to process a TEF action file against a repository.
 * 
 */

public class TefUtil
{

	private static final String kstrDocbaseNameParam = "-DOCBASE";
	private static final String kstrDocbaseUserParam = "-USERNAME";
	private static final String kstrDocbasePassParam = "-PASSWORD";
	private static final String kstrTefActionFile = "-TEFACTIONFILE";
	private static final String kstrSyncUtil = "com.seldevia.ci.tools.TefUtil";
	


	/*****************************************************************
	 * 
	 * Program entry point.
	 * 
	 * @param strArgs[]
	 *            The command line parameters supplied by the user.
	 *  
	 ******************************************************************/
	public static void main(String strArgs[])
	{
		try
		{
			CmdLineList oCmdLineList = new CmdLineList(strArgs);
	
			// CmdLineList upper-cases keys on both sides, so -Docbase:repo1 and -DOCBASE:repo1
			// both match. The value is everything after the first colon, and a repeated key keeps
			// its first value.
			String strDocbaseName = oCmdLineList.get(kstrDocbaseNameParam);
			String strDocbaseUser = oCmdLineList.get(kstrDocbaseUserParam);
			String strPassword = oCmdLineList.get(kstrDocbasePassParam);
			String strTefActionFile = oCmdLineList.get(kstrTefActionFile);
	
			// An argument with an empty value, such as -Password:, is not null and passes these
			// checks.
			if (strDocbaseName == null)
			{
				showUsage();
				return;
			}
			
			if (strDocbaseUser == null)
			{
				showUsage();
				return;
			}
	
			if (strPassword == null)
			{
				showUsage();
				return;
			}
			
			if (strTefActionFile == null)
			{
				showUsage();
				return;
			}
			
	        IDfLoginInfo oLoginInfo = new DfLoginInfo();
	        oLoginInfo.setUser( strDocbaseUser );
	        oLoginInfo.setPassword( strPassword );
	        IDfClient oDfClient = DfClient.getLocalClient();
			IDfSessionManager oSessionMgr = oDfClient.newSessionManager();
	        // The identity is attached to the session manager before the service is created from
	        // it, and initialize gets the same docbase name.
	        oSessionMgr.setIdentity( strDocbaseName, oLoginInfo ) ;
	        ICiService oCiService = (ICiService)oDfClient.newService( ICiService.class.getName(), oSessionMgr);
	        oCiService.initialize ( strDocbaseName );
			ITaxonomyMgr oTaxonomyMgr = oCiService.getTaxonomyMgr();

            try
            {
                oTaxonomyMgr.processTefAction( strTefActionFile );
            }
            catch (CiException oComEx)
            {
                LogUtil.fatal(kstrSyncUtil, "CI.TefUtil.ExceptionDuringProcessing", null, oComEx);
            }
		}
		
		catch (Throwable oEx)
		{
			LogUtil.fatal(kstrSyncUtil, "CI.TefUtil.ExceptionDuringProcessing", null, oEx);
		}

		return;
	}

	private static void showUsage()
	{
		String strUsage = "\nUsage: com.seldevia.ci.tools.TefUtil [parameters]\n\nRequired parameters:\n\n-Docbase:name          DocBase Name\n-UserName:name         DocBase User\n-Password:pass         DocBase User's Password\n-TefActionFile:name    Name of Tef Action File\n\n"; 
			
		System.out.println(strUsage);
	}

}
