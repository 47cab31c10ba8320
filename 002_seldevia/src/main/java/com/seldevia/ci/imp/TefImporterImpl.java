/*
 * Imports a TEF XML file into the repository as category classes, taxonomies, categories and
 * category links, all inside one session transaction. open() parses the file, reads the target
 * locations and default object types from the configuration manager, opens a session and begins
 * the transaction. addClass, addTaxonomy and addCategory then pick elements by XPath and create
 * repository objects, recursing into child categories and links when asked. Links and category
 * evidence that name categories not yet created are queued, and close() retries them before it
 * commits or aborts. Every failure sets the shared m_aborted flag, which stops further work and
 * makes close() roll the whole import back.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICategoryDefinition;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IEvidenceElement;
import com.seldevia.ci.IEvidenceSet;
import com.seldevia.ci.ILanguageInfo;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.helper.CategoryInfo;
import com.seldevia.ci.imp.helper.CategoryLinkInfo;
import com.seldevia.ci.imp.helper.ClassInfo;
import com.seldevia.ci.imp.helper.TefDefs;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fields other than the four final ones are filled by open() and mostly cleared by close(), so one
 * instance can run successive imports, but only one at a time, since nothing is synchronized.
 */
class TefImporterImpl implements TefImporter {

	private final ITaxonomyMgr m_taxMgr;
	private final IConfigurationMgr m_configMgr;
	private final File m_tefXml;
	/**
	 * Passed as the second argument to TefDefs.getDocumentForInput when open() parses the file.
	 */
	private final boolean m_useSchemaInXml; 
	private boolean m_isOpened;
	/**
	 * Set by any failed step and never cleared until the next open(). Once it is true,
	 * addClass(Element) and addCategoryInternal2 return at once, and close() aborts the
	 * transaction instead of committing it.
	 */
	private boolean m_aborted;
	/**
	 * Object type names and repository paths read from the configuration manager in open() and
	 * reset to null by close().
	 */
	private String m_defaultCategoryType = null;
	private String m_defaultTaxonomyType = null;
	private String m_taxonomyLocation = null;
	private String m_classLocation = null;
	/**
	 * Links whose target category did not exist yet when they were met (generateId status 2).
	 * close() drains this queue from the front.
	 */
	private Vector <CategoryLinkInfo> m_unresolvedCatLinks = null;
	/**
	 * Category elements whose category evidence named categories that did not exist yet. Each
	 * carries a "defaultThresholds" user-data array, so close() can rebuild the definition with
	 * the thresholds that applied when the element was queued.
	 */
	private Vector <Element> m_unresolvedCatEvids = null;
	private IDfSessionManager m_sessionMgr;
	private IDfSession m_session;

	/**
	 * Fallback thresholds for categories whose definition element gives none. They are set from a
	 * taxonomy's own thresholds when that taxonomy is processed, from the parent's taxonomy in
	 * addCategory, and from queued element user data in close().
	 */
	private int m_defaultCandidateThreshold;
	private int m_defaultOnTargetThreshold;

	/**
	 * Parsed DOM of the TEF file, kept from open() to close(). Its elements may gain a className
	 * attribute and user data during the import.
	 */
	private Document m_tefDocument = null;

	/**
	 * Package-private constructor
	 * 
	 * @param tefXml - a valid file reference
	 * @param useSchemaInXml - flag which indicates if the schema should be validated
	 * @param configMgr - a valid configuration manager
	 * @param taxMgr - a valid taxonomy manager
	 */
	
	TefImporterImpl (File tefXml,boolean  useSchemaInXml, IConfigurationMgr configMgr, ITaxonomyMgr taxMgr){

		// Only stores its arguments. No file or repository access happens until open().
		m_taxMgr = taxMgr;
		m_configMgr = configMgr;
		m_tefXml = tefXml;
		m_useSchemaInXml = useSchemaInXml;
		m_isOpened = false;

	}

	/**
	 *  (non-Javadoc)
	 * @see com.seldevia.ci.imp.TefImporter#close()
	 */
	public boolean close() {

		// The assertion is checked only when the JVM runs with assertions enabled.
		assert m_isOpened : "TefImporter is not opened!";

		// The retry pass runs only if the add calls deferred something. Otherwise close() goes
		// straight to commit or abort.
		if (! (m_unresolvedCatLinks.isEmpty() && m_unresolvedCatEvids.isEmpty()) ) {

			CategoryLinkInfo oCategoryLinkInfo;

			LogUtil.debug ( this, "Tef.Info.BeginAddCleanup", null, null);

			/*
			 * Initialize the progress counter
			 */
			Hashtable <String, Integer> oProgress = new Hashtable <String, Integer> (11);	
			// These counters are only logged at the end of the retry pass. The two link counters
			// are advanced inside addCategoryLink2, and the two category counters in the loop
			// below.
			oProgress.put ("categoryLink",          0);
			oProgress.put ("categoryLinkSkipped",   0);
			oProgress.put ("categoryFinished",      0);
			oProgress.put ("categoryUnfinished",    0);


			// Each deferred link is removed from the front and retried once. A failure sets
			// m_aborted but does not stop the loop, so every queued link is attempted.
			while (! m_unresolvedCatLinks.isEmpty() ) {

				oCategoryLinkInfo = m_unresolvedCatLinks.remove (0);
				addCategoryLink2 (oCategoryLinkInfo, m_session, oProgress);
			}


			// Queued categories were already saved and linked in addCategoryInternal2, without a
			// definition. Here each one is looked up again by name and class, and its definition
			// is rebuilt with fFinalAttempt set to true. An evidence target that is still missing
			// now fails the import instead of being deferred again.
			while (! m_unresolvedCatEvids.isEmpty() ) {

				Element oCategory = m_unresolvedCatEvids.remove (0);
				// processEvidence returns true at once for taxonomies, so the queue holds only
				// category elements in practice. The tag still picks the taxonomy branch of
				// processCategoryDefinition.
				boolean fIsTaxonomy = oCategory.getTagName().equals ("taxonomy");
				// No parent class name is passed here. The class name comes from the element
				// itself, which is why addCategoryInternal2 writes a missing className attribute
				// back before queuing the element.
				CategoryInfo oCategoryInfo = new CategoryInfo (oCategory, null);
				ICategory oDfCategory = oCategoryInfo.getCategory (m_session);

				// Status 0 means the category was found in the repository. Any other status ends
				// the loop below.
				if (oCategoryInfo.getStatus() == 0) {

					String strClassName = oCategoryInfo.getClassName();
					// The class is taken from the ClassInfo cache, or loaded through the session
					// and cached if it is absent.
					ClassInfo oClassInfo = ClassInfo.getClassInfo (strClassName);
					if (oClassInfo == null) {

						oClassInfo = ClassInfo.putClassInfo (strClassName, m_session);
					}

					// The thresholds stored at queue time are restored into the fields, because
					// processCategoryDefinition reads its defaults from those fields. A taxonomy
					// processed later may have overwritten them.
					int[] aThresholds = (int[]) oCategory.getUserData ("defaultThresholds");
					m_defaultCandidateThreshold = aThresholds[0];
					m_defaultOnTargetThreshold = aThresholds[1];

					try {

						boolean fSuccess = processCategoryDefinition (oCategory, oDfCategory, fIsTaxonomy, oClassInfo, true, m_session, this);
						// The object is saved even when fSuccess is false. In that case
						// processCategoryDefinition returned before setDefinition, and
						// processEvidence has already set m_aborted, so the transaction is rolled
						// back anyway.
						oDfCategory.save();
						
						if (fSuccess) {

							TefDefs.incrementProgressValue(oProgress,"categoryFinished");
						}
						else {

							TefDefs.incrementProgressValue(oProgress,"categoryUnfinished");
						}
					}
					catch (DfException e) {

						LogUtil.error (this, "Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
										 new String[] { oCategoryInfo.getName(), oCategoryInfo.getClassName() }, 
										 e);

						TefDefs.incrementProgressValue(oProgress,"categoryUnfinished");
						m_aborted = true;
					}
				}
				else {

					// A queued category that can no longer be found stops the loop. Elements still
					// queued behind it are not processed, and the import is marked aborted.
					LogUtil.error (this, "Tef.Error.NoCategory",
									 new String[] { oCategoryInfo.getName(), oCategoryInfo.getClassName() }, 
									 null);

					TefDefs.incrementProgressValue(oProgress,"categoryUnfinished");
					m_aborted = true;
					break;
				}
			}

			LogUtil.debug ( this, "Tef.Info.EndAddCleanup", 
							new String[] { oProgress.get ("categoryLink").toString(),
							oProgress.get ("categoryLinkSkipped").toString(),
							oProgress.get ("categoryFinished").toString(),
							oProgress.get ("categoryUnfinished").toString()},
							null);
		}

		/*
		 * Either abort or commit the transaction
		 */
		try {

			
			// This is the only place the transaction opened in open() is ended. Any earlier
			// failure anywhere in the import rolls back everything, including classes and
			// categories that were saved successfully.
			if (m_aborted) {

				LogUtil.info (this, "Tef.Info.ImportAborted", null, null);
				m_session.abortTrans();
			}
			else {

				m_session.commitTrans();
			}
		}
		catch (DfException e) {

			LogUtil.error (this, "Tef.Error.Exception", null, e);
			m_aborted = true;
		}
		finally {

			// The session is released even when commit or abort throws. A commit failure is logged
			// and makes close() return false; callers get no exception from close().
			m_sessionMgr.release( m_session );
		}

		/*
		 * Reset all of the class members to their initial values
		 */
		m_tefDocument = null;
		// m_session, m_aborted and the threshold fields are not reset here. m_aborted must survive
		// so the return value below reflects this run, and open() clears it for the next run.
		m_defaultCategoryType = null;
		m_defaultTaxonomyType = null;
		m_taxonomyLocation = null;
		m_classLocation = null;
		m_sessionMgr = null;
		m_unresolvedCatLinks = null;
		m_unresolvedCatEvids = null;
		m_isOpened = false;
		// True only if no step of the import, including the commit, failed.
		return !m_aborted;
	}

	/**
	 *  (non-Javadoc)
	 * @see com.seldevia.ci.imp.TefImporter#open()
	 */
	public void open() throws IOException, ParserConfigurationException, SAXException, CiException {

		// The assertion is checked only when the JVM runs with assertions enabled.
		assert !m_isOpened : "TefImporter is already opened!";
		
		// The file is parsed before any session is opened, so a missing or malformed file throws
		// before a transaction exists.
		m_tefDocument = TefDefs.getDocumentForInput (
				new InputSource (new FileInputStream (m_tefXml)), m_useSchemaInXml, false);

		m_defaultCategoryType = m_configMgr.getCategoryObjectType();
		m_defaultTaxonomyType = m_configMgr.getTaxonomyObjectType();
		m_taxonomyLocation    = m_configMgr.getRootCategoryPath();
		// These four configuration values decide where taxonomies are linked, where classes are
		// looked up, and which object types new categories get when their element names no type.
		m_classLocation       = m_configMgr.getClassesAdminPath();

		/*
		 * Open a docbase session
		 */
		try {

			final String docbaseName = m_configMgr.getDocbaseName();
			m_sessionMgr = m_configMgr.getSessionMgr(false);
			m_session = m_sessionMgr.getSession(docbaseName);
			// Everything the add methods save runs inside this transaction until close() commits
			// or aborts it.
			m_session.beginTrans();
		}
		catch (DfException e) {

			// Repository failures are wrapped as CiException with code 10003. m_isOpened stays
			// false on this path, although the document and configuration fields are already set.
			throw new CiException(e,10003);
		}


		// initialize the vectors used to perform clean up action
		m_unresolvedCatLinks = new Vector <CategoryLinkInfo> ();
		m_unresolvedCatEvids = new Vector <Element> ();

		// mark the importer as being opened and reset its aborted flag
		m_isOpened = true;
		// Clearing the flag here lets a run that follows an aborted run commit again.
		m_aborted = false;

	}

	/**
	 * (non-Javadoc)
	 * @see com.seldevia.ci.imp.TefImporter#addTaxonomy(java.lang.String, boolean)
	 */
	public int addTaxonomy (String xPath, boolean branch)  {
		
		// Passes a null parent, which makes addCategoryInternal2 treat every matched element as a
		// taxonomy linked under the configured root folder. Returns the number of objects created,
		// or -1 if the XPath fails.
		LogUtil.debug (this, "Tef.Info.BeginAddingTaxonomies", 
						new String [] { xPath, Boolean.toString (branch) }, null);
	
		assert m_isOpened : "TefImporter is not opened!";
		int nbfound;

		// With branch true, the count includes the child categories created under each taxonomy.
		nbfound =  addCategoryInternal (xPath, m_tefDocument, null,  branch);	
		LogUtil.debug (this, "Tef.Info.EndAddingTaxonomies", 
				new String [] { xPath, Boolean.toString (branch) }, null);

		return nbfound;
	}


	/**
	 * (non-Javadoc)
	 * @see com.seldevia.ci.imp.TefImporter#addCategory(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public int addCategory(String xPath, String parentName, String parentClassName, boolean branch) {

		LogUtil.debug (this, "Tef.Info.BeginAddingCategories", 
						new String [] { xPath, Boolean.toString (branch), parentName, parentClassName }, null);
		
		assert m_isOpened : "TefImporter is not opened!";
		int nbfound;

		// The parent is described only by name and class. Its repository id is resolved in
		// setDefaultThresholdsForCategoryBranch.
		CategoryInfo parentInfo = new CategoryInfo (parentName,parentClassName);
	
		// Thresholds are loaded from the parent's taxonomy before any child is built, because
		// processCategoryDefinition falls back on these fields for categories that give no
		// thresholds of their own.
		try {
			// retrieve the default candidate and ontarget threshold values for this parent
			setDefaultThresholdsForCategoryBranch(parentInfo);
		} catch (DfException e) {
			LogUtil.error (this, "Tef.Error.NoDefaultThresholds", null, e);
			m_aborted = true;
			// -1 separates this failure from an XPath that simply matched nothing, which yields 0.
			return -1;
		}
		
		// The same parent info object is shared by every matched element, so its id, once
		// resolved, is reused for all of them.
		nbfound = addCategoryInternal (xPath, m_tefDocument, parentInfo, branch);


		LogUtil.debug (this, "Tef.Info.EndAddingCategories", 
				new String [] { xPath, Boolean.toString (branch), parentName, parentClassName }, null);

	
		return nbfound;

	}

	/**
	 * (non-Javadoc)
	 * @see com.seldevia.ci.imp.TefImporter#addClass(java.lang.String)
	 */
	public int addClass(String strXPath) {

		LogUtil.debug (this, "Tef.Info.BeginAddingClasses", 
				   new String [] { strXPath }, null);

		assert m_isOpened : "TefImporter is not opened!";

		NodeList oNodeList;

		try {
			// An XPath that fails to evaluate marks the import aborted and returns -1. An XPath
			// that matches nothing returns 0.
			oNodeList = TefDefs.getNodesFromXPath (m_tefDocument, strXPath);
		}
		catch (TransformerException e) {
			LogUtil.error (this, "Tef.Error.Exception", null, e);
			m_aborted = true;
			return -1;
		}

		int iCount = oNodeList.getLength();
		LogUtil.debug (this, "Tef.Info.XPathObjectsFound", new String[] { Integer.toString (iCount),strXPath }, null);

		int addedClassesCount =0;
		for (int i = 0; i < iCount; i++) {

			Node oNode = oNodeList.item (i);
			short iType = oNode.getNodeType();

			// Non-element nodes, and elements other than class, are skipped. For example, an XPath
			// matching both class and taxonomy elements creates only the classes.
			if ( iType == Node.ELEMENT_NODE) {

				Element oObject = (Element) oNode;
				int iObjectType = getObjectType (oObject);

				if (iObjectType == 1) { // Class
					if (addClass(oObject))
						addedClassesCount++;
				}
			}
		}
		LogUtil.debug (this, "Tef.Info.EndAddingClasses", new String[] { strXPath }, null);

		// Only newly created classes are counted. A class that already exists is registered but
		// not counted.
		return addedClassesCount;

	}

	/**
	 * method which adds one class
	 */
	private boolean addClass (Element oObjectElement)
	{
		// Once any earlier step has failed, no more classes are created.
		if (m_aborted) return false;
		boolean classAdded = false;  
		String strName = oObjectElement.getAttribute ("name");

		LogUtil.debug (this, "Tef.Info.BeginAddingClass", new String[] { strName }, null);

		// A class already stored at m_classLocation/name is reused rather than created again. Its
		// settings in the file are then ignored.
		try {
			
			// verify if the class already exists in docbase
			ICategoryClass oDfClass = (ICategoryClass) m_session.getObjectByPath (m_classLocation + "/" + strName);
			// if it exists create the class info using the existing class
			if (oDfClass == null) {
				
				// create a new class
				oDfClass =  (ICategoryClass) m_session.newObject ("dm_category_class");
				// set it as not full-text searchable
				oDfClass.setFullText (false);
				// The object name is the path segment used by the existence check above, so a
				// later run finds this class instead of creating a duplicate.
				oDfClass.setObjectName (strName);
				// get the first details element
				Element detailsElement = (Element) TefDefs.getFirstSubElement(oObjectElement, "details");
				// The details element is optional. Without it, source, target attribute, title and
				// description stay unset.
				if (detailsElement != null) {
					
					String str = detailsElement.getAttribute ("source");
					// DOM returns an empty string for an absent attribute, so this check leaves a
					// class property untouched when the file omits it.
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setSource (str);
					}
	
					str = detailsElement.getAttribute ("targetAttribute");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setTargetAttribute (str);
					}
	
					str = detailsElement.getAttribute ("title");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setTitle (str);
					}
	
					Element oSubElement = (Element) TefDefs.getFirstSubElement (detailsElement, "description");
					if (oSubElement != null) {
						Text oText = TefDefs.getFirstTextFromElement (oSubElement);
						if (oText != null) {
							str = oText.getNodeValue();
							if (TefDefs.isXmlStringValid(str)) {
								oDfClass.setDescription (str);
							}
						}
					}
				}
	
				Element oSubElement;
				Element categoryDefaultsElement = (Element) TefDefs.getFirstSubElement (oObjectElement, "categoryDefaults");
				oSubElement = (Element) TefDefs.getFirstSubElement (categoryDefaultsElement, "impliedKeywordDefaults");
				if (oSubElement != null) {
	
					String str = oSubElement.getAttribute ("confidence");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setImpliedKeywordConf (str);
					}
	
					// The style string gets a token only for an explicit false. For example,
					// stem="false" with phraseOrderExact="false" gives "nostem;random;", while
					// true or absent values give "".
					String strStyle = "";
					Boolean isStemmed = TefDefs.getBooleanXmlAttribute (oSubElement, "stem");
					if (isStemmed != null && !isStemmed) {
						strStyle = strStyle + "nostem;";
					}
	
					Boolean isOrdered = TefDefs.getBooleanXmlAttribute (oSubElement, "phraseOrderExact");
					if (isOrdered != null && !isOrdered) {
						strStyle = strStyle + "random;";
					}
	
					// The style is set even when it is empty, so a present impliedKeywordDefaults
					// element always overwrites the class's style.
					oDfClass.setImpliedKeywordStyle (strStyle);
				}
	
				oSubElement = (Element) TefDefs.getFirstSubElement (categoryDefaultsElement, "keywordDefaults");
				if (oSubElement != null) {
	
					String str = oSubElement.getAttribute ("confidence");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setKeywordConf (str);
					}
	
					String strStyle = "";
					Boolean isStemmed = TefDefs.getBooleanXmlAttribute (oSubElement, "stem");
					if (isStemmed != null && !isStemmed) {
						strStyle = strStyle + "nostem;";
					}
	
					Boolean isOrdered = TefDefs.getBooleanXmlAttribute (oSubElement, "phraseOrderExact");
					if (isOrdered != null && !isOrdered) {
						strStyle = strStyle + "random;";
					}
	
					// Built the same way as the implied keyword style above, but stored as the
					// plain keyword style.
					oDfClass.setKeywordStyle (strStyle);
				}
	
				oSubElement = (Element) TefDefs.getFirstSubElement (categoryDefaultsElement, "evidencePropagation");
				if (oSubElement != null) {
	
					String str = oSubElement.getAttribute ("type");
					if (TefDefs.isXmlStringValid(str)) {
						// The propagation type read here is what processEvidence later uses as the
						// value of the inherited category-evidence element.
						oDfClass.setEvidencePropagationType (str);
					}
	
					str = oSubElement.getAttribute ("confidence");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setEvidencePropagationConf (str);
					}
				}
	
				oSubElement = (Element) TefDefs.getFirstSubElement (categoryDefaultsElement, "categoryEvidenceDefaults");
				if (oSubElement != null) {
	
					String str = oSubElement.getAttribute ("confidence");
					if (TefDefs.isXmlStringValid(str)) {
						oDfClass.setCategoryEvidenceConf (str);
					}
				}
	
				// The class is saved first and then cached in ClassInfo, so that categories
				// processed later in this run can find it through ClassInfo.getClassInfo.
				oDfClass.save();
				ClassInfo.putClassInfo (oDfClass);
				classAdded = true;
			}
			else {

				// An existing class is still cached, so categories in the file can refer to it,
				// but it is only warned about and does not count as added.
				ClassInfo.putClassInfo (oDfClass);
				LogUtil.warn (this, "Tef.Error.ClassExists", new String[] { strName }, null);
			}
		}
		catch (DfException e) {
			// A repository error while building a class stops all later class and category
			// creation through m_aborted.
			LogUtil.error (this, "Tef.Error.Exception", null, e);
			m_aborted = true;
		}
		LogUtil.debug (this, "Tef.Info.EndAddingClass", new String[] { strName }, null);
		return classAdded;
	}

	/**
	 * method which returns an object type (1 class, 2 taxonomy, 3 category, 0 otherwise)
	 */
	private static int getObjectType (Element oObject) {

		// The comparison uses the exact qualified tag name. Any other tag yields 0, which both
		// callers ignore.
		String strObject = oObject.getTagName();
		if (strObject.equals ("class")) {
			return 1;
		}
		else if (strObject.equals ("taxonomy")) {
			return 2;
		}
		else if (strObject.equals ("category")) {
			return 3;
		}
		return 0;
	}

	/**
	 * method which actually adds the categories
	 */
	private int addCategoryInternal (String strXPath, 
			Document oObjectDocument, 
			CategoryInfo oParentInfo, 
			boolean fBranch)  {

		NodeList oNodeList;
		
		try {
			// An XPath that fails to evaluate marks the import aborted and returns -1.
			oNodeList = TefDefs.getNodesFromXPath (oObjectDocument, strXPath);
		}
		catch (TransformerException e) {
			LogUtil.error (this, "Tef.Error.Exception", null, e);
			m_aborted = true;
			return -1;
		}

		int createdCount = 0 ;
		LogUtil.debug (this, "Tef.Info.XPathObjectsFound", new String[] { Integer.toString (oNodeList.getLength()),strXPath }, null);

		for (int i = 0; i < oNodeList.getLength(); i++) {

			Node oNode = oNodeList.item (i);
			short iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {

				Element oObject = (Element) oNode;
				int iObjectType = getObjectType (oObject);

				// Name and class name are read only for the log messages below.
				String strName = oObject.getAttribute ("name");
				String strClassName = oObject.getAttribute ("className");  
				String strBranch = Boolean.toString (fBranch);

				/*
				 * Initialize the progress counters
				 */
				Map <String, Integer> oProgress = new HashMap <String, Integer> ();
				// A fresh counter map per matched element makes the logged counts cover that
				// element and, when branch is true, all of its descendants.
				Integer oCategoryAdded      = 0; 
				Integer oCategoryLinkAdded  = 0; 
				Integer oCategorySkipped    = 0; 
				Integer oCategoryLinkSkipped= 0; 
				Integer oCategoryUnfinished = 0; 

				oProgress.put ("category",0);
				oProgress.put ("categoryLink",0);
				oProgress.put ("categorySkipped",0);
				oProgress.put ("categoryLinkSkipped",0);
				oProgress.put ("categoryUnfinished",0);

				// Class elements and unknown tags reach the default branch and add nothing, though
				// their zero "category" counter is still summed below.
				switch (iObjectType) {

				case 2: // taxonomy

					LogUtil.debug (this, "Tef.Info.BeginAddingTaxonomy", 
							new String[] { strName, strClassName, strBranch }, null);

					// Whether the object becomes a taxonomy depends on oParentInfo being null, not
					// on this tag. The tag chooses only the log messages, so a category element
					// matched through addTaxonomy is created as a taxonomy.
					addCategoryInternal2 (oObject, oParentInfo, oProgress,fBranch);

					oCategoryAdded       = oProgress.get ("category"); 
					oCategoryLinkAdded   = oProgress.get ("categoryLink");
					oCategorySkipped     = oProgress.get ("categorySkipped");

					oCategoryLinkSkipped = oProgress.get ("categoryLinkSkipped");
					oCategoryUnfinished  = oProgress.get ("categoryUnfinished");

					LogUtil.debug ( this, "Tef.Info.EndAddingTaxonomy",
							new String[] {strName, strClassName, oCategoryAdded.toString(), 
							oCategoryLinkAdded.toString(), oCategorySkipped.toString(), 
							oCategoryLinkSkipped.toString(), oCategoryUnfinished.toString() }, 
							null);
					break;

				case 3: // category

					LogUtil.debug (  this, "Tef.Info.BeginAddingCategory", 
							new String[] { strName, strClassName, strBranch }, null);

					addCategoryInternal2 (oObject, oParentInfo, oProgress,fBranch);

					oCategoryAdded       = oProgress.get("category");
					oCategoryLinkAdded   = oProgress.get("categoryLink"); 
					oCategorySkipped     = oProgress.get("categorySkipped");
					oCategoryLinkSkipped = oProgress.get("categoryLinkSkipped");
					oCategoryUnfinished  = oProgress.get("categoryUnfinished");

					LogUtil.debug(this, "Tef.Info.EndAddingCategory",
							new String[] {strName,
							strClassName, 
							oCategoryAdded.toString(), 
							oCategoryLinkAdded.toString(), 
							oCategorySkipped.toString(), 
							oCategoryLinkSkipped.toString(), 
							oCategoryUnfinished.toString() }, 
							null);
					break;

				default: 
					break;
				}
				// Sums the created objects, descendants included. For example, a taxonomy created
				// with three new child categories under branch true adds 4.
				createdCount += ((Integer) oProgress.get ("category")).intValue(); 
			}
		}
		return createdCount;
	}


	/**
	 * method which does the actual work of creation 
	 */
	private void addCategoryInternal2 (Element oCategory, 
			CategoryInfo oParentInfo, 
			Map<String, Integer> oProgress, 
			boolean fBranch)   {
		
		// After any failure the rest of the tree is skipped, so counts stop growing.
		if (m_aborted) return;
		
		boolean fIsTaxonomy = oParentInfo == null;
		// Taxonomies get no inherited class name, while categories are given their parent's. This
		// is how a child element can omit className.
		CategoryInfo oCategoryInfo = new CategoryInfo (oCategory, fIsTaxonomy ? null : oParentInfo.getClassName());
		String strClassName = oCategoryInfo.getClassName();

		try {

			String strParentId;
			if (fIsTaxonomy) {

				// Taxonomies are linked under the folder at the configured root category path.
				IDfFolder oFolder = m_session.getFolderByPath (m_taxonomyLocation);
				strParentId = oFolder.getId ("r_object_id").getId();
			}
			else {

				// When recursing, the parent's id was already set at the end of its own creation.
				// Only a parent passed in by the caller may still need a repository lookup.
				strParentId = oParentInfo.getCategoryId();
				
				// if the parent is not resolved yet no id is associated to it,
				// so look it up in the docbase
				if (strParentId == null) {
					// A parent that cannot be resolved skips this category, and through m_aborted
					// the rest of the import too.
					if (oParentInfo.generateId (m_session) != 0) {
						LogUtil.error ( this, "Tef.Error.NoParentForCategory", 
								new String[] { oCategoryInfo.getName(),
								oCategoryInfo.getClassName()}, 
								null);
						TefDefs.incrementProgressValue(oProgress,"categorySkipped");
						m_aborted = true;
						return;
					}
					else {
						strParentId = oParentInfo.getCategoryId();
					}
				}
			}
			
			// The status decides what happens next: 3 means the category already exists and is
			// skipped, 1 means its class is unknown and the import aborts, and any other status
			// creates it.
			int iCategoryStatus = oCategoryInfo.generateId (m_session);
			switch (iCategoryStatus) {

			// An existing category is skipped together with its whole subtree. Its children and
			// links are not visited even when branch is true.
			case 3: // the category already exists
				TefDefs.incrementProgressValue(oProgress,"categorySkipped");
				return;

			case 1: // class not found

				LogUtil.error(	this, "Tef.Error.NoClassForCategory",
								new String[] { oCategoryInfo.getName(),
											   oCategoryInfo.getClassName()}, 
								null);

				TefDefs.incrementProgressValue(oProgress, "categorySkipped");
				m_aborted = true;
				return;
				
			default:

				// The class info comes from the ClassInfo cache, which addClass fills.
				ClassInfo oClassInfo = ClassInfo.getClassInfo (strClassName);
				String strType = oCategory.getAttribute ("type");

				// A type attribute on the element overrides the configured default object type.
				// Taxonomies and categories each have their own default.
				if (! TefDefs.isXmlStringValid(strType)) {

					if (fIsTaxonomy) {

						strType = m_defaultTaxonomyType;
					}
					else {

						strType = m_defaultCategoryType;
					}
				}

				ICategory oDfCategory = (ICategory) m_session.newObject (strType);
				oDfCategory.setId ("class_id", oClassInfo.getId());
				oDfCategory.setString ("object_name", oCategoryInfo.getName());

				if (fIsTaxonomy) {

					// The taxonomyVersion attribute is copied as it stands, even when it is empty.
					String str = oCategory.getAttribute ("taxonomyVersion"); 
					oDfCategory.setString ("taxonomy_version", str);
				}

				// Details such as title, owners, operations, languages and extended attributes are
				// applied before the definition, and both happen before the object is saved.
				processCategoryDetails (oCategory, oDfCategory, oClassInfo);

				// False means some category evidence named a category that does not exist yet. The
				// category is still linked and saved without a definition, and its element is
				// queued so close() can build the definition later.
				if (! processCategoryDefinition (oCategory, oDfCategory, fIsTaxonomy, oClassInfo, false, m_session, this)) {

					if (! TefDefs.isXmlStringValid(oCategory.getAttribute("className"))) {

						String str = oClassInfo.getName();
						if (TefDefs.isXmlStringValid(str)) {

							// close() rebuilds this category's CategoryInfo without a parent class
							// name, so the resolved class name is written into the element for
							// that retry.
							oCategory.setAttribute("className", str);
						}
					}

					// The current thresholds are captured with the element, because a taxonomy
					// processed later in this run may change the fields before close() runs.
					oCategory.setUserData ("defaultThresholds", new int[] { m_defaultCandidateThreshold, m_defaultOnTargetThreshold }, null);
					m_unresolvedCatEvids.addElement(oCategory);
					TefDefs.incrementProgressValue(oProgress, "categoryUnfinished");
				}

				// The category is linked under its parent before the first save.
				oDfCategory.link (strParentId);
				oDfCategory.save();

				int iCategoryCount = TefDefs.incrementProgressValue(oProgress, "category");
				// Progress is logged on every hundredth created category, for example at the 100th
				// and the 200th.
				if (iCategoryCount % 100 == 0) {

					LogUtil.debug (this, "Tef.Info.ProcessingCategoriesStatus",
									new String[] { "" + iCategoryCount, 
									oCategoryInfo.getName(), 
									oCategoryInfo.getClassName() }, 
									null);
				}

				// Storing the new id lets children resolve their parent without a repository
				// lookup.
				oCategoryInfo.setCategoryId (oDfCategory.getId ("r_object_id").getId());

				/*
				 * Add the child categories and categoryLinks
				 */
				if (fBranch) {

					// Child categories are all created before any of this element's links are
					// processed, so a link naming a category created in this subtree resolves at
					// once instead of being deferred.
					NodeList oNodeList = TefDefs.getSubElements(oCategory, "category");
					int iCount = oNodeList.getLength();

					for (int i = 0; i < iCount; i++) {

						Node oNode = oNodeList.item(i);
						short iType = oNode.getNodeType();

						if (iType == Node.ELEMENT_NODE) {

							Element oSubCategory = (Element) oNode;
							// Recursion always passes branch true, so the depth of creation
							// follows the XML nesting.
							addCategoryInternal2 (oSubCategory, oCategoryInfo, oProgress, true);
						}
					}

					oNodeList = TefDefs.getSubElements(oCategory, "categoryLink");
					iCount = oNodeList.getLength();

					for (int i = 0; i < iCount; i++) {

						Node oNode = oNodeList.item(i);
						short iType = oNode.getNodeType();

						if (iType == Node.ELEMENT_NODE) {

							Element oCategoryLink = (Element) oNode;
							addCategoryLink (oCategoryLink, oCategoryInfo, oProgress);
						}
					}
				}
				
				break;
			}	
		}
		catch (DfException e) {

			// A repository error skips this category and its subtree, and marks the whole import
			// as aborted.
			LogUtil.error (this, "Tef.Error.ExceptionDuringCategory", 
							new String[] { oCategoryInfo.getName(),
							   	   		   oCategoryInfo.getClassName()}, 
							   	   		   e);
			
			TefDefs.incrementProgressValue(oProgress, "categorySkipped");
			m_aborted = true;
		}	
	}

	/**
	 * A link element makes an already existing category appear under a second parent as well. It
	 * does not create a category.
	 */
	private void addCategoryLink( Element oCategoryLink, CategoryInfo oParentInfo, Map<String, Integer> oProgress)  {

		// The link inherits the parent's class name, as a child category does.
		CategoryInfo oCategoryInfo = new CategoryInfo (oCategoryLink, oParentInfo.getClassName());
		int iCategoryStatus = oCategoryInfo.generateId (m_session);

		switch (iCategoryStatus) {

		case 1: // no class found

			LogUtil.error ( this, "Tef.Error.NoClassForCategory",
							new String[] { oCategoryInfo.getName(),
										   oCategoryInfo.getClassName()}, null);
			TefDefs.incrementProgressValue(oProgress, "categoryLinkSkipped");
			m_aborted = true;
			return;

		// The target does not exist yet. It may be created later in this run, so the link is
		// queued for close() and not counted now.
		case 2: // no such object, retried on close
			
			m_unresolvedCatLinks.addElement (new CategoryLinkInfo (oParentInfo, oCategoryInfo));
			LogUtil.debug (this, "Tef.Warning.CatlinkReattempt",
							new String[] { oCategoryInfo.getName(),
										   oCategoryInfo.getClassName()}, null);
			return;

		// A duplicate link is counted as skipped and is not an error.
		case 3: // duplicate
			
			TefDefs.incrementProgressValue(oProgress, "categoryLinkSkipped");
			return;

		default:

			// The target was resolved, so the link is made at once through the same routine that
			// close() uses for deferred links.
			addCategoryLink2 (new CategoryLinkInfo (oParentInfo, oCategoryInfo), m_session, oProgress);
			return;	
		}
	}

	/**
	 * Called both for links made right away and for links retried in close(), with ids resolved
	 * lazily either way.
	 */
	private void addCategoryLink2 (CategoryLinkInfo oCategoryLinkInfo, 
								   IDfSession oDfSession, 
								   Map<String, Integer> oProgress) {

		// A parent id may still be missing when the link was queued before its parent had an id.
		// determineParentId fills it in from the repository.
		String strParentId = oCategoryLinkInfo.getParent().getCategoryId();
		if (strParentId == null) {

			oCategoryLinkInfo.determineParentId (oDfSession);

			strParentId = oCategoryLinkInfo.getParent().getCategoryId();
			if (strParentId == null) {

				LogUtil.error(	this, "Tef.Error.CannotCatlinkDueToParent",
								new String[] { oCategoryLinkInfo.getChild().getName(),
											   oCategoryLinkInfo.getChild().getClassName()}, 
								null);

				TefDefs.incrementProgressValue(oProgress, "categoryLinkSkipped");
				m_aborted = true;
				return;
			}
		}

		// A deferred link's target is looked up again here, because it may have been created after
		// the link was queued.
		String strChildId = oCategoryLinkInfo.getChild().getCategoryId();
		if (strChildId == null) {

			oCategoryLinkInfo.determineChildId (oDfSession);

			strChildId = oCategoryLinkInfo.getChild().getCategoryId();
			if (strChildId == null) {

				LogUtil.error(	this, "Tef.Error.CannotCatlinkDueToChild",
								new String[] { oCategoryLinkInfo.getChild().getName(),
											   oCategoryLinkInfo.getChild().getClassName()}, null);

				TefDefs.incrementProgressValue(oProgress, "categoryLinkSkipped");
				m_aborted = true;
				return;
			}
		}

		try {

			// The target category is fetched by id, gets the parent as an additional link, and is
			// saved.
			IDfFolder oDfCategory = (IDfFolder)oDfSession.getObject (new DfId (strChildId));
			oDfCategory.link (strParentId);
			oDfCategory.save();

			TefDefs.incrementProgressValue(oProgress, "categoryLink");
		}
		catch (DfException e) {

			// The error message names the parent category and its class.
			String catName = (String) oCategoryLinkInfo.getParent().getName();
			String className = (String) oCategoryLinkInfo.getParent().getClassName();
			LogUtil.error ( this, "Tef.Error.ExceptionDuringCategoryLink", new String[] { catName, className}, null);

			TefDefs .incrementProgressValue(oProgress, "categoryLinkSkipped");      
			m_aborted = true;
		}
	}

	/**
	 * Creates the element from the given set but does not add it, so the caller decides whether it
	 * joins the set.
	 */
	private static IEvidenceElement createKeywordElement (IEvidenceSet oDfEvidenceSet, 
														 String strName, 
														 String strConfidence, 
														 boolean fIsStem, 
														 boolean fIsPhraseExact)  {

		IEvidenceElement oDfKeywordElement = oDfEvidenceSet.newEvidenceElement();

		oDfKeywordElement.setType ("keyword");
		oDfKeywordElement.setValue (strName);
		oDfKeywordElement.setConfidence (strConfidence);
		oDfKeywordElement.setKeywordStemmed (fIsStem);
		oDfKeywordElement.setKeywordPhraseOrderExact (fIsPhraseExact);
		return oDfKeywordElement;
	}

	private static IEvidenceElement createCategoryEvidenceElement (IEvidenceSet oDfEvidenceSet, 
																  String strId, 
																  String strConfidence)  {

		IEvidenceElement oDfCategoryEvidenceElement = oDfEvidenceSet.newEvidenceElement();

		oDfCategoryEvidenceElement.setType ("category");
		oDfCategoryEvidenceElement.setValue (strId);
		oDfCategoryEvidenceElement.setConfidence (strConfidence);

		return oDfCategoryEvidenceElement;
	}

	/*
	 * Build and set the definition of a category; returns false if its
	 * category evidence could not be resolved yet
	 */
	private boolean processCategoryDefinition(Element oCategory,
			ICategory oDfCategory,
			boolean fIsTaxonomy,
			ClassInfo oClassInfo,
			boolean fFinalAttempt,
			IDfSession oDfSession,
			TefImporterImpl currentTefImporter) 
	throws DfException {
		// The definition type starts as "none" and becomes "simple" once it gets qualifiers or any
		// evidence set.
		ICategoryDefinition oDfCategoryDefinition = oDfCategory.newCategoryDefinition();
		oDfCategoryDefinition.setDefinitionType("none");

		Integer oCandidateThreshold = null;
		Integer oOnTargetThreshold = null;
		String language_info = null;

		Element oDefinitionElement = (Element) TefDefs.getFirstSubElement(oCategory, "definition");

		if (oDefinitionElement != null) {
			oCandidateThreshold = TefDefs.getIntegerXmlAttribute(oDefinitionElement, "candidateThreshold");
			oOnTargetThreshold = TefDefs.getIntegerXmlAttribute(oDefinitionElement, "onTargetThreshold");
			language_info = oDefinitionElement.getAttribute("keywordLanguage");
		}


		// Missing thresholds default to 0 for taxonomies and to the importer's current defaults
		// for categories. For example, a category without candidateThreshold under a taxonomy
		// whose own value is 40 gets 40.
		if (oCandidateThreshold == null) {
			oCandidateThreshold = (fIsTaxonomy) 
				? 0
					: currentTefImporter.m_defaultCandidateThreshold;
		}

		if (oOnTargetThreshold == null) {
			oOnTargetThreshold = (fIsTaxonomy) 
				? 0 
						: currentTefImporter.m_defaultOnTargetThreshold;
		}

		oDfCategoryDefinition.setCandidateThreshold(oCandidateThreshold);
		oDfCategoryDefinition.setOnTargetThreshold(oOnTargetThreshold);

		if (TefDefs.isXmlStringValid(language_info)) {
			oDfCategory.setString("language_code",language_info);
		}

		// A taxonomy's thresholds become the defaults for the categories processed after it in
		// this run. This is how a taxonomy with onTargetThreshold 70 hands 70 down to its
		// categories.
		if (fIsTaxonomy) {
			currentTefImporter.m_defaultCandidateThreshold = oCandidateThreshold;
			currentTefImporter.m_defaultOnTargetThreshold = oOnTargetThreshold;			
		}

		// False comes only from processEvidence. The qualifiers are then not read and the
		// definition is not attached to the category.
		if (processEvidence(oCategory, oDefinitionElement, oDfCategoryDefinition, oClassInfo, oDfSession, fFinalAttempt, fIsTaxonomy) == false) {
			return false;
		}

		// Qualifiers are read from the qualifiers/qualifier elements inside the definition
		// element.
		NodeList oNodeList = TefDefs.getSubElementsFromReadabilityTag (oDefinitionElement, "qualifiers", "qualifier");
		int iCount = oNodeList.getLength();

		IQualifierSet oDfQualifierSet = oDfCategoryDefinition.newQualifierSet();
		boolean fIsQualifierDefinitionEmpty = true;

		for (int i = 0; i < iCount; i++) {
			Node oQualifierNode = oNodeList.item(i);
			short iType = oQualifierNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				IQualifier oDfQualifier = oDfQualifierSet.newQualifier();
				Element oQualifierElement = (Element) oQualifierNode;

				// A qualifier needs tag, operation and value. The first one missing logs an error
				// and marks the import aborted, and that qualifier is dropped, while the others
				// are still processed.
				String str = oQualifierElement.getAttribute("tag");
				if (TefDefs.isXmlStringValid(str)) {
					oDfQualifier.setTag(str);

					str = oQualifierElement.getAttribute("operation");
					if (TefDefs.isXmlStringValid(str)) {
						oDfQualifier.setOperation(str);

						str = oQualifierElement.getAttribute("value");
						if (TefDefs.isXmlStringValid(str)) {
							oDfQualifier.setValue(str);
							oDfQualifierSet.addQualifier(oDfQualifier);
							fIsQualifierDefinitionEmpty = false;
						}
						else {
							LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidValueTag", 
									new String[] { oDfCategory.getObjectName(), oClassInfo.getName()}, null);
							m_aborted = true;
						}
					}
					else {
						LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidOperationTag", 
								new String[] { oDfCategory.getObjectName(), oClassInfo.getName()}, null);
						m_aborted = true;
					}
				}
				else {
					LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidQualifierTag", 
							new String[] { oDfCategory.getObjectName(), oClassInfo.getName()}, null);
					m_aborted = true;
				}
			}
		}

		// The qualifier set is attached only if at least one complete qualifier was read.
		if (! fIsQualifierDefinitionEmpty) {
			oDfCategoryDefinition.setQualifiers(oDfQualifierSet);
			oDfCategoryDefinition.setDefinitionType("simple");
		}

		// The definition replaces the category's definition even when it carries only thresholds
		// and stays of type "none".
		oDfCategory.setDefinition(oDfCategoryDefinition);

		return true;
	}


	/**
	 * Returns false either when resolution is deferred (not the final attempt) or when some
	 * category evidence could not be found on the final attempt.
	 */
	private boolean processEvidence(Element oCategoryElement,
			Element definition,
			ICategoryDefinition oDfCategoryDefinition,
			ClassInfo oClassInfo,
			IDfSession oDfSession,
			boolean fFinalAttempt,
			boolean fIsTaxonomy)
	{

		boolean fIsEvidenceDefinitionEmpty = true;
		boolean fSuccess = true;

		String strImpliedKeyword = "";
		String strEvidencePropagation = "";

		Element oEvidenceElement = (Element) TefDefs.getFirstSubElement(definition, "evidence");

		// Taxonomies carry no evidence. An evidence element on one is warned about, ignored, and
		// counted as success.
		if (fIsTaxonomy) {

			if (oEvidenceElement != null) {

				LogUtil.warn (TefImporterImpl.class, "Tef.Warning.IgnoringEvidence",
						new String[] { oCategoryElement.getAttribute("name"), oClassInfo.getName() }, null);

			}
			return fSuccess;
		}	

		if (oEvidenceElement != null) {

			strImpliedKeyword = oEvidenceElement.getAttribute("impliedKeyword");
			strEvidencePropagation = oEvidenceElement.getAttribute("evidencePropagation");
		}


		// The implied keyword and propagation confidences fall back to the class-level values when
		// the evidence element omits them or is absent.
		if (!TefDefs.isXmlStringValid(strImpliedKeyword)) {

			if (fIsTaxonomy)
				strImpliedKeyword = "off";
			else
				strImpliedKeyword = oClassInfo.getImpliedKeywordConf();
		}
		if (!TefDefs.isXmlStringValid(strEvidencePropagation)) {	
			// taxonomies default to "off"
			if (fIsTaxonomy)
				strEvidencePropagation = "off";
			else 
				strEvidencePropagation = oClassInfo.getEvidencePropConf();
		}

		// The first evidence set collects the inherited elements and is reused for the first
		// explicit evidenceSet element, so the two merge.
		IEvidenceSet oDfFirstEvidenceSet = oDfCategoryDefinition.newEvidenceSet();
		boolean fHasInheritedEvidence = false;

		// Unless the implied keyword confidence is "off", an "@implied" keyword element goes into
		// the first evidence set. It uses the class's implied-keyword stemming and phrase-order
		// settings.
		if (!strImpliedKeyword.equals("off")) {

			IEvidenceElement oDfImpliedKeywordElement = createKeywordElement(oDfFirstEvidenceSet,
					"@implied",
					strImpliedKeyword,
					oClassInfo.isImpliedKeywordStem(),
					oClassInfo.isImpliedKeywordPhraseOrderExact());
			oDfFirstEvidenceSet.add(oDfImpliedKeywordElement);
			fHasInheritedEvidence = true;
		}

		// Propagation is added only when both the category's confidence and the class's
		// propagation type are something other than "off". The type becomes the element's value.
		if (!strEvidencePropagation.equals("off")) {

			String strEvidencePropagationType = oClassInfo.getEvidencePropType();

			if (!strEvidencePropagationType.equals("off")) {

				IEvidenceElement oDfCategoryEvidenceElement = createCategoryEvidenceElement(oDfFirstEvidenceSet,
						strEvidencePropagationType,
						strEvidencePropagation);
				oDfFirstEvidenceSet.add(oDfCategoryEvidenceElement);
				fHasInheritedEvidence = true;
			}
		}

		Element oEvidenceSetElement;
		NodeList oEvidenceSetNodeList = TefDefs.getSubElements(oEvidenceElement, "evidenceSet");

		int iCount = oEvidenceSetNodeList.getLength();

		// With no evidenceSet elements, the first set is added only if it holds inherited
		// evidence. Otherwise the definition keeps no evidence at all.
		if ((iCount == 0) && fHasInheritedEvidence) {

			oDfCategoryDefinition.addEvidenceSet(oDfFirstEvidenceSet);
			fIsEvidenceDefinitionEmpty = false;
		}

		for (int i = 0; i < iCount; i++) {

			Node oEvidenceSetNode = oEvidenceSetNodeList.item(i);
			short iType = oEvidenceSetNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				IEvidenceSet oDfEvidenceSet;
				oEvidenceSetElement = (Element) oEvidenceSetNode;

				// Index 0 reuses the set that already holds the inherited implied-keyword and
				// propagation elements.
				if (i == 0) {
					oDfEvidenceSet = oDfFirstEvidenceSet;
				}
				else {
					oDfEvidenceSet = oDfCategoryDefinition.newEvidenceSet();
				}

				NodeList oEvidenceElementNodeList = TefDefs.getSubElements(oEvidenceSetElement,"keyword");
				int jCount = oEvidenceElementNodeList.getLength();

				for (int j = 0; j < jCount; ++j) {

					Node oKeywordNode = oEvidenceElementNodeList.item(j);
					iType = oKeywordNode.getNodeType();

					if (iType == Node.ELEMENT_NODE) {

						Element oKeywordElement = (Element) oKeywordNode;

						// A keyword without a name logs an error, marks the import aborted and is
						// left out, while the other keywords still go in.
						String strName = oKeywordElement.getAttribute("name");
						if (!TefDefs.isXmlStringValid(strName)) {	
							LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidKeyword",
									new String[] { oCategoryElement.getAttribute("name"), oClassInfo.getName() }, null);
							m_aborted = true;
						}
						else {	
							String strConfidence = oKeywordElement.getAttribute("confidence");
							// Without its own confidence, a keyword takes the class keyword
							// confidence. A confidence of "off" leaves the keyword out entirely.
							if (!TefDefs.isXmlStringValid(strConfidence)) {
								strConfidence = oClassInfo.getKeywordConf();
							}

							if (!strConfidence.equals("off")) {

								// An explicit stem or phraseOrderExact attribute wins over the
								// class default, in either direction.
								Boolean stemAttributeValue = TefDefs.getBooleanXmlAttribute(oKeywordElement, "stem");
								boolean fIsStem;
								if (stemAttributeValue != null) {
									fIsStem = stemAttributeValue;
								}
								else {

									fIsStem = oClassInfo.isKeywordStem();
								}

								Boolean phraseOrderExactAttribueValue = TefDefs.getBooleanXmlAttribute(oKeywordElement, "phraseOrderExact");
								boolean fIsPhraseExact;
								if (phraseOrderExactAttribueValue != null) {
									fIsPhraseExact = phraseOrderExactAttribueValue;
								}
								else {
									fIsPhraseExact = oClassInfo.isKeywordPhraseOrderExact();
								}

								IEvidenceElement oDfKeywordElement = createKeywordElement(oDfEvidenceSet,
										strName,
										strConfidence,
										fIsStem,
										fIsPhraseExact);
								oDfEvidenceSet.add(oDfKeywordElement);
							}
						}	
					}
				}


				/*
				 *  Complete the evidenceSet with category evidence elements
				 */

				oEvidenceElementNodeList = TefDefs.getSubElements(oEvidenceSetElement,"categoryEvidence");
				jCount = oEvidenceElementNodeList.getLength();

				for (int j = 0; j < jCount; j++) {

					Node oCategoryEvidenceNode = oEvidenceElementNodeList.item(j);
					iType = oCategoryEvidenceNode.getNodeType();

					if (iType == Node.ELEMENT_NODE) {
						String strId;
						Element oCategoryEvidenceElement = (Element) oCategoryEvidenceNode;

						String strName = oCategoryEvidenceElement.getAttribute("name");

						// "@parent" and "@child" go in as literal values. Every other name is
						// resolved to a category id.
						if (! (strName.equals("@parent") || strName.equals("@child"))) {

							String strClassName = oCategoryEvidenceElement.getAttribute("className");
							// Without a className attribute, the evidence target is looked up in
							// the current category's class.
							if (!TefDefs.isXmlStringValid(strClassName)) {
								strClassName = oClassInfo.getName();
							}

							CategoryInfo oCategoryEvidenceInfo = new CategoryInfo(strName, strClassName);

							// Any status other than 0 means the named category could not be found.
							int iStatus = oCategoryEvidenceInfo.generateId(oDfSession);

							if (iStatus != 0) {

								// On the final attempt the failure is recorded and only this
								// evidence is dropped, so the rest still go in. On an earlier
								// attempt the whole definition is deferred at once by returning
								// false.
								if (fFinalAttempt) {
									LogUtil.error (TefImporterImpl.class, "Tef.Error.NoCategoryEvidence",
											new String[] { oCategoryElement.getAttribute("name"), oClassInfo.getName() }, null);
									fSuccess = false;
									m_aborted = true;
									continue;
								}
								else {
									LogUtil.warn ( TefImporterImpl.class, "Tef.Warn.CatevidenceReattempt",
											new String[] { oCategoryElement.getAttribute("name"), oClassInfo.getName() }, null);
									return false;
								}
							}	
							strId = oCategoryEvidenceInfo.getCategoryId();
						}
						else {
							strId = strName;
						}

						String strConfidence = oCategoryEvidenceElement.getAttribute("confidence");
						// Confidence falls back to the class's category-evidence confidence, and
						// "off" leaves the element out.
						if (!TefDefs.isXmlStringValid(strConfidence)) {
							strConfidence = oClassInfo.getCatEvidenceConf();
						}

						if (!strConfidence.equals("off")) {
							IEvidenceElement oDfCategoryEvidenceElement = createCategoryEvidenceElement(oDfEvidenceSet,
									strId, 
									strConfidence);
							oDfEvidenceSet.add(oDfCategoryEvidenceElement);
						}
					}
				}
				// Only non-empty sets are added. For example, a set whose keywords are all "off"
				// is dropped, unless it is the first set and holds inherited elements.
				if (!oDfEvidenceSet.getEvidence().isEmpty()) {
					oDfCategoryDefinition.addEvidenceSet(oDfEvidenceSet);
					fIsEvidenceDefinitionEmpty = false;
				}
			}
		}

		// One added set of any kind turns the definition into "simple".
		if (!fIsEvidenceDefinitionEmpty)
			oDfCategoryDefinition.setDefinitionType("simple");

		return fSuccess;
	}

	/**
	 * Applies the details element to a new category: title, description, owners, allowed
	 * operations, translated names and extended attributes.
	 */
	private void processCategoryDetails (Element oCategory, ICategory oDfCategory, ClassInfo oClassInfo)
		throws DfException
	{
		Element oElement;
		NodeList oNodeList;
		int iCount;

		Element detailsElement = (Element) TefDefs.getFirstSubElement(oCategory, "details");
		if (detailsElement != null) {

			String str = detailsElement.getAttribute("title");
			if (TefDefs.isXmlStringValid(str)) {

				oDfCategory.setTitle(str);
			}
		}
		// The description is looked up under the details element, so it is read only from there.
		oElement = (Element) TefDefs.getFirstSubElement(detailsElement, "description");

		if (oElement != null) {

			Text oText = TefDefs.getFirstTextFromElement(oElement);

			if (oText != null) {

				String str = oText.getNodeValue();
				if (TefDefs.isXmlStringValid(str)) {

					oDfCategory.setDescription(str);
				}
			}
		}

		// The owner index advances only for valid names, so owners are stored without gaps. For
		// example, names "a", "" and "b" land at indexes 0 and 1.
		int ownerIndex = 0;
		oNodeList = TefDefs.getSubElementsFromReadabilityTag (detailsElement, "owners", "owner");
		iCount = oNodeList.getLength();

		for (int i = 0; i < iCount; i++) {
			Node ownerNode = oNodeList.item(i);
			short iType = ownerNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				Element ownerElement = (Element) ownerNode;
				String str = ownerElement.getAttribute("name");
				if (TefDefs.isXmlStringValid(str)) {
					oDfCategory.setRepeatingString ("category_owner", ownerIndex, str);
					ownerIndex++;
				}
			}
		}

		oNodeList = TefDefs.getSubElementsFromReadabilityTag (detailsElement, "operations", "operation");
		iCount = oNodeList.getLength();
		// Operations are collected first and set in one call, and only if at least one valid type
		// was found.
		Vector<String> oOperations = new Vector<String> (iCount);

		for (int i = 0; i < iCount; ++i) {

			Node oOperationNode = oNodeList.item(i);
			short iType = oOperationNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				Element oOperationElement = (Element) oOperationNode;

				String str = oOperationElement.getAttribute("type");
				if (TefDefs.isXmlStringValid(str)) {
					oOperations.addElement(str);
				}
			}
		}

		oOperations.trimToSize();
		if (! oOperations.isEmpty()) {
			oDfCategory.setAllowedOperations(oOperations);
		}

		oNodeList = TefDefs.getSubElementsFromReadabilityTag (detailsElement, "languageInfo", "supportedLanguage");
		iCount = oNodeList.getLength();

		if (iCount > 0) {

			// Translations are added to the category's existing language info, which is then set
			// back on the category.
			ILanguageInfo oDfLanguageInfo = oDfCategory.getLanguageInfo();

			for (int i = 0; i < iCount; ++i) {

				Node oLanguageNode = oNodeList.item(i);
				short iType = oLanguageNode.getNodeType();

				if (iType == Node.ELEMENT_NODE) {

					Element oLanguageElement = (Element) oLanguageNode;
					String strLanguageCode = oLanguageElement.getAttribute("languageCode");

					// A language entry missing its code or its translated name logs an error and
					// marks the import aborted, while the other entries are still added.
					if (!TefDefs.isXmlStringValid(strLanguageCode)) {

						LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidLanguageCode",
								new String[] { oDfCategory.getObjectName(), oClassInfo.getName() }, null);

						m_aborted = true;
					}
					else {

						String strTranslatedName = oLanguageElement.getAttribute("translatedName");
						if (!TefDefs.isXmlStringValid(strTranslatedName)) {

							LogUtil.error (TefImporterImpl.class, "Tef.Error.InvalidTranslatedName",
									new String[] { oDfCategory.getObjectName(), oClassInfo.getName() }, null);

							m_aborted = true;
						}
						else {
							oDfLanguageInfo.addLanguageData(strLanguageCode, strTranslatedName);
						}
					}
				}
			}
			oDfCategory.setLanguageInfo(oDfLanguageInfo);
		}

		oNodeList = TefDefs.getSubElementsFromReadabilityTag (detailsElement, "extended_attributes", "attribute");
		iCount = oNodeList.getLength();

		if (iCount > 0) {

			// Extended attribute names are checked against the category's object type before any
			// value is written.
			IDfType oCatType = oDfCategory.getType();
			for (int i = 0; i < iCount; ++i) {
			  
				Node oAttributeNode = oNodeList.item(i);
				short iType = oAttributeNode.getNodeType();

				if (iType == Node.ELEMENT_NODE) {

					Element oAttributeElement = (Element) oAttributeNode;
					String strName = oAttributeElement.getAttribute("name");
					int iIndex = oCatType.findTypeAttrIndex(strName);

					// An attribute the type does not define logs an error, marks the import
					// aborted and is skipped.
					if (iIndex == -1) {

						LogUtil.error (TefImporterImpl.class, "Tef.Error.UnknownAttr",
									   new String[] { oDfCategory.getObjectName(), oClassInfo.getName(), strName }, 
									   null);

						m_aborted = true;
					}
					else {
						NodeList oValueList = TefDefs.getSubElements(oAttributeElement, "value");
						int iValueListCount = oValueList.getLength();
						if (iValueListCount > 0) {

							IDfAttr oAttr = oCatType.getTypeAttr(iIndex);
							// A single-valued attribute takes only the first value element, and
							// any others are ignored.
							if (! oAttr.isRepeating()) {

								iValueListCount = 1;
							}

							for (int j = 0; j < iValueListCount; ++j) {

								Node oValueNode = oValueList.item(j);
								if (oValueNode.getNodeType() == Node.ELEMENT_NODE) {
									int iValueIndex;

									// A repeating attribute appends at its current value count,
									// while a single one is written at index 0. For example, a
									// repeating attribute already holding two values gets the new
									// one at index 2.
									if (oDfCategory.isAttrRepeating(strName)) {
										iValueIndex = oDfCategory.getValueCount(strName);
									}
									else {
										iValueIndex = 0;
									}

									Element oValueElement = (Element) oValueNode;
									// A value element without text is written as an empty string.
									String strValue = "";
									Text oText = TefDefs.getFirstTextFromElement(oValueElement);

									if (oText != null) {

										strValue = oText.getNodeValue();
									}

									switch (oAttr.getDataType()) {

									case IDfAttr.DM_BOOLEAN:

										// Boolean.valueOf yields true only for "true", ignoring
										// case. Any other text becomes false.
										boolean fValue = (Boolean.valueOf (strValue)).booleanValue();
										oDfCategory.setRepeatingBoolean (strName, iValueIndex, fValue);
										break;

									case IDfAttr.DM_INTEGER:

										try {
											int iValue = (Integer.valueOf (strValue)).intValue();
											oDfCategory.setRepeatingInt(strName, iValueIndex, iValue);
										}
										catch (NumberFormatException e) {
											LogUtil.error (TefImporterImpl.class, "Tef.Error.Exception", null, e);
											m_aborted = true;
										}
										break;

									case IDfAttr.DM_STRING:

										oDfCategory.setRepeatingString(strName, iValueIndex, strValue);
										break;

									case IDfAttr.DM_ID:

										IDfId idValue = new DfId (strValue);
										oDfCategory.setRepeatingId(strName, iValueIndex, idValue);
										break;

									case IDfAttr.DM_TIME:

										Date oDate = null;
										// The literal "nulldate" produces a DfTime built from a
										// null Date. Any other text goes through Date(String), and
										// a parse failure skips the value and marks the import
										// aborted.
										if (!strValue.equals ("nulldate")) {

											try {
												oDate = new Date(strValue);
											}
											catch (IllegalArgumentException e) {
												LogUtil.error (TefImporterImpl.class, "Tef.Error.Exception", null, e);
												m_aborted = true;
												break;
											}
										}
										IDfTime tValue = new DfTime (oDate);
										oDfCategory.setRepeatingTime (strName, iValueIndex, tValue);
										break;

									case IDfAttr.DM_DOUBLE:

										try {
											// Text that is not a valid number logs an error, marks
											// the import aborted and leaves the attribute unset.
											double dValue = (new Double (strValue)).doubleValue();
											oDfCategory.setRepeatingDouble (strName, iValueIndex, dValue);
										}
										catch (NumberFormatException e) {
											LogUtil.error (TefImporterImpl.class, "Tef.Error.Exception", null, e);
											m_aborted = true;
										}
										break;

									default:

										// An attribute data type not handled above is logged with
										// its numeric type and marks the import aborted.
										LogUtil.error (TefImporterImpl.class, "Tef.Error.UnknownType",
												       new String[] { oDfCategory.getObjectName(), oClassInfo.getName(), strName, String.valueOf(oAttr.getDataType()) },
												       null);
										m_aborted = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Resolves the parent in the repository, then takes the first taxonomy the taxonomy manager
	 * lists for it, and copies that taxonomy's definition thresholds into the default fields.
	 */
	private void setDefaultThresholdsForCategoryBranch(CategoryInfo parentInfo) throws DfException
	{
    	// retrieve default candidate and on target threshold for the current parent
        if (parentInfo.generateId(m_session) != 0 ) { 
        	// something went wrong
        	throw new CiException("Can't find category parent in docbase.");
        }
        
		// If the parent belongs to several taxonomies, only the first one listed supplies the
		// thresholds.
		Vector oTaxonomyList = m_taxMgr.getTaxonomyIdList (parentInfo.getCategoryId());
        if(oTaxonomyList.isEmpty()) {
        	throw new CiException("Can't find category parent's taxonomy in docbase.");
        }

        String strTaxonomyId = (String) oTaxonomyList.firstElement();
        ITaxonomy oTaxonomy = (ITaxonomy) m_session.getObject( new DfId(strTaxonomyId));
        // Each lookup failure ends in an exception, which addCategory turns into an aborted import
        // and a return of -1.
        if(oTaxonomy==null) {
        	throw new CiException("Can't find category parent's taxonomy in docbase.");
        }

        //OK we found the taxonomy of this category. We take its default threshold info.
        ICategoryDefinition oCategoryDefinition = oTaxonomy.getDefinition();
        // A taxonomy without a definition gives both thresholds a default of 0.
        if(oCategoryDefinition==null) {
        	// the taxonomy has no definition, use 0 thresholds
        	m_defaultCandidateThreshold = 0;
			m_defaultOnTargetThreshold = 0;
        } else{
        	m_defaultCandidateThreshold = oCategoryDefinition.getCandidateThreshold();
			m_defaultOnTargetThreshold = oCategoryDefinition.getOnTargetThreshold();
        }   
        
	}
}
