/*
 * Static helpers for tests that work with a docbase through DFC. They build a session manager from
 * CIS properties, find or create folders, docsets and docset runs, look up objects by DQL
 * qualification, and drive a CI manager through taxonomy sync, assignment clearing, config
 * changes, processing and completion polling. Each helper that receives a docbase name together
 * with a session manager borrows a session and releases it in a finally block, so callers never
 * hold one. Docset-run names for creation and for status polling come from the same suffix rule,
 * so both find the same object.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.imp.CiManager;
import com.seldevia.ci.imp.CiManagerTestFacade;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.IOException;

/**
 * Utility methods for common DFC tasks.
 */

public class UtilDfc
{

   public static final String CABINET_NAME = "CIS_unittests";
   /**
    * Loopback address that createCiManager forces as the CI server host.
    */
   public static final String SERVER_HOST = "127.0.0.1";

   /**
    * Validates the server properties first, then reads the docbase name and resolves login and
    * password through DfcUserCredentials. The identity is registered only for that docbase name,
    * and no session is opened here; the returned manager opens sessions when asked.
    */
   public static IDfSessionManager createSessionManager(CISProperties config) throws DfException,
         ConfigurationException, IOException
   {
      IDfClient client = new DfClientX().getLocalClient();
      IDfSessionManager smgr = client.newSessionManager();

      // Connect the session manager to the docbase.
      ServerProperty.validate(config);
      String docbaseName = ServerProperty.DOCBASE.getValue(config);
      DfcUserCredentials credentials = new DfcUserCredentials(docbaseName, config);

      IDfLoginInfo loginInfo = new DfLoginInfo();
      loginInfo.setUser(credentials.getLogin());
      loginInfo.setPassword(credentials.getPassword());
      smgr.setIdentity(docbaseName, loginInfo);

      return smgr;
   }

   /**
    * Retrieves folder object from a path.  Creates intermediate folders if
    * required.
    */
   public static IDfFolder getOrCreateFolder(String folderPath, IDfSession session) throws DfException
   {
      final char FOLDER_SEPARATOR = '/';
      // Requires an absolute path of at least two characters, such as "/CIS_unittests"; this check
      // runs only when assertions are enabled.
      assert (folderPath.length() >= 2 && folderPath.charAt(0) == FOLDER_SEPARATOR) : "Invalid folder path=["
            + folderPath + "]";

      // An existing folder is returned unchanged, so only missing levels are created.
      IDfFolder folder = session.getFolderByPath(folderPath);
      if (folder != null) {
         return folder;
      }
      else {
         // Folder not present.
         // Try to create the folder.
         // Get folder and parent folder names, and remove "/".
         String folderName;
         int slashIndex = folderPath.lastIndexOf(FOLDER_SEPARATOR);

         // A slash only at index 0, as in "/CIS_unittests", means a top-level path, so a cabinet
         // named "CIS_unittests" is created. For "/CIS_unittests/a/b" the last slash is at index
         // 16, giving the name "b" and the parent "/CIS_unittests/a".
         if (slashIndex < 1) {
            // Folder is cabinet. Do not create ancestor.
            folderName = folderPath.substring(1);
            folder = (IDfFolder) session.newObject("dm_cabinet");
         }
         else {
            // Folder is not cabinet.
            folderName = folderPath.substring(slashIndex + 1);
            String parentFolderPath = folderPath.substring(0, slashIndex);
            // Create ancestor if required.
            getOrCreateFolder(parentFolderPath, session);
            folder = (IDfFolder) session.newObject("dm_folder");
            folder.link(parentFolderPath);
         }
         // Both branches fall through to here, where the name is set and the new object is saved.
         folder.setObjectName(folderName);
         folder.save();
         return folder;
      }
   }

   /**
    * Get or create docset named docSetName, and do the same for
    * its docset run.
    */
   public static IDocsetRun getOrCreateDocsetAndDocsetRun(String docSetName, String docSetOwner,
         String docFolderPath, String taxonomyName, String docbaseName, String runType,
         IDfSessionManager sessionManager) throws DfException
   {
      // Only "production" or "test" pass this check, which runs only with assertions enabled; the
      // value is later stored as the run type.
      assert ("production".equals(runType) || "test".equals(runType)) : "Bad runType=" + runType;

      IDfSession session = sessionManager.getSession(docbaseName);
      try {
         // Stays null when no taxonomy name is given, and then the run gets no first taxonomy.
         IDfId taxonomyId = null;
         if (taxonomyName != null) {
            // Get taxonomy id
            taxonomyId = getObjectId("dm_taxonomy where object_name = '" + taxonomyName + "'", session);
            if (taxonomyId == null)
               throw new IllegalStateException("Cannot find taxonomy '" + taxonomyName + "'");
         }

         IDocset docset = null;
         // Repeats until no docset with this name remains. Each pass destroys all versions of one
         // match and queries again, so duplicates are removed one at a time, and then a fresh
         // dm_docset object is created.
         while (true) {
            // Check if docset exist, if true, destroy the content
            docset =
                  (IDocset) getObject("dm_docset where object_name ='" + docSetName + "'", session);
            if (docset != null) {
               // Destroy the content of the docset
               docset.destroyAllVersions();
            }
            else {
               docset = (IDocset) session.newObject("dm_docset");
               break;
            }
         }

         // Set docset attributes
         docset.setFullText(false);
         docset.setObjectName(docSetName);
         docset.setOwnerName(docSetOwner);
         docset.setOwnerPermit(7);
         docset.setGroupName("docu");
         docset.setGroupPermit(5);
         docset.setWorldPermit(3);
         docset.setACLDomain(docSetOwner);
         docset.setQueueBound(false);

         // Selects every dm_document under docFolderPath, including subfolders, through the
         // Descend option of folder().
         String strQuery = "select * from dm_document where folder('" + docFolderPath + "', Descend)";
         docset.setQuery(strQuery, "dql");
         docset.setContentType("crtext");

         // The same purge loop for the run, whose name is docSetName plus "_DocsetRun". It ends
         // only through the return in the else branch or through an exception.
         while (true) {
            // Check if docset run exists
            IDocsetRun docsetRun =
                  (IDocsetRun) getObject("dm_docset_run where object_name = '"
                        + getDocsetRunName(docSetName) + "'", session);
            if (docsetRun != null) {
               // Destroy the content of the docSetRun
               docsetRun.destroyAllVersions();

            }
            else {
               docsetRun = (IDocsetRun) session.newObject("dm_docset_run");

               // Set docset_run attributes
               docsetRun.setFullText(false);
               docsetRun.setObjectName(getDocsetRunName(docSetName));
               docsetRun.setOwnerName(docSetOwner);
               docsetRun.setOwnerPermit(7);
               docsetRun.setGroupName("docu");
               docsetRun.setGroupPermit(5);
               docsetRun.setWorldPermit(3);
               docsetRun.setACLDomain(docSetOwner);
               docsetRun.setEstimatedCount(2);
               docsetRun.setRunOwner(docSetOwner);
               docsetRun.setRunType(runType);
               docsetRun.setRunInterval(0);
               docsetRun.setRunMode(0);
               if (taxonomyId != null)
                  docsetRun.setFirstTaxonomyId(taxonomyId);
               docsetRun.setRunNow(true);
               docsetRun.setRunStatus("not_scheduled");

               // The run's object id is read before either object is saved. The docset is saved
               // with last_run_id, then the run receives the docset's id and is saved last, so
               // each object refers to the other.
               docset.setString("last_run_id", docsetRun.getObjectId().toString());

               // Save docset & docset run
               docset.save();

               docsetRun.setDocsetId(docset.getObjectId());

               docsetRun.save();

               return docsetRun;

            }

         }
      }

      finally {
         // Released on both the return path and the exception path, including the
         // IllegalStateException for an unknown taxonomy.
         sessionManager.release(session);
      }
   }

   private static String getDocsetRunName(String docSetName)
   {
      // For example, docset "Docs" gives the run name "Docs_DocsetRun".
      return docSetName + "_DocsetRun";
   }

   public static IDfPersistentObject getObject(String query, String docbaseName,
         IDfSessionManager sessionManager) throws DfException
   {
      IDfSession session = sessionManager.getSession(docbaseName);

      try {
         return UtilDfc.getObject(query, session);
      }
      finally {
         sessionManager.release(session);
      }
   }

   /**
    * Returns whatever getObjectByQualification yields for a qualification such as "dm_docset where
    * object_name ='X'"; the docset and run loops above treat null as no match.
    */
   public static IDfPersistentObject getObject(String query, IDfSession session) throws DfException
   {

      IDfPersistentObject object;
      object = session.getObjectByQualification(query);
      return object;
   }

   public static IDfPersistentObject getObject(IDfId objectId, String docbaseName,
         IDfSessionManager sessionManager) throws DfException
   {
      IDfSession session = sessionManager.getSession(docbaseName);

      IDfPersistentObject newObject;
      try {
         newObject = session.getObject(objectId);
      }
      finally {
         sessionManager.release(session);
      }

      return newObject;
   }

   public static IDfId getObjectId(String query, String docbaseName, IDfSessionManager sessionManager)
         throws DfException
   {

      IDfSession session = sessionManager.getSession(docbaseName);
      try {
         return UtilDfc.getObjectId(query, session);
      }
      finally {
         sessionManager.release(session);
      }

   }

   public static IDfPersistentObject getObjectByPath(String objectPath, String docbaseName,
         IDfSessionManager sessionManager) throws DfException
   {
      IDfSession session = sessionManager.getSession(docbaseName);

      try {
         IDfPersistentObject object = session.getObjectByPath(objectPath);
         return object;
      }
      finally {
         sessionManager.release(session);
      }
   }

   /**
    * Prints each attribute name paired with the value at the same index to standard output. Any
    * exception is printed and ends the listing, so none reaches the caller.
    */
   public static void printAttributes(IDfSysObject object)
   {
      System.out.println("Attributes:");
      try {
         for (int i = 0; i < object.getAttrCount(); i++)
            System.out.println("name=" + object.getAttr(i).getName() + ", value="
                  + object.getValueAt(i).asString());
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Prefixes the qualification with "select r_object_id from", runs it as a read query and takes
    * r_object_id from the first row only, or returns null when there are no rows. The collection
    * is closed even if reading fails.
    */
   private static IDfId getObjectId(String query, IDfSession session) throws DfException
   {
      IDfQuery q = new DfQuery("select r_object_id from " + query);
      IDfCollection r = q.execute(session, IDfQuery.DF_READ_QUERY);

      IDfId objectId = null;
      try {
         if (r.next())
            objectId = r.getId("r_object_id");
      }
      finally {
         r.close();
      }

      return objectId;
   }

   public static ICiManager createCiManager(String docbaseName, IDfSessionManager mgr, int serverPort)
               throws DfException
   {
      CiManager ciManager;

      // Create CI manager.
      ciManager = new CiManager();

      // Init CI manager with session manager.
      ciManager.init(mgr, docbaseName);

      // Initialize configuration
      ciManager.getConfigurationMgr();

      // Override CI server host/port.
      CiManagerTestFacade testFacade = new CiManagerTestFacade(ciManager);
      testFacade.forceServerHost(UtilDfc.SERVER_HOST, serverPort);

      return ciManager;
   }

   public static void synchronizeTaxonomy(ICiManager ciManager, String taxonomyName, String docbaseName,
         IDfSessionManager mgr, String hostType) throws DfException
   {
      // hostType must be "production" or "development", checked only with assertions enabled. The
      // taxonomy id is looked up through a separate borrowed session before processTaxonomy runs.
      assert ("production".equals(hostType) || "development".equals(hostType)) : "Bad hostType=" + hostType;

      IDfId taxoId = getObjectId("dm_taxonomy where object_name ='" + taxonomyName + "'", docbaseName, mgr);
      if (taxoId == null) {
         // An unknown taxonomy name becomes a DfException here, so processTaxonomy never receives
         // a null id.
         throw new DfException("Taxonomy [" + taxonomyName + "] not found in repository " + docbaseName);
      }

      // Synchronize.
      ciManager.getSynchronizer().processTaxonomy(taxoId, hostType);
   }

   public static void clearDocsetAssignments(ICiManager ciManager, String docsetName, String docbaseName,
         IDfSessionManager mgr, boolean prod) throws DfException
   {
      // Same lookup pattern as for taxonomies: a missing docset raises DfException, and prod
      // chooses "active" over "test" for the clear call.
      IDfId docsetId = getObjectId("dm_docset where object_name ='" + docsetName + "'", docbaseName, mgr);
      if (docsetId == null) {
         throw new DfException("Docset [" + docsetName + "] not found in repository " + docbaseName);
      }

      // Clear assignments.
      ciManager.getDocProcessor().clearAssignmentsByDocset(docsetId, "%", prod ? "active" : "test");
   }


   /**
    * Sets both assignment flags and writes the same host as both the dev and prod CI server host,
    * then saves the config. A missing config raises IllegalStateException, and the session is
    * still released.
    */
   public static void setCiConfig(boolean folderLink, boolean attributeAssign, String host, String docbaseName,
         IDfSessionManager mgr) throws DfException
   {
      IDfSession session = mgr.getSession(docbaseName);

      try {
         ICiConfig ciConfig = DocbaseUtil.findConfig(session);
         if (ciConfig == null) {
            throw new IllegalStateException("CiConfig not found");
         }

         ciConfig.setAssignAsLink(folderLink);
         ciConfig.setAssignAsAttribute(attributeAssign);
         ciConfig.setCiServerHostDev(host);
         ciConfig.setCiServerHostProd(host);
         ciConfig.save();
      }
      finally {
         mgr.release(session);
      }
   }

   /**
    * Runs the given docset run through the document processor for userLogin; a CiException goes to
    * the caller.
    */
   public static void processDocset(ICiManager ciManager, IDocsetRun docsetRun, String userLogin)
         throws CiException
   {

      ciManager.getDocProcessor().updateRun(docsetRun, userLogin, true, false, true, false);
   }

   /**
    * Gets the status of the docset processing and checks to see if it is
    * complete, either successfully or otherwise.
    */
   public static boolean isDocsetProcessingComplete(String docSetName, String docbaseName,
         IDfSessionManager sessionManager) throws DfException
   {
      String runStatus = getDocsetProcessingStatus(docSetName, docbaseName, sessionManager);

      // "completed" is matched as a prefix, so any status that begins with it counts, while
      // "failed" must match exactly. Other values, such as the "not_scheduled" set when a run is
      // created, give false.
      return runStatus.startsWith("completed") || runStatus.equals("failed");
   }

   private static String getDocsetProcessingStatus(String docSetName, String docbaseName,
         IDfSessionManager sessionManager) throws DfException
   {
      // Uses the same run-name rule as creation, so it queries the run that
      // getOrCreateDocsetAndDocsetRun made for this docset.
      String qualification =
            "dm_docset_run where object_name='" + getDocsetRunName(docSetName) + "'";
      String runStatus;

      IDfSession session = sessionManager.getSession(docbaseName);
      IDfCollection r = null;
      try {
         IDfQuery query = new DfQuery();
         query.setDQL("select run_status from " + qualification);
         r = query.execute(session, DfQuery.DF_READ_QUERY);
         // Only the first row the query returns is read for run_status.
         r.next();
         runStatus = r.getValue("run_status").toString();
      }
      finally {
         sessionManager.release(session);
         if (r != null)
            r.close();
      }

      return runStatus;

   }


}
