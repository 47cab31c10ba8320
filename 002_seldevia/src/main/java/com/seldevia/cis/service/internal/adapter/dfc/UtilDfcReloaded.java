package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryMetadata;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IMetadataSet;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.ConfigurationMgr;
import com.seldevia.ci.imp.TefFactory;
import com.seldevia.ci.imp.TefImporter;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.service.internal.adapter.listener.ContentWaiter;
import com.seldevia.cis.service.internal.adapter.listener.DocSetExecutionListener;
import com.seldevia.cis.service.internal.adapter.listener.ListeningContentFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.service.server.ServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.CisTestCase;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfIdNotFoundException;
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
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.operations.IDfImportNode;
import com.seldevia.operations.IDfImportOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Test helper that creates documents, folders, taxonomies and docsets under /CIS_unittests/<test
 * class>. It records what it creates, checks expected category assignments, and removes everything
 * in cleanDocbase.
 */
public class UtilDfcReloaded {

   public static final String CABINET_NAME_RELOADED = "/CIS_unittests/";

   private static final Map<String, String> FILETYPE_TO_DCTMTYPE = new HashMap<String, String>();
   private static final String DEFAULT_DCTMTYPE = "text";

   private final String m_repositoryName;
   private final String m_login;
   private final String m_password;
   private final int m_serverPort;
   private final IDfSessionManager m_sessManager;
   private final IConfigurationMgr m_configurationMgr;
   private final CISProperties m_properties;
   private final ContentWaiter m_contentWaiter;

   /**
    * Set only by importTaxonomy and read by cleanDocbase and docset creation.
    */
   private String m_taxoName = null;
   private IDfId m_docsetId;
   private String m_docsetName;
   private CISServer m_server = null;
   /**
    * Ids of objects to destroy in cleanDocbase, in last-in first-out order.
    */
   private final Stack<IDfId> m_objectsToDelete = new Stack<IDfId>();
   /**
    * Expected assignments per document id, compared against the repository by the check methods.
    */
   private final Map<IDfId, CatAssign[]> m_expectedAssignments = new HashMap<IDfId, CatAssign[]>();

   private static final String ALL_CLASSES_XPATH = "/tef/class";
   private static final String ALL_TAXONOMIES_XPATH = "/tef/taxonomy";

   static {
      // Keys are file extensions and values are repository format names. "html" and "htm" share
      // one format.
      FILETYPE_TO_DCTMTYPE.put("doc", "msw");
      FILETYPE_TO_DCTMTYPE.put("pdf", "pdf");
      FILETYPE_TO_DCTMTYPE.put("xls", "excel");
      FILETYPE_TO_DCTMTYPE.put("ppt", "powerpoint");
      FILETYPE_TO_DCTMTYPE.put("html", "html");
      FILETYPE_TO_DCTMTYPE.put("htm", "html");
      FILETYPE_TO_DCTMTYPE.put("xml", "xml");
   }

   /**
    * @throws ConfigurationException    thrown if configuration errors occured
    * @throws IOException               thrown if there was a problem handling files (config or content files)
    * @throws DfException               thrown if a general problem happened
    */
   public UtilDfcReloaded() throws ConfigurationException, IOException, DfException {
      this(false /* attributeAssignment */, false /* folderLink*/);
   }

   /**
    * @param properties                 properties
    * @throws ConfigurationException    thrown if configuration errors occured
    * @throws IOException               thrown if there was a problem handling files (config or content files)
    * @throws DfException               thrown if a general problem happened
    */
   public UtilDfcReloaded(CISProperties properties) throws ConfigurationException, IOException, DfException {
      this(false /* attributeAssignment */, false /* folderLink*/, properties);
   }

   /**
    * @param attributeAssign            whether we update attribute assignments
    * @param folderLink                 whether we update folder links
    * @throws ConfigurationException    thrown if configuration errors occured
    * @throws IOException               thrown if there was a problem handling files (config or content files)
    * @throws DfException               thrown if a general problem happened
    */
   public UtilDfcReloaded(boolean attributeAssign, boolean folderLink) throws ConfigurationException, IOException, DfException {
      this(attributeAssign, folderLink, new CISProperties());
   }

   /**
    * @param attributeAssign            whether we update attribute assignments
    * @param folderLink                 whether we update folder links
    * @param properties                 properties
    * @throws ConfigurationException    thrown if configuration errors occured
    * @throws IOException               thrown if there was a problem handling files (config or content files)
    * @throws DfException               thrown if a general problem happened
    */
   public UtilDfcReloaded(boolean attributeAssign, boolean folderLink, CISProperties properties) throws ConfigurationException, IOException, DfException {
      // m_properties must be assigned before createSessionManager runs, because that method reads
      // the field.
      m_properties = properties;
      // Validation runs before any property value is read.
      ServerProperty.validate(m_properties);
      m_repositoryName = ServerProperty.DOCBASE.getValue(m_properties);
      DfcUserCredentials credentials = new DfcUserCredentials(m_repositoryName, m_properties);
      m_login = credentials.getLogin();
      m_password = credentials.getPassword();
      m_serverPort = ServerProperty.SERVER_PORT.getIntValue(m_properties);
      m_sessManager = createSessionManager();
      m_configurationMgr = new ConfigurationMgr(m_sessManager, m_repositoryName);
      m_contentWaiter = new ContentWaiter();
      String host = InetAddress.getLocalHost().getCanonicalHostName();
      // The local canonical host name is passed with the two flags into the CI configuration when
      // the object is constructed.
      UtilDfc.setCiConfig(folderLink, attributeAssign, host, m_repositoryName, m_sessManager);
   }

   /**
    * @return  set of properties
    */
   public CISProperties getProperties() {
      return m_properties;
   }

   /**
    * @return  repositoryName
    */
   public String getDocbase() {
      return m_repositoryName;
   }

   /**
    * @return  a name that matches the test class name
    */
   public String getFolderName() {
      // Walks the stack from the innermost frame outward and returns the first class that is a
      // CisTestCase. If any frame's class cannot be loaded, the search stops there and this
      // helper's own simple name is used. The same name is used when no test class is on the
      // stack.
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      try {
         for (StackTraceElement element : stack) {
            String className = element.getClassName();
            Class<?> clazz = Class.forName(className);
            if (CisTestCase.class.isAssignableFrom(clazz)) {
               return clazz.getSimpleName();
            }
         }
      } catch (ClassNotFoundException e) {
         // ignore - use default name
         return getClass().getSimpleName();
      }
      return getClass().getSimpleName();
   }

   /**
    * @return getDocsetId
    */
   public IDfId getDocsetId() {
      return m_docsetId;
   }

   /**
    * @return getDocsetName
    */
   public String getDocsetName() {
      // The name is fixed on first use. createDocHandle, importDocsetConfigurationFile, the docset
      // run helpers and the processing checks all call this, so forceDocsetName has to run before
      // any of them.
      if (m_docsetName == null) {
         m_docsetName = getFolderName() + "Docset";
      }
      return m_docsetName;
   }

   public void forceDocsetName(String docsetName) {
      if (m_docsetName != null) {
         throw new IllegalStateException("Docset already got a name");
      }
      m_docsetName = docsetName;
   }

   /**
    * @return  full folder path
    */
   public String getFolderPath() {
      return CABINET_NAME_RELOADED + getFolderName();
   }

   /**
    * @return  CI configuration Mgr
    */
   public IConfigurationMgr getConfigurationMgr() {
      return m_configurationMgr;
   }

   /**
    * @return  AttributeProcessing path
    */
   public String getAttributeProcessingAdminPath() throws CiException {
      return new StringBuilder().append(m_configurationMgr.getRootAdminPath()).append("/").append("AttributeProcessing").toString();
   }

   /**
    * @return  LoginPassword
    */
   public String getLoginPassword() {
      return m_password;
   }

   /**
    * @return a new DFC session
    */
   public IDfSession newSession() throws DfException {
      return m_sessManager.newSession(m_repositoryName);
   }

   /**
    * @param   session a DFC session
    */
   public void releaseSession(IDfSession session) {
      m_sessManager.release(session);
   }

   /**
    * @param session a DFC session
    * @return content session
    */
   public ContentSession createContentSession(IDfSession session) {
      return new DfcContentSession(session, null);
   }

   /**
    * client access docbase with DFC
    */
   private IDfSessionManager createSessionManager() throws ConfigurationException, DfException, IOException {
      IDfClient client = new DfClientX().getLocalClient();
      IDfSessionManager sessionManager = client.newSessionManager();
      String docbaseName = ServerProperty.DOCBASE.getValue(m_properties);
      DfcUserCredentials userCredentials = new DfcUserCredentials(docbaseName, m_properties);
      IDfLoginInfo loginInfo = new DfLoginInfo();
      loginInfo.setUser(userCredentials.getLogin());
      loginInfo.setPassword(userCredentials.getPassword());
      sessionManager.setIdentity(docbaseName, loginInfo);
      return sessionManager;
   }

   /**
    * @return CI manager
    */
   public ICiManager createCiManager() throws DfException {
      return UtilDfc.createCiManager(m_repositoryName, m_sessManager, m_serverPort);
   }

   /**
    * @param id doc id
    * @return  handle to doc of given id
    */
   public DocHandle createDocHandle(IDfId id) {
      DfcContentId contentId = new DfcContentId(id);
      return new DfcDocHandle(contentId, getDocsetName(), DocsetConfiguration.NO_ANALYSIS, null);
   }

   /* 
    * @param tefFile     TEF file with full taxonomy
    * @param taxoName    taxonomy name
    * @throws Exception
    */
   public void importTaxonomy(File tefFile, String taxoName) throws Exception {
      assert tefFile.isFile();
      m_taxoName = taxoName;
      importFromTef(tefFile, m_repositoryName, m_sessManager);
   }

   /**
    * @throws DfException
    */
   public void deleteLastImportedTaxonomy() throws DfException {
      deleteTaxonomy(m_taxoName);
   }

   /**
    * @param name name of taxonomy
    * @throws DfException
    */
   public void deleteTaxonomy(String name) throws DfException {
      IDfSession session = m_sessManager.getSession(m_repositoryName);
      try {
         destroyAllVersions(session.getObjectByQualification("dm_taxonomy where object_name ='" + name + "'"));
      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * @param file   direct tef file
    * @throws DfException
    */
   public void importDirectTefTaxonomy(File file) throws DfException {
      String folder = "/System/Applications/CI/XMLTaxonomies";
      importFile(file, folder, file.getName());
   }

   /**
    * @param file  metadata (m_metadata_property) file
    * @throws DfException
    */
   public void importMetadataExtractionRules(File file) throws DfException {
      String folder = "/System/Applications/CI/MetadataExtractionRules";
      importFile(file, folder, file.getName());
   }

   /**
    * @param file file to import
    * @throws DfException
    */
   public void importDocsetConfigurationFile(File file) throws DfException {
      String folder = "/System/Applications/CI/DocsetConfiguration";
      // Stored under the docset name, so this call also fixes the docset name if it was not set
      // yet.
      importFile(file, folder, getDocsetName() + ".xml");
   }

   /**
    * @param file file to import
    * @param folder target folder path
    * @param fileName filename
    * @throws DfException
    */
   private void importFile(File file, String folder, String fileName) throws DfException {
      IDfSession session = newSession();
      try {
         // Anything already stored at the target path is destroyed with all versions before the
         // import. The new object then becomes the only one under that name.
         IDfSysObject object = (IDfSysObject)session.getObjectByPath(folder + '/' + fileName);
         if (object != null) {
            object.destroyAllVersions();
         }
         IDfClientX clientx = new DfClientX();

         IDfImportOperation importOperation = clientx.getImportOperation();
         importOperation.setSession(session);
         IDfFolder objectFolder = getOrCreateFolder(folder, session);
         importOperation.setDestinationFolderId(objectFolder.getObjectId());
         IDfImportNode node = (IDfImportNode)importOperation.add(file.getAbsolutePath());
         node.setNewObjectName(fileName);
         if (!importOperation.execute()) {
            throw new DfException("Import file failed !");
         } else {
            // The imported object is registered here and destroyed later by cleanDocbase.
            m_objectsToDelete.push(node.getNewObjectId()); // will be deleted by cleanDocbase()
         }
      } finally {
         releaseSession(session);
      }
   }

   /**
    * @param prod whether we clear production or test assignments
    * @throws Exception
    */
   public void clearDocsetAssignments(boolean prod) throws Exception {
      ICiManager ciManager = createCiManager();
      try {
         UtilDfc.clearDocsetAssignments(ciManager, getDocsetName(), m_repositoryName, m_sessManager, prod);

      } finally {
         ciManager.release();
      }
      // Fixed three-second pause after the manager is released, on every successful call.
      Thread.sleep(3000);
   }

   public void clearAssignmentsByDocset(IDfId docsetID, String status, String type) throws IOException, ContentException, ConfigurationException, DfException {
      ICiManager ciManager = null;
      try {
         // The server runs only for the duration of this call and is stopped in finally, even when
         // the clearing fails.
         startCISServer();
         ciManager = createCiManager();
         IDocProcessor processor = ciManager.getDocProcessor();
         processor.clearAssignmentsByDocset(docsetID, status, type);
      } finally {
         if (ciManager != null) {
            ciManager.release();
         }
         if (m_server != null) {
            stopCISServer();
         }
      }
   }

   public void clearAssignmentsByTaxonomy(IDfId taxonomyID, String status, String type) throws Exception {
      ICiManager ciManager = null;
      try {
         startCISServer();
         ciManager = UtilDfc.createCiManager(m_repositoryName, m_sessManager, m_serverPort);
         IDocProcessor processor = ciManager.getDocProcessor();
         processor.clearAssignmentsByCategory(taxonomyID, status, type, true, true);
      } finally {
         if (ciManager != null) {
            ciManager.release();
         }
         if (m_server != null) {
            stopCISServer();
         }
      }
   }

   /**
    * @param testDoc test document
    * @return id of created doc
    * @throws DfException
    * @throws IOException
    */
   public IDfId createTestDocument(File testDoc) throws DfException, IOException {
      return createTestDocument(testDoc, null, null);
   }

   /**
    * @param testDoc    test document
    * @param attrValues set of values
    * @param attrNames  set of names
    * @return id of created doc
    * @throws DfException
    * @throws IOException
    */
   public IDfId createTestDocument(File testDoc, String[] attrValues, String[] attrNames) throws DfException, IOException {
      return createDocument(testDoc, getFolderPath(), null, attrValues, attrNames);
   }

   /**
    * @param doc          document
    * @param folderPath   full folder path
    * @param dctmName     name of doc
    * @param attrValues   attributes values
    * @param attrNames    attributes names
    * @return created doc id
    * @throws DfException
    * @throws IOException
    */
   public IDfId createDocument(File doc, String folderPath, String dctmName, String[] attrValues, String[] attrNames) throws DfException, IOException {
      return createDocument(doc, folderPath, dctmName, (String)null, attrValues, attrNames);
   }

   /**
    * @param doc          document
    * @param folderPath   full folder path
    * @param dctmName     name of doc
    * @param dctmType     document type (dm_document if null)
    * @param attrValues   attributes values
    * @param attrNames    attributes names
    * @return created doc id
    * @throws DfException
    * @throws IOException
    */
   public IDfId createDocument(File doc, String folderPath, String dctmName, String dctmType, String[] attrValues, String[] attrNames) throws DfException, IOException {

      IDfSession session = m_sessManager.getSession(m_repositoryName);

      try {
         return createDocument(doc, folderPath, dctmName, dctmType, attrValues, attrNames, session);
      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * @param doc          document
    * @param folderPath   full folder path
    * @param dctmName     name of doc
    * @param dctmType     document type (dm_document if null)
    * @param attrValues   attributes values
    * @param attrNames    attributes names
    * @param session      dfc session
    * @return created doc id
    * @throws DfException
    * @throws IOException
    */
   public IDfId createDocument(File doc, String folderPath, String dctmName, String dctmType, String[] attrValues, String[] attrNames, IDfSession session) throws DfException, IOException {
      // attrNames and attrValues are parallel arrays. When attrNames is null, attrValues is
      // ignored.
      assert attrNames==null || attrNames.length==attrValues.length; 
      String folderId = getOrCreateFolder(folderPath, session).getObjectId().getId();
      String testDocumentName = dctmName == null ? doc.getName() : dctmName;
      if (dctmType == null) {
         dctmType = "dm_document";
      }

      String docbaseDocumentPath = folderPath + '/' + testDocumentName;
      IDfSysObject docbaseDocument = (IDfSysObject)session.getObjectByPath(docbaseDocumentPath);
      // Any document already at this path is destroyed with all its versions, so the new one is
      // the only object under that name. A null result from the path lookup is tolerated.
      destroyAllVersions(docbaseDocument);
      // add doc
      docbaseDocument = (IDfSysObject)session.newObject(dctmType);
      docbaseDocument.setObjectName(testDocumentName);
      docbaseDocument.setContentType(getDctmFileFormat(testDocumentName));
      docbaseDocument.setContent(readFileContent(doc));
      docbaseDocument.link(folderId);
      Map<String,Integer> attrIndex = new HashMap<String, Integer>();
      String attributeLog = "";
      if (attrNames != null) {
         for (int i = 0; i < attrNames.length; ++i) {
            String name = attrNames[i];
            String value = attrValues[i];
            if (attributeLog.length() != 0) {
               attributeLog += ", ";
            }
            attributeLog += name + ":" + value;
            // The same attribute name may appear several times and fills successive repeating
            // indexes. For example, names {"keywords","keywords","subject"} set keywords[0],
            // keywords[1] and subject[0].
            Integer ii = attrIndex.get(name);
            int index = (ii == null) ? 0 : ii + 1;
            attrIndex.put(name, index);
            docbaseDocument.setRepeatingString(name, index, value);
         }
      }
      docbaseDocument.save();
      System.out.println("Created document: " + docbaseDocumentPath + ", id: " + docbaseDocument.getObjectId().getId() + ", attributes: " + attributeLog + ", from: " + doc.getAbsolutePath());
      // add on a Stack appends like push, so this document is destroyed before anything registered
      // earlier.
      m_objectsToDelete.add(docbaseDocument.getObjectId());
      return docbaseDocument.getObjectId();
   }

   /**
    * @param docId doc id
    * @param expectedAssigns set of categories expected to be assigned
    */
   public void setExpectedCategoryAssigns(IDfId docId, CatAssign[] expectedAssigns) {
      // Stores a copy of the array, so later changes to the caller's array do not alter the
      // expectation. The CatAssign elements are shared. A second call for the same id replaces the
      // earlier expectation.
      m_expectedAssignments.put(docId, expectedAssigns.clone());
      String expected;
      if (expectedAssigns.length == 0) {
         expected = "- NO CATEGORIES -";
      } else {
         expected = "";
         for (CatAssign ca : expectedAssigns) {
            if (expected.length() != 0) { expected += ", "; }
            expected += ca;
         }
      }
      System.out.println("Document " + docId.getId() + " is expected to be assigned to " + expected);
   }

   private static ByteArrayOutputStream readFileContent(File file) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(FileUtil.readBinary(file));
      return baos;
   }

   /**
    * No extension, or any extension not among the map keys, yields "text". For example, "a.pdf"
    * gives "pdf" and "a.txt" gives "text".
    */
   private static String getDctmFileFormat(String fileName) {
      String fileExtension = FileUtil.getExtension(fileName);
      if (fileExtension == null) {
         return DEFAULT_DCTMTYPE;
      }
      String dctmFileFormat = FILETYPE_TO_DCTMTYPE.get(fileExtension);
      return dctmFileFormat == null ? DEFAULT_DCTMTYPE : dctmFileFormat;
   }

   /**
    * Creates every missing ancestor recursively, top-down. The top-level element becomes a
    * dm_cabinet and the rest become dm_folder. For example, "/CIS_unittests/FooTest" with nothing
    * present creates cabinet "CIS_unittests", then folder "FooTest" linked into it. Only one
    * trailing slash is stripped.
    */
   private static IDfFolder getOrCreateFolder(String folderPath, IDfSession session) throws DfException {

      final char FOLDER_SEPARATOR = '/';

      // Check for validity.
      folderPath = stripTrailingSlash(folderPath);
      assert folderPath.length()>=2 && folderPath.charAt(0)==FOLDER_SEPARATOR : "Invalid folder path=[" + folderPath + "]";

      // Try to determine if the folder already exists.
      IDfFolder folder = session.getFolderByPath(folderPath);
      if (folder != null) {
         return folder;
      }

      // Folder doesn't exist, create both the folder and it's parent if required.
      int slashIndex = folderPath.lastIndexOf('/');
      String folderName;
      // slashIndex is 0 when the only slash is the leading one, which means the path names a
      // cabinet.
      if (slashIndex < 1) {
         // Cabinet is top level folder.
         folderName = folderPath.substring(1);
         folder = (IDfFolder)session.newObject("dm_cabinet");
      } else {
         folderName = folderPath.substring(slashIndex + 1);
         String parentFolderPath = folderPath.substring(0, slashIndex);
         getOrCreateFolder(parentFolderPath, session);
         folder = (IDfFolder)session.newObject("dm_folder");
         // The parent was created or found by the recursive call just above, so linking by its
         // path is valid here.
         folder.link(parentFolderPath);
      }

      folder.setObjectName(folderName);

      folder.save();

      return folder;
   }

   private static String stripTrailingSlash(String path) {
      return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
   }

   /**
    * @param id id of object to delete auto
    */
   public void addObjectToDelete(IDfId id) {
      m_objectsToDelete.push(id);
   }

   /**
    * @throws DfException
    */
   public void cleanDocbase() throws DfException {

      Logger.logDebug(this, "Cleaning repository...");

      final IDfSession session = m_sessManager.getSession(m_repositoryName);
      try {
         IDocset docSet;
         String destroyDQL;
         Logger.logDebug(this, "Deleting category assignments");
         // Reads the field directly rather than calling getDocsetName. A docset is only found if a
         // name was generated or forced earlier in this instance.
         docSet = (IDocset)session.getObjectByQualification("dm_docset where object_name ='" + m_docsetName + "'");
         if (docSet != null) {
            // Assignments are removed while the docset still exists, because the subquery
            // selecting the documents is built from the docset object.
            destroyDQL = "delete dm_category_assign objects where document_id in (select r_object_id " + DocbaseUtil.getDocsetQueryAsString(docSet) + ")";
            new DfQuery(destroyDQL).execute(session, IDfQuery.DF_EXEC_QUERY).close();
         }

         Logger.logDebug(this, "Deleting attribute processing configuration files");
         // The trailing slash is removed because the path is used inside a folder() predicate.
         destroyDQL = "delete dm_document (all) objects where folder('" + stripTrailingSlash(getAttributeProcessingAdminPath()) + "')";
         new DfQuery(destroyDQL).execute(session, IDfQuery.DF_EXEC_QUERY).close();

         Logger.logDebug(this, "Deleting docset");
         // docSet may be null here. destroyAllVersions ignores null, as it does for the docset run
         // looked up by its derived name.
         destroyAllVersions(docSet);
         destroyAllVersions(session.getObjectByQualification("dm_docset_run where object_name ='" + getDocsetRunName(m_docsetName) + "'"));
         
         // delete all created objects
         Logger.logDebug(this, "Deleting all created objects. count: " + m_objectsToDelete.size());
         // Pops in reverse order of registration, so objects created last are destroyed first. An
         // id that no longer exists is skipped. Any other lookup error is printed and the loop
         // goes on with the next id.
         while (!m_objectsToDelete.isEmpty()) {
            IDfId id = m_objectsToDelete.pop();
            IDfPersistentObject o;
            try {
               o = session.getObject(id);
            }
            catch (DfIdNotFoundException dfnt) {
               o = null;
            } catch (DfException dfe) {
               o = null;
               dfe.printStackTrace();
            }
            destroyAllVersions(o);
         }

         // clean the other documents manually added in the folder, which have not been imported 
         Logger.logDebug(this, "Deleting all remaining documents in " + getFolderPath());
         // Also removes documents placed in the test folder that were never registered in
         // m_objectsToDelete.
         destroyDQL = "delete dm_document (all) objects where folder('" + getFolderPath() + "')";
         new DfQuery(destroyDQL).execute(session, IDfQuery.DF_EXEC_QUERY).close();
         // Uses the name from the last importTaxonomy call only. Taxonomies imported under other
         // names stay in the repository.
         deleteLastImportedTaxonomy();
         Logger.logDebug(this, "done.");

      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * @param docSetName name of docset
    * @return name of the docset run
    */
   private static String getDocsetRunName(String docSetName) {
      return docSetName + "_DocsetRun";
   }

   /**
    * @param object  dfc object to destroy
    * @throws DfException
    */
   private static void destroyAllVersions(IDfPersistentObject object) throws DfException {
      // Accepts null and does nothing. Any non-null object must be an IDfSysObject, or the cast
      // throws ClassCastException.
      if (object != null) {
         ((IDfSysObject)object).destroyAllVersions();
      }
   }

   /**
    * @param prod whether we want a production or test run
    * @return "test" or "production" run type
    */
   private static String getRunType(boolean prod) {
      return prod ? "production" : "test";
   }

   /**
    * @param prod whether we want a production or test run
    * @return "production" or "development"  host type
    */
   private static String getHostType(boolean prod) {
      return prod ? "production" : "development";
   }

   /**
    * @param prod whether we want a production or test run
    * @return "active" or "test" CatAssign type
    */
   private static String getCatAssignType(boolean prod) {
      return prod ? "active" : "test";
   }

   /**
    * @param prod whether we want a production or test run
    * @return PRODUCTION or TEST execution mode
    */
   private static ExecutionMode getExecutionMode(boolean prod) {
      return prod ? ExecutionMode.PRODUCTION : ExecutionMode.TEST;
   }

   public IDocsetRun getOrCreateDocsetAndDocsetRun(boolean prod, Language language) throws DfException {
      // m_taxoName is still null when no taxonomy was imported through importTaxonomy.
      IDocsetRun docsetRun = UtilDfc.getOrCreateDocsetAndDocsetRun(getDocsetName(), m_login, getFolderPath(), m_taxoName, m_repositoryName, getRunType(prod), m_sessManager);
      IDfSysObject docset = (IDfSysObject)UtilDfc.getObject(docsetRun.getDocsetId(), m_repositoryName, m_sessManager);
      m_docsetId = docset.getObjectId();
      // The docset is saved only when a language is given. Otherwise it is left as returned.
      if (language != null) {
         DfcLanguage.setLanguage(docset, language);
         docset.save();
      }
      return docsetRun;
   }

   /**
    * @param prod whether we want a production or test run
    * @throws DfException
    * @throws IllegalStateException
    */
   public void checkDmCatAssignCategoryAssignments(boolean prod) throws DfException, IllegalStateException {

      // prod selects "active" rows and otherwise "test" rows of dm_category_assign.
      final String catAssignType = getCatAssignType(prod);

      IDfSession session = m_sessManager.getSession(m_repositoryName);
      try {
         // Every row found must be an expected category with exactly the expected confidence, and
         // the row count must equal the expected count. An empty expected array therefore requires
         // no assignment rows of this type.
         for (IDfId doc : m_expectedAssignments.keySet()) {
            final CatAssign[] assignments = m_expectedAssignments.get(doc);
            final String getCatAssigns = "select c.object_name as category, a.relevance as confidence from dm_category c, dm_category_assign a" 
               + " where a.parent_id = c.r_object_id"
               + " and a.document_id = '" + doc.getId() + "'"
               + " and a.assign_type = '" + catAssignType + "'"
               ;
            System.out.println(getCaller() + " starting for document " + doc.getId());
            final IDfQuery query = new DfQuery(getCatAssigns);
            final IDfCollection coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            try {
               int foundCatNum = 0;
               while (coll.next()) {
                  foundCatNum += 1;
                  String catName = coll.getString("category");
                  int confidence = coll.getInt("confidence");
                  CatAssign ca = getCatAssignByName(assignments, catName);
                  if (ca == null) {
                     throw new IllegalStateException("Document " + doc.getId() + " has unexpected category assign '" + catName + "' with confidence: " + confidence);
                  }
                  if (confidence != ca.getConfidence()) {
                     throw new IllegalStateException("Document " + doc.getId() + ", category '" + catName + "', expected confidence " + ca.getConfidence() + " but found " + confidence);
                  }
               }
               if (foundCatNum != assignments.length) {
                  String expected = "";
                  for (CatAssign ca : assignments) { expected += " " + ca; }
                  throw new IllegalStateException("Document " + doc.getId() + " assigned to less categories than expected. Expected categories:" + expected);
               }
               System.out.println(getCaller() + " doc id: " + doc.getId() + " got assigned to all expected categories as expected :-)");
            } finally {
               coll.close();
            }
         }
      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * @param catAssignArray expected assignments
    * @param catName category name
    * @return assignment with the given category name, or null
    */
   private static CatAssign getCatAssignByName(CatAssign[] catAssignArray, String catName) {
      for (CatAssign ca : catAssignArray) {
         if (ca.getName().equals(catName)) {
            return ca;
         }
      }
      return null;
   }

   /**
    * @throws DfException
    * @throws IllegalStateException
    */
   public void checkFolderLinkCategoryAssignments() throws DfException, IllegalStateException {

      IDfSession session = m_sessManager.getSession(m_repositoryName);
      try {
         for (IDfId doc : m_expectedAssignments.keySet()) {
            IDfSysObject docObj = (IDfSysObject)session.getObjectByQualification("dm_document where r_object_id ='" + doc.getId() + "'");
            CatAssign[] assignments = m_expectedAssignments.get(doc); 
            for (CatAssign ca : assignments) {
               String catName = ca.getName();
               IDfPersistentObject catObj = session.getObjectByQualification("dm_category where object_name ='" + catName + "'");
               // Fails both ways. An on-target category must be a folder the document is linked
               // to, and any other expected category must not be.
               if (hasFolderLink(docObj, catObj.getObjectId()) != ca.isOnTarget()) {
                  if (ca.isOnTarget()) {
                     throw new IllegalStateException("Document " + doc.getId() + " has no folder link to category '" + catName + "'");
                  }
                  throw new IllegalStateException("Document " + doc.getId() + " HAS folder link to category '" + catName + "' when no link was expected");
               }
            }
         }

      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * @param doc document id
    * @param metadataSet metadata to check
    * @param style bit mask selecting the metadata counts to check
    * @throws DfException
    */
   public void checkMetadataCategoryAssignments(IDfId doc, IMetadataSet metadataSet, int style) throws DfException {
      CatAssign[] assigns = m_expectedAssignments.get(doc);
      assert assigns != null;

      // Bit 1 compares getMetadataCount(1) and bit 4 compares getMetadataCount(11) with the number
      // of expected assignments. Other bits have no effect. For example, style 5 checks both and
      // style 0 checks neither.
      if ((style & 1) != 0) {
         if (metadataSet.getMetadataCount(1) != assigns.length) {
            throw new IllegalStateException("Expected category metadata count" + assigns.length + ", but found " + metadataSet.getMetadataCount(1));
         }
      }
      if ((style & 4) != 0) {
         if (metadataSet.getMetadataCount(11) != assigns.length) {
            throw new IllegalStateException("Expected link metadata count " + assigns.length + ", but found " + metadataSet.getMetadataCount(11));
         }
      }

      IDfSession session = newSession();
      try {
         // Compared by index, so the expected array must be in the same order as the metadata list
         // from getMetadata(1). That list must also hold at least assigns.length entries.
         for (int i = 0; i < assigns.length; i++) {
            ICategoryMetadata categoryMetadata = (ICategoryMetadata)metadataSet.getMetadata(1).get(i);
            IDfId categoryId = new DfId(categoryMetadata.getCategoryId());
            ICategory category = (ICategory)session.getObject(categoryId);
            if (!category.getObjectName().equals(assigns[i].getName())) {
               throw new IllegalStateException("For category " + assigns[i].getName() + ", expected category name " + 
                  assigns[i].getName() + ", but found " + category.getObjectName());
            }

            if (categoryMetadata.getRelevance() != assigns[i].getConfidence()) {
               throw new IllegalStateException("For category " + assigns[i].getName() + ", expected confidence " + 
                  assigns[i].getConfidence() + ", but found " + categoryMetadata.getRelevance());
            }
         }
      } finally {
         releaseSession(session);
      }
   }

   /**
    * @throws DfException
    * @throws IllegalStateException
    */
   public void checkAttributeCategoryAssignments() throws DfException, IllegalStateException {

      IDfSession session = m_sessManager.getSession(m_repositoryName);
      try {
         for (IDfId doc : m_expectedAssignments.keySet()) {
            IDfSysObject docObj = (IDfSysObject)session.getObjectByQualification("dm_document where r_object_id ='" + doc.getId() + "'");
            CatAssign[] assignments = m_expectedAssignments.get(doc); 
            for (CatAssign ca : assignments) {
               // Only on-target categories with a target attribute are checked. Values present but
               // not expected are not detected here.
               if (ca.isOnTarget() && ca.getTargetAttr() != null) {
                  String attribute = ca.getTargetAttr();
                  int valueCount = docObj.getValueCount(attribute);
                  boolean foundCat = false;
                  for (int j = 0; j < valueCount; j++) {
                     if (ca.getName().equals(docObj.getRepeatingString(attribute, j))) {
                        foundCat = true;
                        break;
                     }
                  }
                  if (!foundCat) {
                     throw new IllegalStateException("Document " + doc.getId() + " doesn't have category '" + ca.getName() + "' set in attribute '" + attribute + "' (and yes, it was expected to be there)");
                  }
               }
            }
         }
      } finally {
         m_sessManager.release(session);
      }
   }

   private static boolean hasFolderLink(IDfSysObject document, IDfId categoryId) throws DfException {
      int folderLinkCount = document.getFolderIdCount();
      for (int i = 0; i < folderLinkCount; i++) {
         if (categoryId.equals(document.getFolderId(i))) {
            return true;
         }
      }
      return false;
   }

   public void synchronizeTaxonomy(ITaxonomy taxonomy, boolean prod) throws DfException, InterruptedException {
      synchronizeTaxonomy(taxonomy.getObjectName(), prod);
   }

   /**
    * @param taxoName taxonomy name
    * @param prod whether we synchronize the production or development taxonomy
    * @throws DfException
    */
   public void synchronizeTaxonomy(String taxoName, boolean prod) throws DfException, InterruptedException {
      synchronizeTaxonomy(taxoName, prod, true);
   }

   /**
    * @param taxoName taxonomy name
    * @param prod whether we synchronize the production or development taxonomy
    * @param waitForTerminatedSynchronization whether to wait until the synchronization completes
    * @throws DfException
    */
   public void synchronizeTaxonomy(String taxoName, boolean prod, boolean waitForTerminatedSynchronization) throws DfException, InterruptedException {
      // The waiter is reset before the synchronization starts, so a completion signalled earlier
      // cannot satisfy the wait below.
      if (waitForTerminatedSynchronization) {
         m_contentWaiter.reset();
      }
      ICiManager ciManager = createCiManager();
      try {
         UtilDfc.synchronizeTaxonomy(ciManager, taxoName, m_repositoryName, m_sessManager, getHostType(prod));

         if (waitForTerminatedSynchronization) {
            m_contentWaiter.waitTaxoSynchroComplete();
         }
      } finally {
         releaseCiManager(ciManager);
      }
   }

   /**
    * @param taxonomy taxonomy to synchronize
    * @param prod whether we want production or development taxonomy snaphost
    * @return taxonomy snapshot
    * @throws DfException
    * @throws ContentException
    * @throws IOException 
    */
   public File exportSnapshotCopy(ITaxonomy taxonomy, boolean prod) throws DfException, ContentException, IOException {

      // create temp file
      File target = File.createTempFile("snapshot", null);
      // The snapshot file is removed when the JVM exits, so callers must read it within this run.
      target.deleteOnExit();
      // create handle
      ContentId id = new DfcContentId(taxonomy.getObjectId());
      DfcRepositoryTaxonomyHandle handle = new DfcRepositoryTaxonomyHandle(id, getExecutionMode(prod), m_configurationMgr);
      IDfSession session = newSession();
      try {
         // read snapshot content
         InputStream inputStream = handle.readTaxonomySnapshot(new DfcContentSession(session, new DfcSessionPinger()));
         // copy content to temp file
         InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
         FileUtil.writeFile(target, isr);
      } finally {
         releaseSession(session);
      }

      // return temp file as snapshot copy
      return target;
   }

   /**
    * @param runName run name
    * @param docsetID docset id
    * @param userName user name
    * @param runNow launch a run just after
    * @param autoSyncDocset whether an auto synchronization occurs during a run
    * @param autoSyncTaxo whether an auto synchronization occurs during a run
    * @return  created docset run
    * @throws DfException  if a DFC problem happens
    */
   public IDocsetRun createDocsetRunProduction(String runName, IDfId docsetID, String userName, boolean runNow, boolean autoSyncDocset, boolean autoSyncTaxo) throws DfException {
      ICiManager ciManager = createCiManager();
      try {
         IDocProcessor processor = ciManager.getDocProcessor();
         return processor.createProductionRun(runName, docsetID, userName, runNow, autoSyncDocset, autoSyncTaxo);
      } finally {
         ciManager.release();
      }
   }

   /**
    * @param runName run name
    * @param docsetID docset id
    * @param userName user name
    * @param runNow launch a run just after
    * @param autoSyncDocset whether an auto synchronization occurs during a run
    * @param autoSyncTaxo whether an auto synchronization occurs during a run
    * @param testTaxononmy taxonomy to use for this test run
    * @return  created docset run
    * @throws DfException  if a DFC problem happens
    */
   public IDocsetRun createDocsetRunTest(String runName, IDfId docsetID, String userName, boolean runNow, boolean autoSyncDocset, boolean autoSyncTaxo, ITaxonomy testTaxononmy) throws DfException {
      ICiManager ciManager = createCiManager();
      try {
         IDocProcessor processor = ciManager.getDocProcessor();
         return processor.createTestRun(runName, docsetID, userName, testTaxononmy, runNow, autoSyncDocset, autoSyncTaxo);
      } finally {
         ciManager.release();
      }
   }

   /**
    * @param prod whether we want a production or test run
    * @return docset run
    */
   IDocsetRun classifyDocset(boolean prod) throws Exception {
      ICiManager ciManager = createCiManager();
      try {
         IDocsetRun docsetRun = getOrCreateDocsetAndDocsetRun(prod, Language.ENGLISH);
         System.out.println(getCaller() + " processing docset...");
         UtilDfc.processDocset(ciManager, docsetRun, m_login);
         // 50000 ms limit. Hitting it fails the call rather than returning a partial run.
         if (!checkDocsetProcessingComplete(50000)) {
            throw new Exception("Docset processing timeout");
         }
         // Re-reads the run so the returned object reflects the state after processing.
         docsetRun.fetch(null);
         return docsetRun;
      } finally {
         ciManager.release();
      }
   }

   /**
    * @param docsetRun production docset run to convert
    * @param taxonomy taxonomy to use for conversion
    * @throws DfException
    */
   public void convertDocsetRunProductionToTest(IDocsetRun docsetRun, ITaxonomy taxonomy) throws DfException {
      // Converts in place: sets the run type to "test" and replaces the taxonomy in slot 0. The
      // change is saved immediately.
      docsetRun.setRunType("test");
      docsetRun.setTaxonomyId(0, taxonomy.getObjectId());
      docsetRun.save();
   }

   /**
    * Polls once per second for up to about 50 seconds. It returns normally on timeout as well, so
    * callers cannot tell completion from timeout.
    */
   private void waitDocsetRunComplete(IDfId runId, IDfSession session) throws DfException, InterruptedException {
      final long DOCSET_PROCESSING_TIMEOUT = 50000;
      long startTime = System.currentTimeMillis();
      if (!isDocsetProcessingComplete(runId, session)) {
         System.out.println("waitDocsetRunComplete: processing not complete, starting wait...");
         long elapsedTime;
         do {
            Thread.sleep(1000);
            elapsedTime = System.currentTimeMillis() - startTime;
            System.out.println("waitDocsetRunComplete: already waited " + elapsedTime + "ms");
         }
         while (!isDocsetProcessingComplete(runId, session) && elapsedTime < DOCSET_PROCESSING_TIMEOUT);
      }
   }

   // checks the status of the given docset run
   private static boolean isDocsetProcessingComplete(IDfId runId, IDfSession session) throws DfException {
      final IDfQuery query = new DfQuery();
      query.setDQL("select run_status from dm_docset_run where r_object_id='" + runId.getId() + "'");

      final IDfCollection queryResults = query.execute(session, 0);
      try {
         // Assumes the run exists and yields exactly one row. The return value of next() is not
         // checked.
         queryResults.next();
         final String docsetrunStatus = queryResults.getValue("run_status").toString();
         System.out.println("Docset isDocsetProcessingComplete status=[" + docsetrunStatus + "]");
         // Any status that begins with "completed" counts as finished.
         return docsetrunStatus != null && docsetrunStatus.startsWith("completed");
      }
      finally {
         queryResults.close();
      }
   }

   /**
    * @param session session
    * @param docsetRun docset run to update
    * @param userName user name
    * @param runNow launch a run just after
    * @param ignoreRunStatus whether status formatting must be done
    * @param autoSyncDocset whether an auto synchronization occurs during a run
    * @param autoSyncTax whether an auto synchronization occurs during a run
    */
   public void updateDocsetRun(IDfSession session, IDocsetRun docsetRun, String userName, boolean runNow, boolean ignoreRunStatus, boolean autoSyncDocset, boolean autoSyncTax) throws Exception {
      ICiManager ciManager = createCiManager();
      try {
         IDocProcessor processor = ciManager.getDocProcessor();
         docsetRun = processor.updateRun(docsetRun, userName, runNow, ignoreRunStatus, autoSyncDocset, autoSyncTax);
         // Waits on the run returned by updateRun, using the caller's session, not one from this
         // helper.
         waitDocsetRunComplete(docsetRun.getObjectId(), session);
      } finally {
         ciManager.release();
      }
   }

   /**
    * @return true if complete, false on timeout
    */
   private boolean checkDocsetProcessingComplete(long docsetProcessingTimeout) throws InterruptedException, DfException {
      final String classMethod = getCaller();
      if (!UtilDfc.isDocsetProcessingComplete(getDocsetName(), m_repositoryName, m_sessManager)) {
         long startTime = System.currentTimeMillis();
         while (!UtilDfc.isDocsetProcessingComplete(getDocsetName(), m_repositoryName, m_sessManager)) {
            Thread.sleep(1000);
            long elapsedTime = System.currentTimeMillis() - startTime;
            System.out.println(classMethod + " awaiting completion. Already waited " + (elapsedTime / 1000) + " seconds.");
            if (elapsedTime >= docsetProcessingTimeout) {
               return false;
            }
         }
      }
      return true;
   }

   public void startCISServer() throws ConfigurationException, IOException, ContentException {
      startCISServer(null, null, null);
   }

   public void startCISServer(ServerListener listener) throws ConfigurationException, IOException, ContentException {
      startCISServer(null, listener, null);
   }

   public void startCISServer(DocSetExecutionListener docsetListener) throws ConfigurationException, IOException, ContentException {
      startCISServer(null, null, docsetListener);
   }

   public void startCISServer(ContentFactory factory) throws ConfigurationException, IOException, ContentException {
      startCISServer(factory, null, null);
   }

   public void startCISServer(ContentFactory factory, ServerListener listener, DocSetExecutionListener docsetListener) throws ConfigurationException, IOException, ContentException {
      // A null factory means a DfcContentFactory built from the same properties. Either one is
      // wrapped with the shared m_contentWaiter and the optional docset listener.
      ContentFactory dfcFactory = factory != null ? factory : new DfcContentFactory(m_properties);
      ContentFactory contentFactory = new ListeningContentFactory(dfcFactory, m_contentWaiter, docsetListener);
      if (listener == null) {
         listener = new NullServerListener();
      }
      // A second start without stopCISServer replaces m_server. Only the most recently started
      // server is stopped later.
      m_server = CISServerFactory.create(contentFactory, m_properties, listener);
      m_server.start();
   }

   public void stopCISServer() {
      // Only valid after startCISServer. The reference is cleared so a later start begins from no
      // server.
      assert m_server!=null;
      System.out.println("stopping server...");
      m_server.stop();
      m_server = null;
      System.out.println("server stopped");
   }

   public void createDocumentCustomType(String typeName) throws DfException {

      IDfSession session = null;
      try {
         session = m_sessManager.getSession(m_repositoryName);
         String dqlquery = "select * from dm_type where name='" + typeName + "'";
         IDfCollection collection = new DfQuery(dqlquery).execute(session, IDfQuery.DF_EXEC_QUERY);
         // An existing type of that name makes the call a no-op, so it can be repeated across
         // tests.
         if (collection.next()) { // type already exists
            collection.close();
            return;
         }
         collection.close();
         final String dqlrequest = "CREATE TYPE " + typeName + " SUPERTYPE dm_document";
         final IDfQuery query = new DfQuery();
         query.setDQL(dqlrequest);
         query.execute(session, IDfQuery.DF_EXEC_QUERY).close();

      } finally {
         m_sessManager.release(session);
      }
   }

   /**
    * Imports taxonomy file.
    * 
    * @param tefFile TEF file to import
    * @param repository repository name
    * @param manager session manager
    * @throws Exception 
    */
   private void importFromTef(File tefFile, String repository, IDfSessionManager manager) throws Exception {
      IDfClient dfClient = DfClient.getLocalClient();
      ICiManager ciManager = (ICiManager)dfClient.newModule(repository, ICiManager.class.getName(), manager);
      try {
         ITaxonomyMgr taxMgr = ciManager.getTaxonomyMgr();
         // This CI manager is opened with the caller's session manager and is released in finally,
         // whether or not the import succeeds.
         IConfigurationMgr configMgr = ciManager.getConfigurationMgr();
         TefImporter importer = TefFactory.createImporter(tefFile, true, configMgr, taxMgr);
         importer.open();
         int classAddedCount;
         int taxCatAddedCount;
         boolean closeCalled = false;
         try {
            classAddedCount = importer.addClass(ALL_CLASSES_XPATH);
            taxCatAddedCount = importer.addTaxonomy(ALL_TAXONOMIES_XPATH, true);
            // The importer is closed before the counts are judged, so it is closed even when the
            // import is then treated as failed. An exception thrown by addClass or addTaxonomy
            // still closes it. An import that close() aborts is failed too.
            closeCalled = true;
            if (!importer.close()) {
               taxCatAddedCount = -1;
            }
         } finally {
            if (!closeCalled) {
               importer.close();
            }
         }

         // -1 from either count is treated as a failed import. Zero from both is only reported and
         // does not throw.
         if (classAddedCount == -1 || taxCatAddedCount == -1) {
            throw new DfException("issue during import tef file: " + tefFile + " in repository: " + repository);
         } else if (classAddedCount == 0 && taxCatAddedCount == 0) {
            System.out.println("UtilDfcReloaded.importFromTef error: " + DfLogger.getFullMessage("Tef.Error.NothingToImport", null));
         } else {
            System.out.println("UtilDfcReloaded.importFromTef result: " + DfLogger.getFullMessage("Tef.Info.ImportResult", new String[] { Integer.toString(classAddedCount),
                  Integer.toString(taxCatAddedCount) }));
         }
      } finally {
         releaseCiManager(ciManager);
      }
   }

   /**
    * Return the imported taxonomy
    * @param taxoName the name of the taxonomy
    * @return the taxonomy object related to the taxonomy
    * @throws DfException
    */
   public ITaxonomy getTaxonomy(String taxoName) throws DfException {

      IDfSession session = null;
      ITaxonomy taxonomy = null;
      try {
         session = m_sessManager.getSession(m_repositoryName);
         String dql_taxo = String.format("dm_category where object_name='%s'", taxoName);
         // Looks up a dm_category by name and casts it to ITaxonomy. Returns null when no object
         // matches.
         taxonomy = (ITaxonomy)session.getObjectByQualification(dql_taxo);
      } finally {
         m_sessManager.release(session);
      }
      return taxonomy;
   }

   // simple class name and method name of the caller's caller
   static String getCaller() {
      // Index 3 skips getStackTrace itself (0), this method (1) and the method that called it (2),
      // so the result names that method's caller. For example, a frame for "com.a.FooTest.testX"
      // gives "FooTest.testX". Adding a wrapper method between the caller and this one shifts the
      // frame it reports.
      final String callingClass = Thread.currentThread().getStackTrace()[3].getClassName();
      int d = callingClass.lastIndexOf('.');
      return (d == -1 ? callingClass : callingClass.substring(d + 1)) + "." + Thread.currentThread().getStackTrace()[3].getMethodName();
   }

   /**
    * Release ciManager, ignoring implementations that lack a release method.
    * 
    * @param ciManager ciManager
    */
   private static void releaseCiManager(ICiManager ciManager) {
      // Only missing or abstract release methods are ignored. Any other error from release
      // propagates.
      try {
         ciManager.release();
      } catch (NoSuchMethodError e) {
      } catch (AbstractMethodError e) {
      }
   }
}
