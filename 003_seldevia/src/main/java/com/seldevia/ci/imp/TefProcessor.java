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
import com.seldevia.ci.imp.helper.SubtypeAttrInfo;
import com.seldevia.ci.imp.helper.SubtypeAttributeHelper;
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
import com.seldevia.fc.common.IDfValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xml.utils.DefaultErrorHandler;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class processes the xml files.
 * This class resolves all references within the xml file.
 */
public class TefProcessor {
	/**
	 * ITaxonomy interface name.
	 */
	public static final String kstrITaxonomy = "com.seldevia.ci.ITaxonomy";

	/**
	 * TefProcessor class name.
	 */
	public static final String kstrTefProcessor = "com.seldevia.ci.imp.TefProcessor";

	/**
	 * Repository name passed to getSession on every session request; read once from the
	 * configuration in the constructor.
	 */
	private String mstrDocbaseName = null;

	/**
	 * Category links whose target category could not be resolved yet (generateId status 2) while
	 * an add action runs. add creates this vector at its start and its finally sets it to null, so
	 * the element form of addCategoryLink, which appends here, is reached only from inside add.
	 */
	private Vector mUnresolvedCatLinks;

	/**
	 * Taxonomy and category elements whose definition could not be built because a
	 * categoryEvidence named a category not yet in the repository. It has the same lifetime as
	 * mUnresolvedCatLinks; add retries each element with fFinalAttempt true after all references
	 * have run.
	 */
	private Vector mUnresolvedCatEvids;

	/**
	 * Maps a category ID to the CategoryInfo of every category with more than one parent that has
	 * already been written in full during the current export. startExport creates it; endExport
	 * and the finally block of export set it to null.
	 */
	private Hashtable mMultiParentCategories;

	/**
	 * Object type used for a new category whose element has no valid type attribute; taken from
	 * the configuration.
	 */
	private String mstrDefaultCategoryObjectType;

	/**
	 * Object type used for a new taxonomy whose element has no valid type attribute; taken from
	 * the configuration.
	 */
	private String mstrDefaultTaxonomyObjectType;

	/**
	 * Object type for new classes, fixed in the constructor rather than read from the
	 * configuration.
	 */
	private String mstrClassObjectType;

	private IConfigurationMgr mConfigurationMgr;

	/**
	 * Session source for this instance: each method here that gets a session from it releases that
	 * session in a finally block, also when the work fails.
	 */
	private IDfSessionManager mDfSessionMgr;

	/**
	 * Taxonomy manager that supplies a parent's taxonomy list, the parent and child ID lists
	 * during export, and the relink operations.
	 */
	private ITaxonomyMgr mTaxonomyMgr;

	/**
	 * Line separator set on both serializer formats, so exported files use CRLF line ends.
	 */
	private static final String kstrLineSeparator = "\r\n";

	/**
	 * Keys into the progress Hashtables for skipped items. The counters for added or exported
	 * categories and links use the plain keys "category" and "categoryLink" instead.
	 */
	private static final String kstrCategorySkipped = "categorySkipped";

	private static final String kstrCategoryLinkSkipped = "categoryLinkSkipped";

	/**
	 * Counts categories saved without their definition because evidence was deferred. In the add
	 * cleanup it also counts deferred categories that still could not be finished.
	 */
	private static final String kstrCategoryUnfinished = "categoryUnfinished";

	/**
	 * Counts deferred categories whose definition the add cleanup built in full; used only in that
	 * cleanup's progress table.
	 */
	private static final String kstrCategoryFinished = "categoryFinished";

	/**
	 * Labels put before the file name or the public ID in the begin and end processing log
	 * messages.
	 */
	private static final String kstrFile = "File:";

	private static final String kstrInputSource = "InputSource:";

	/**
	 * Namespace that startExport writes as xmlns:xsi on the root element when a schema file is
	 * named.
	 */
	private static final String kstrXmlSchemaInstanceUrl = "http://www.w3.org/2001/XMLSchema-instance";

	private static final String kstrXmlSchemaUrl = "http://www.w3.org/2001/XMLSchema";

	private static final String kstrSchemaLanguageUrl = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * Encoding set on the file serializer. setEncoding is called after the OutputFormat
	 * constructor, so this value replaces the UTF-8 passed to the constructor.
	 */
	private static final String kstrXmlOutputEncoding = "ISO-8859-1";

	/**
	 * Repository folder path under which new taxonomies are linked; re-read from the configuration
	 * at the start of each processed document.
	 */
	private String mstrTaxonomyLocation;

	/**
	 * Folder path in which addClass looks for an existing class, as this path plus "/" plus the
	 * class name; re-read per document.
	 */
	private String mstrClassLocation;

	/**
	 * Validation flag for every document parsed during the current process call, including the
	 * object documents that add actions load later.
	 */
	private boolean mfUseSchemaInXml;

	/**
	 * Candidate threshold given to a category whose definition element lacks one. It is set from
	 * the first taxonomy of a withinParentReference parent, or from the thresholds of each
	 * taxonomy added. It is kept across actions and documents until it is replaced, and starts at
	 * 0.
	 */
	private int miDefaultCandidateThreshold;

	/**
	 * On-target threshold counterpart of miDefaultCandidateThreshold, set and used the same way.
	 */
	private int miDefaultOnTargetThreshold;

	/**
	 * File stream opened by getHandlerForOutput(String). It is null when output goes to a caller's
	 * Writer, so endExport and export close only streams this class opened.
	 */
	private OutputStream mOutputStream;

	/**
	 * Tag codes returned by getObjectType, getXPathRefType and getDfcType. 0 means the tag is not
	 * recognised, and the callers' switches then do nothing with that element.
	 */
	private static final int kiUnknown = 0;

	private static final int kiClass = 1;

	private static final int kiTaxonomy = 2;

	private static final int kiCategory = 3;

	/**
	 * Code for a withinParentReference element, which names an existing parent category for the
	 * references nested inside it.
	 */
	private static final int kiCategoryParent = 4;

	/**
	 * Action codes from getActionType. They share numbers with the tag codes above, but the two
	 * sets are never compared with each other.
	 */
	private static final int kiAdd = 1;

	private static final int kiDelete = 2;

	private static final int kiExport = 3;

	private static final int kiUpdate = 4;

	private static final int kiRelink = 5;

	/**
	 * Every 100th category added or exported logs a status line. The counter is tested after its
	 * increment with modulo, so counts 100, 200 and 300 log a line and counts 101 to 199 do not.
	 */
	private static final int kiCategoriesProcessedPerStatus = 100;

	/**
	 * Constructor.
	 */
	public TefProcessor(IConfigurationMgr oConfigMgr, ITaxonomyMgr oTaxonomyMgr) {
		// Configuration values are copied into fields once here; only the taxonomy and class
		// locations are read again, at the start of each document.
		mConfigurationMgr = oConfigMgr;
		mstrDefaultCategoryObjectType = mConfigurationMgr
				.getCategoryObjectType();
		mstrDefaultTaxonomyObjectType = mConfigurationMgr
				.getTaxonomyObjectType();
		mstrClassObjectType = "dm_category_class";
		mstrTaxonomyLocation = null;
		mstrClassLocation = null;
		mstrDocbaseName = mConfigurationMgr.getDocbaseName();
		// The session manager is taken once and shared by every repository call of this instance.
		mDfSessionMgr = mConfigurationMgr.getSessionMgr(false);
		mTaxonomyMgr = oTaxonomyMgr;
	}

	/**
	 * Method loops through all the actions and processes them one at a time.
	 * 
	 * @param strActionFileName
	 *            xml file to process
	 * @param fUseSchemaInXml
	 *            whether to validate xml before processing
	 * @throws CiException
	 *             if the action file cannot be read or parsed
	 */
	public void process(String strActionFileName, boolean fUseSchemaInXml)
			throws CiException {
		// The action file is parsed with fAreExceptionsFatal true, so a read or parse failure is
		// logged at fatal level and rethrown as CiException. Failures inside single actions are
		// logged in processDocument and do not end the run.
		LogUtil.info(this, "Tef.Info.BeginProcessing", new String[] { kstrFile,
				strActionFileName }, null);
		try {

			// Stored before parsing because getDocumentForInput reads this field. It also governs
			// the object documents that add actions load later in this call.
			mfUseSchemaInXml = fUseSchemaInXml;

			Document oActionDocument = getDocumentForInput(strActionFileName,
					true);
			// A null document is skipped without error; the finally block still logs the end
			// message.
			if (oActionDocument != null) {
				processDocument(oActionDocument);
			}

		} finally {
			LogUtil.info(this, "Tef.Info.EndProcessing", new String[] {
					kstrFile, strActionFileName }, null);
		}
	}

	/**
	 * Method loops through all the actions within the xml file and processes
	 * them one at a time.
	 * 
	 * @param oActionSource
	 *            xml source to process
	 * @param fUseSchemaInXml
	 *            whether to validate xml before processing
	 * @throws CiException
	 *             if the action source cannot be parsed
	 */
	public void process(InputSource oActionSource, boolean fUseSchemaInXml)
			throws CiException {

		// The public ID only labels the log messages and may be null.
		String strInputSourceId = oActionSource.getPublicId();
		LogUtil.info(this, "Tef.Info.BeginProcessing", new String[] {
				kstrInputSource, strInputSourceId }, null);
		try {

			mfUseSchemaInXml = fUseSchemaInXml;

			Document oActionDocument = getDocumentForInput(oActionSource, true);
			if (oActionDocument != null) {
				processDocument(oActionDocument);
			}

		} finally {
			LogUtil.info(this, "Tef.Info.EndProcessing", new String[] {
					kstrInputSource, strInputSourceId }, null);
		}
	}

	/**
	 * Runs the element children of the root actions element in document order. Each action has its
	 * own catch of Throwable, so a failing action, even with a runtime error, is logged and the
	 * next one still runs. Only a DfException raised outside that per-action catch, such as while
	 * reading the configured locations, ends the whole run as a CiException. The finally block
	 * calls ClassInfo.clearClassInfo whether the run ends normally or not.
	 */
	private void processDocument(Document oActionDocument) throws CiException {

		try {
			Node oNode;
			NodeList oNodeList;
			Element oAction;
			short iType;
			int i, iCount, iAction;

			// Get the repository locations of taxonomies and classes.
			mstrTaxonomyLocation = mConfigurationMgr.getRootCategoryPath();
			mstrClassLocation = mConfigurationMgr.getClassesAdminPath();

			if (oActionDocument == null) {
				return;
			}

			try {
				// Retrieve all actions from XML file.
				oNodeList = getNodesFromXPath(oActionDocument, "/actions/*");
			} catch (TransformerException e) {
				LogUtil.fatal(this, "Tef.Error.Exception", null, e);
				throw new CiException(e);
			}
			iCount = oNodeList.getLength();

			// An empty action list is logged as a warning rather than as info, with the same
			// message key and the count 0.
			if (iCount == 0) {
				LogUtil.warn(this, "Tef.Info.ActionsFound", new String[] { ""
						+ iCount }, null);
			} else {
				LogUtil.info(this, "Tef.Info.ActionsFound", new String[] { ""
						+ iCount }, null);
			}

			// Loop through all actions and process them.
			for (i = 0; i < iCount; i++) {
				try {
					oNode = oNodeList.item(i);
					iType = oNode.getNodeType();
					if (iType == Node.ELEMENT_NODE) {
						oAction = (Element) oNode;
						iAction = getActionType(oAction);

						switch (iAction) {
						case kiAdd:
							add(oAction);
							break;
						case kiDelete:
							delete(oAction);
							break;
						case kiExport:
							export(oAction);
							break;
						// update is recognised but only logged as unsupported. Unknown tags reach
						// the empty default branch and are ignored without a message.
						case kiUpdate:
							LogUtil.warn(this, "Tef.Warning.UnsupportedAction",
									new String[] { oAction.getTagName() }, null);
							break;
						case kiRelink:
							relink(oAction);
							break;
						default:
						}
					}
				} catch (Throwable e) {
					LogUtil.error(this, "Tef.Error.Exception", null, e);
				}
			}
		} catch (DfException e) {
			LogUtil.fatal(this, "Tef.Error.Exception", null, e);
			throw new CiException(e);
		} finally {
			ClassInfo.clearClassInfo();
		}
	}

	/**
	 * Handles a withinParentReference element. A CategoryInfo built from the element itself
	 * identifies an existing parent category, and each child element of the reference is run as
	 * another xPath reference under that parent. Before the children run, the default thresholds
	 * are taken from the definition of the first taxonomy the taxonomy manager lists for the
	 * parent, or set to 0 and 0 when that taxonomy has no definition. If the parent, its taxonomy
	 * list or the taxonomy object cannot be found, the method logs and processes none of the
	 * children.
	 */
	private void addCategories(Element oCategoryParent,
			Document oObjectDocument) {
		NodeList oNodeList;
		Node oNode;
		Element oCategoryXPathRef;
		short iType;
		int i, iCount;

		// Saves category parent data into an object.
		CategoryInfo oParentInfo = new CategoryInfo(oCategoryParent, null);

		try {
			// Retrieve all chidren of the withinParentReference element.
			oNodeList = getNodesFromXPath(oCategoryParent, "./*");

		} catch (TransformerException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		}

		IDfSession oDfSession = null;

		try {
			// Get a document session from repository.
			oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);

			// Retrieve category ID from repository.
			if (oParentInfo.generateId(oDfSession) != 0) {
				LogUtil
						.error(this, "Tef.Error.NoDefaultThresholds", null,
								null);
				return;
			}

			// Retrieve taxonomy Ids.
			Vector oTaxonomyList = mTaxonomyMgr.getTaxonomyIdList(oParentInfo
					.getCategoryId());
			if (oTaxonomyList.isEmpty()) {
				LogUtil
						.error(this, "Tef.Error.NoDefaultThresholds", null,
								null);
				return;
			}

			// Get the first taxonomy using the taxonomy Id.
			String strTaxonomyId = (String) oTaxonomyList.firstElement();
			// When the parent belongs to several taxonomies, only the first one listed supplies
			// the thresholds.
			ITaxonomy oTaxonomy = (ITaxonomy) oDfSession
					.getObject(new DfId(strTaxonomyId));
			if (oTaxonomy == null) {
				LogUtil
						.error(this, "Tef.Error.NoDefaultThresholds", null,
								null);
				return;
			}

			// Get category definition of the taxonomy.
			ICategoryDefinition oCategoryDefinition = oTaxonomy.getDefinition();
			// A taxonomy without a definition resets both defaults to 0, so values left over from
			// an earlier reference do not apply here.
			if (oCategoryDefinition == null) {
				miDefaultCandidateThreshold = 0;
				miDefaultOnTargetThreshold = 0;
			} else {
				miDefaultCandidateThreshold = oCategoryDefinition
						.getCandidateThreshold();
				miDefaultOnTargetThreshold = oCategoryDefinition
						.getOnTargetThreshold();
			}
		} catch (DfException e) {
			LogUtil
					.error(this, "Tef.Error.NoDefaultThresholds", null,
							e);
			return;
		} finally {
			// The session is released before the children run; each child reference takes its own
			// session.
			mDfSessionMgr.release(oDfSession);
		}

		iCount = oNodeList.getLength();
		for (i = 0; i < iCount; i++) {
			oNode = oNodeList.item(i);
			iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				oCategoryXPathRef = (Element) oNode;
				// Call addXPathRef method to resolve categories within
				// withinCategoryReferece element
				addXPathRef(oCategoryXPathRef, oObjectDocument, oParentInfo);
			}
		}
	}

	/**
	 * Handles a taxonomyObject or categoryObject reference. Its xPath attribute selects elements
	 * in the object document, and its branch attribute, true when absent, decides whether nested
	 * categories and links are added too.
	 */
	private void addCategory(Element oXPathRef, Document oObjectDocument,
			CategoryInfo oParentInfo) {
		String strXPath;
		boolean fBranch, fTaxonomy;

		strXPath = oXPathRef.getAttribute("xPath");
		fBranch = getBooleanXmlAttribute(oXPathRef, "branch", true);
		// Taxonomy mode depends only on oParentInfo being null, not on the tag. A categoryObject
		// reached directly from add, where no parent is passed, is therefore also linked under the
		// taxonomy folder and logged as adding taxonomies.
		fTaxonomy = (oParentInfo == null);

		if (fTaxonomy) {
			LogUtil.info(this, "Tef.Info.BeginAddingTaxonomies", new String[] {
					strXPath, new Boolean(fBranch).toString() }, null);
		} else {
			LogUtil.info(this, "Tef.Info.BeginAddingCategories", new String[] {
					strXPath, new Boolean(fBranch).toString(),
					oParentInfo.getName(), oParentInfo.getClassName() }, null);
		}

		// Call the method below.
		addCategory(strXPath, oObjectDocument, oParentInfo, fBranch);

		if (fTaxonomy) {
			LogUtil.info(this, "Tef.Info.EndAddingTaxonomies", new String[] {
					strXPath, new Boolean(fBranch).toString() }, null);
		} else {
			LogUtil.info(this, "Tef.Info.EndAddingCategories", new String[] {
					strXPath, new Boolean(fBranch).toString(),
					oParentInfo.getName(), oParentInfo.getClassName() }, null);
		}
	}

	/**
	 * Evaluates strXPath against the whole object document and adds each matched taxonomy or
	 * category element. Each element gets its own fresh progress table, so the end message of each
	 * top-level object reports only that object and its branch. Matches with other tags are
	 * counted in the found message but not added.
	 */
	private void addCategory(String strXPath, Document oObjectDocument,
			CategoryInfo oParentInfo, boolean fBranch) {
		NodeList oNodeList;
		Node oNode;
		Element oObject;
		String strClassName, strName, strBranch;
		Integer oCategoryAdded, oCategoryLinkAdded, oCategorySkipped, oCategoryLinkSkipped, oCategoryUnfinished;
		short iType;
		int i, iCount, iObjectType;
		Hashtable oProgress;

		try {
			// Retrieve a list of element from the xml file based on the defined
			// xPath.
			oNodeList = getNodesFromXPath(oObjectDocument, strXPath);

		} catch (TransformerException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		}

		iCount = oNodeList.getLength();
		// Finding nothing is a warning, not an error; the reference simply adds nothing.
		if (iCount == 0) {
			LogUtil.warn(this, "Tef.Info.XPathObjectsFound", new String[] {
					Integer.toString(0), strXPath }, null);
		} else {
			LogUtil.info(this, "Tef.Info.XPathObjectsFound", new String[] {
					Integer.toString(iCount), strXPath }, null);
		}

		for (i = 0; i < iCount; i++) {
			oNode = oNodeList.item(i);
			iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				oObject = (Element) oNode;
				// The tag of the matched element, not of the reference, decides between the
				// taxonomy and category branches. Both branches call the same method and differ
				// only in their log keys.
				iObjectType = getObjectType(oObject);
				strName = oObject.getAttribute("name");
				strClassName = oObject.getAttribute("className");
				strBranch = new Boolean(fBranch).toString();

				// The table holds five counters, all starting at 0; 11 is only its initial
				// capacity.
				oProgress = new Hashtable(11);

				oCategoryAdded = new Integer(0);
				oCategoryLinkAdded = new Integer(0);
				oCategorySkipped = new Integer(0);
				oCategoryLinkSkipped = new Integer(0);
				oCategoryUnfinished = new Integer(0);

				// Put all the data and status in a hash table.
				oProgress.put("category", oCategoryAdded);
				oProgress.put("categoryLink", oCategoryLinkAdded);
				oProgress.put(kstrCategorySkipped, oCategorySkipped);
				oProgress.put(kstrCategoryLinkSkipped, oCategoryLinkSkipped);
				oProgress.put(kstrCategoryUnfinished, oCategoryUnfinished);

				switch (iObjectType) {
				case kiTaxonomy:
					LogUtil.info(this, "Tef.Info.BeginAddingTaxonomy",
							new String[] { strName, strClassName, strBranch },
							null);
					this.addCategory(oObject, oParentInfo, oProgress, fBranch);
					// Integer objects cannot change, so the counts are read back from the table
					// after the call rather than from the variables put into it beforehand.
					// Example: a taxonomy with three nested categories and one categoryLink
					// reports category 4 and categoryLink 1.
					oCategoryAdded = (Integer) oProgress
							.get("category");
					oCategoryLinkAdded = (Integer) oProgress
							.get("categoryLink");
					oCategorySkipped = (Integer) oProgress
							.get(kstrCategorySkipped);
					oCategoryLinkSkipped = (Integer) oProgress
							.get(kstrCategoryLinkSkipped);
					oCategoryUnfinished = (Integer) oProgress
							.get(kstrCategoryUnfinished);
					LogUtil.info(this, "Tef.Info.EndAddingTaxonomy",
							new String[] { strName, strClassName,
									oCategoryAdded.toString(),
									oCategoryLinkAdded.toString(),
									oCategorySkipped.toString(),
									oCategoryLinkSkipped.toString(),
									oCategoryUnfinished.toString() }, null);
					break;
				case kiCategory:
					LogUtil.info(this, "Tef.Info.BeginAddingCategory",
							new String[] { strName, strClassName, strBranch },
							null);
					// Add the category into the repository.
					this.addCategory(oObject, oParentInfo, oProgress, fBranch);
					oCategoryAdded = (Integer) oProgress
							.get("category");
					oCategoryLinkAdded = (Integer) oProgress
							.get("categoryLink");
					oCategorySkipped = (Integer) oProgress
							.get(kstrCategorySkipped);
					oCategoryLinkSkipped = (Integer) oProgress
							.get(kstrCategoryLinkSkipped);
					oCategoryUnfinished = (Integer) oProgress
							.get(kstrCategoryUnfinished);
					LogUtil.info(this, "Tef.Info.EndAddingCategory",
							new String[] { strName, strClassName,
									oCategoryAdded.toString(),
									oCategoryLinkAdded.toString(),
									oCategorySkipped.toString(),
									oCategoryLinkSkipped.toString(),
									oCategoryUnfinished.toString() }, null);
					break;
				default:
				}
			}
		}
	}

	/**
	 * Creates one taxonomy or category from its element and links it under the taxonomy folder or
	 * under oParentInfo. With fBranch true it then recurses into nested category and categoryLink
	 * elements, counting every outcome in oProgress. The generateId status drives the choice. 0
	 * means the object already exists: an existing category is linked to this parent as an extra
	 * parent, and an existing taxonomy is skipped. 1 means its class is missing, 3 skips it
	 * without a message of its own, and any other status goes on to create it. Repository and
	 * XPath failures are logged and counted as skipped rather than thrown, so sibling elements
	 * still run.
	 */
	private void addCategory(Element oCategory, CategoryInfo oParentInfo,
			Hashtable oProgress, boolean fBranch) {

		CategoryInfo oCategoryInfo = null;

		try {
			// For a category, the parent's class name is passed to CategoryInfo; for a taxonomy,
			// null is passed, as there is no parent to take it from.
			boolean fIsTaxonomy = (oParentInfo == null);
			// Place the category data in a container.
			oCategoryInfo = new CategoryInfo(oCategory, fIsTaxonomy ? null
					: oParentInfo.getClassName());
			String strClassName = oCategoryInfo.getClassName();

			IDfSession oDfSession = null;

			try {
				oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
				String strParentId;

				if (fIsTaxonomy) {
					// A taxonomy is linked to the folder at the configured taxonomy location,
					// whose r_object_id becomes the link target.
					IDfFolder oFolder = oDfSession
							.getFolderByPath(mstrTaxonomyLocation);
					strParentId = oFolder.getId("r_object_id").getId();
				} else {
					strParentId = oParentInfo.getCategoryId();
					// A parent that was created in this run or resolved by addCategories already
					// carries its ID. Otherwise the ID is resolved here once and kept on the
					// shared parent object, so later siblings find it without another lookup.
					if (strParentId == null) {
						if (oParentInfo.generateId(oDfSession) != 0) {
							LogUtil
									.error(this,
											"Tef.Error.NoParentForCategory",
											new String[] {
													oCategoryInfo.getName(),
													oCategoryInfo
															.getClassName() },
											null);
							incrementProgressValue(oProgress,
									kstrCategorySkipped);
							return;
						} else {
							strParentId = oParentInfo.getCategoryId();
						}
					}
				}

				// Get the category information.
				int iCategoryStatus = oCategoryInfo.generateId(oDfSession);
				// Example: a category whose name already exists in its class returns 0; it gets a
				// new link to this parent and its nested elements are not read, because the method
				// returns.
				switch (iCategoryStatus) {
				case 0:
					if (!fIsTaxonomy) {
						LogUtil.warn(this, "Tef.Warning.CategoryExists",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, null);
						addCategoryLink(new CategoryLinkInfo(oParentInfo,
								oCategoryInfo), oDfSession, oProgress);
					} else {
						LogUtil.warn(this, "Tef.Warning.TaxonomyExists",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, null);
						incrementProgressValue(oProgress, kstrCategorySkipped);
					}
					return;
				case 1:
					LogUtil.error(this, "Tef.Error.NoClassForCategory",
							new String[] { oCategoryInfo.getName(),
									oCategoryInfo.getClassName() }, null);
					incrementProgressValue(oProgress, kstrCategorySkipped);
					return;
				// Status 3 is counted as skipped without a message of its own here.
				case 3:
					incrementProgressValue(oProgress, kstrCategorySkipped);
					return;
				default:
				}

				// Retrieve the relationship to class for category.
				ClassInfo oClassInfo = ClassInfo.getClassInfo(strClassName);
				String strType;

				// getAttribute returns the empty string for a missing attribute, which fails the
				// validity check and selects the configured taxonomy or category object type.
				strType = oCategory.getAttribute("type");
				if (!TefDefs.isXmlStringValid(strType)) {
					if (fIsTaxonomy) {
						strType = mstrDefaultTaxonomyObjectType;
					} else {
						strType = mstrDefaultCategoryObjectType;
					}
				}

				// Create a new category object and populate the object with the
				// information.
				ICategory oDfCategory = (ICategory) oDfSession
						.newObject(strType);

				// set mandatory and default property values
				oDfCategory.setId("class_id", oClassInfo.getId());
				oDfCategory.setString("object_name", oCategoryInfo.getName());

				String strTaxonomyVersion = null;
				// taxonomy_version is set without a validity check, so a missing attribute stores
				// the empty string that getAttribute returns.
				if (fIsTaxonomy) {
					strTaxonomyVersion = oCategory
							.getAttribute("taxonomyVersion");
					oDfCategory
							.setString("taxonomy_version",
									strTaxonomyVersion);
				}

				// Details are copied before the definition. Neither step saves anything; the
				// object is saved only after it is linked below.
				processCategoryDetails(oCategory, oDfCategory, oClassInfo);

				// Get and add the category definition of the category.
				if (!processCategoryDefinition(oCategory, oDfCategory,
						fIsTaxonomy, oClassInfo, false, oDfSession, this)) {
					// The final pass in add rebuilds its CategoryInfo from this element with no
					// inherited class name. An element that relied on its parent's class therefore
					// gets the resolved class name written into it first, so the same category is
					// found again.
					if (!TefDefs.isXmlStringValid(oCategory
							.getAttribute("className"))) {
						String strDefaultClassName = oClassInfo.getName();
						if (TefDefs.isXmlStringValid(strDefaultClassName)) {
							// Use the default classname
							oCategory.setAttribute("className",
									strDefaultClassName);
						}
					}
					// put the element away for later processing
					mUnresolvedCatEvids.addElement(oCategory);
					// Counted as unfinished although the category is still linked and saved below.
					// processCategoryDefinition returned before setDefinition, so the final pass
					// in add builds the definition on the saved object.
					incrementProgressValue(oProgress, kstrCategoryUnfinished);
				}

				// Link and save come before the recursion, so the new ID exists when children link
				// to it and when deferred evidence looks it up.
				oDfCategory.link(strParentId);
				oDfCategory.save();

				int iCategoryCount = incrementProgressValue(oProgress,
						"category");
				// Example: with the counter at 199 before this category, the increment returns
				// 200, and 200 % 100 is 0, so one status line is logged.
				if ((iCategoryCount % kiCategoriesProcessedPerStatus) == 0) {
					LogUtil.info(this, "Tef.Info.ProcessingCategoriesStatus",
							new String[] { "" + iCategoryCount,
									oCategoryInfo.getName(),
									oCategoryInfo.getClassName() }, null);
				}

				// The new ID is stored on oCategoryInfo, which becomes the parent of the nested
				// elements below, so they link to it without looking it up.
				oCategoryInfo.setCategoryId(oDfCategory.getId("r_object_id")
						.getId());

			} finally {
				// The session is released before any recursion, so the chain of recursive calls
				// holds only one session at a time; case 0 above reuses this same session for its
				// link.
				mDfSessionMgr.release(oDfSession);
			}

			// With fBranch false, only the matched element itself is created and its nested
			// categories and categoryLinks are ignored. Nested categories run before
			// categoryLinks, so a link can already resolve a category created earlier in the same
			// branch; others are queued by addCategoryLink.
			if (fBranch) {
				Element oSubCategory;
				oSubCategory = null;

				// Process all the subcategories within the category.
				NodeList oNodeList = getNodesFromXPath(oCategory, "./category");
				int iCount = oNodeList.getLength();
				for (int i = 0; i < iCount; i++) {
					Node oNode = oNodeList.item(i);
					short iType = oNode.getNodeType();
					if (iType == Node.ELEMENT_NODE) {
						// The recursion passes true for branch, so the branch setting only matters
						// for the element the xPath matched.
						oSubCategory = (Element) oNode;
						// Use recursions to process all subcategories.
						addCategory(oSubCategory, oCategoryInfo, oProgress,
								true);
					}
				}

				oNodeList = getNodesFromXPath(oCategory, "./categoryLink");
				iCount = oNodeList.getLength();
				for (int i = 0; i < iCount; i++) {
					Node oNode = oNodeList.item(i);
					short iType = oNode.getNodeType();
					if (iType == Node.ELEMENT_NODE) {
						Element oCategoryLink = (Element) oNode;
						addCategoryLink(oCategoryLink, oCategoryInfo,
								oProgress);
					}
				}
			}
		} catch (DfException e) {
			// A failure in this object counts one skipped category. Nested calls catch and count
			// their own failures, so one bad child does not stop its siblings.
			if (oCategoryInfo == null) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil.error(this, "Tef.Error.ExceptionDuringCategory",
						new String[] { oCategoryInfo.getName(),
								oCategoryInfo.getClassName() }, e);
			}
			incrementProgressValue(oProgress, kstrCategorySkipped);
		} catch (TransformerException e) {
			if (oCategoryInfo == null) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil
						.error(
								this,
								"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, e);
			}
			incrementProgressValue(oProgress, kstrCategorySkipped);
		}
	}

	private static IEvidenceElement createKeywordElement(
			IEvidenceSet oDfEvidenceSet, String strName, String strConfidence,
			boolean fIsStem, boolean fIsPhraseExact) {

		IEvidenceElement oDfKeywordElement = oDfEvidenceSet
				.newEvidenceElement();
		oDfKeywordElement.setType("keyword");
		oDfKeywordElement.setValue(strName);
		oDfKeywordElement.setConfidence(strConfidence);
		oDfKeywordElement.setKeywordStemmed(fIsStem);
		oDfKeywordElement.setKeywordPhraseOrderExact(fIsPhraseExact);

		return oDfKeywordElement;
	}

	private static IEvidenceElement createCategoryEvidenceElement(
			IEvidenceSet oDfEvidenceSet, String strId, String strConfidence) {

		IEvidenceElement oDfCategoryEvidenceElement = oDfEvidenceSet
				.newEvidenceElement();

		oDfCategoryEvidenceElement.setType("category");
		oDfCategoryEvidenceElement.setValue(strId);
		oDfCategoryEvidenceElement.setConfidence(strConfidence);

		return oDfCategoryEvidenceElement;
	}

	/**
	 * Builds a category definition from the element's definition child and sets it on oDfCategory.
	 * Thresholds come from the element, else 0 for a taxonomy, else the processor's current
	 * defaults; a taxonomy's resolved thresholds then become the defaults for categories processed
	 * after it. If processEvidence reports an unresolved category evidence, the method returns
	 * false before qualifiers are read and before setDefinition, leaving the object's definition
	 * as it was.
	 */
	private static boolean processCategoryDefinition(Element oCategory,
			ICategory oDfCategory, boolean fIsTaxonomy, ClassInfo oClassInfo,
			boolean fFinalAttempt, IDfSession oDfSession, TefProcessor oCurrentTefProcessor)
			throws TransformerException, DfException {
		// Create a new category definition and initialize to none by default.
		ICategoryDefinition oDfCategoryDefinition = oDfCategory
				.newCategoryDefinition();
		// The type starts as none and becomes simple only when an evidence set or a valid
		// qualifier is added.
		oDfCategoryDefinition.setDefinitionType("none");
		Integer oCandidateThreshold = null;
		Integer oOnTargetThreshold = null;
		String language_info = null;

		// Get the definition thresholds and language info from xml file under
		// category definition element.
		Element oDefinitionElement = getFirstElementFromXPath(oCategory,
				"./definition");
		// Without a definition element, both thresholds and the language fall back to defaults,
		// and the evidence and qualifier lookups below find nothing.
		if (oDefinitionElement != null) {
			oCandidateThreshold = getIntegerXmlAttribute(oDefinitionElement,
					"candidateThreshold");
			oOnTargetThreshold = getIntegerXmlAttribute(oDefinitionElement,
					"onTargetThreshold");
			language_info = oDefinitionElement.getAttribute("keywordLanguage");
		}

		// Example: a taxonomy with candidateThreshold 30 and no onTargetThreshold gets 30 and 0,
		// and a category processed next without thresholds also gets 30 and 0 from the defaults
		// set below.
		if (oCandidateThreshold == null) {
			if (fIsTaxonomy) {
				oCandidateThreshold = new Integer(0);
			} else {
				oCandidateThreshold = new Integer(
						oCurrentTefProcessor.miDefaultCandidateThreshold);
			}
		}
		if (oOnTargetThreshold == null) {
			if (fIsTaxonomy) {
				oOnTargetThreshold = new Integer(0);
			} else {
				oOnTargetThreshold = new Integer(
						oCurrentTefProcessor.miDefaultOnTargetThreshold);
			}
		}

		oDfCategoryDefinition.setCandidateThreshold(oCandidateThreshold);
		oDfCategoryDefinition.setOnTargetThreshold(oOnTargetThreshold);
		// keywordLanguage goes onto the category object itself as language_code, not onto the
		// definition, so it is set even when the method later returns false.
		if (TefDefs.isXmlStringValid(language_info)) {
			oDfCategory.setString("language_code", language_info);
		}

		// Only taxonomies update the defaults. A category's own thresholds never change what its
		// siblings inherit.
		if (fIsTaxonomy) {
			oCurrentTefProcessor.miDefaultCandidateThreshold = oCandidateThreshold
					.intValue();
			oCurrentTefProcessor.miDefaultOnTargetThreshold = oOnTargetThreshold
					.intValue();
		}

		// Retrieve and process evidence within the definition.
		if (!processEvidence(oCategory, oDfCategoryDefinition, oClassInfo,
				oDfSession, fFinalAttempt, fIsTaxonomy)) {
			return false;
		}

		// Loop through all the qualifiers within the definition of the
		// category.
		boolean fIsQualifierDefinitionEmpty = true;
		NodeList oNodeList = getNodesFromXPath(oCategory,
				"./definition/qualifiers/qualifier");
		int iCount = oNodeList.getLength();
		IQualifierSet oDfQualifierSet = null;

		// The qualifier set is attached only if at least one qualifier passed all three checks.
		oDfQualifierSet = oDfCategoryDefinition.newQualifierSet();
		for (int i = 0; i < iCount; i++) {
			Node oQualifierNode = oNodeList.item(i);
			short iType = oQualifierNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				IQualifier oDfQualifier = oDfQualifierSet.newQualifier();
				Element oQualifierElement = (Element) oQualifierNode;
				String strQualifierPart;

				// Retrieve all the qualifiers within the category definition.
				strQualifierPart = oQualifierElement.getAttribute("tag");
				// A qualifier needs tag, operation and value, checked in that order; the first one
				// missing is logged and the qualifier is dropped. Example: a tag with an empty
				// operation logs InvalidOperationTag, and value is never read.
				if (TefDefs.isXmlStringValid(strQualifierPart)) {
					oDfQualifier.setTag(strQualifierPart);
					strQualifierPart = oQualifierElement
							.getAttribute("operation");
					if (TefDefs.isXmlStringValid(strQualifierPart)) {
						oDfQualifier.setOperation(strQualifierPart);
						strQualifierPart = oQualifierElement
								.getAttribute("value");
						if (TefDefs.isXmlStringValid(strQualifierPart)) {
							oDfQualifier.setValue(strQualifierPart);
							oDfQualifierSet.addQualifier(oDfQualifier);
							fIsQualifierDefinitionEmpty = false;
						} else {
							LogUtil.error(oCurrentTefProcessor,
									"Tef.Error.InvalidValueTag", new String[] {
											oDfCategory.getObjectName(),
											oClassInfo.getName() }, null);
						}
					} else {
						LogUtil.error(oCurrentTefProcessor,
								"Tef.Error.InvalidOperationTag", new String[] {
										oDfCategory.getObjectName(),
										oClassInfo.getName() }, null);
					}
				} else {
					LogUtil.error(oCurrentTefProcessor,
							"Tef.Error.InvalidQualifierTag", new String[] {
									oDfCategory.getObjectName(),
									oClassInfo.getName() }, null);
				}
			}
		}

		// Add the qualifier to the category definition.
		if (!fIsQualifierDefinitionEmpty) {
			// Qualifiers alone are enough to make the definition simple, even when no evidence set
			// was added.
			oDfCategoryDefinition.setQualifiers(oDfQualifierSet);
			oDfCategoryDefinition.setDefinitionType("simple");
		}

		// Reached only when evidence did not report failure; the thresholds and qualifiers take
		// effect on the object only through this call.
		oDfCategory.setDefinition(oDfCategoryDefinition);

		return true;
	}

	/**
	 * Fills oDfCategoryDefinition with evidence sets and returns false only when a
	 * categoryEvidence cannot be resolved. Unless set to off on the element or the class, the
	 * class's implied keyword and evidence propagation go as inherited elements into the first
	 * set, which the first evidenceSet element then extends. With fFinalAttempt false, the first
	 * unresolved categoryEvidence makes it return false at once so the caller defers the whole
	 * category. With true, it logs, drops that element, builds the rest and returns false at the
	 * end.
	 */
	private static boolean processEvidence(Element oCategoryElement,
			ICategoryDefinition oDfCategoryDefinition, ClassInfo oClassInfo,
			IDfSession oDfSession, boolean fFinalAttempt, boolean fIsTaxonomy)
			throws TransformerException {
		String strName, strClassName, strConfidence;
		Node oEvidenceSetNode, oEvidenceElementNode;
		NodeList oEvidenceSetNodeList, oEvidenceElementNodeList;
		Element oEvidenceSetElement;
		Element oCategoryEvidenceElement, oKeywordElement;
		boolean fIsEvidenceDefinitionEmpty = true;
		boolean fSuccess = true;
		short iType;
		int iCount, i, j;

		String strImpliedKeyword = "";
		String strEvidencePropagation = "";

		// Retrieve the evidence element of the definition.
		Element oEvidenceElement = getFirstElementFromXPath(oCategoryElement,
				"./definition/evidence");
		// Taxonomies take no evidence. An evidence element is only warned about, the method
		// reports success, and the definition type stays none unless qualifiers change it.
		if (fIsTaxonomy) {
			if (oEvidenceElement != null)
				LogUtil
						.warn(TefProcessor.kstrTefProcessor,
								"Tef.Warning.IgnoringEvidence", new String[] {
										oCategoryElement.getAttribute("name"),
										oClassInfo.getName() }, null);
			return fSuccess;
		}

		if (oEvidenceElement != null) {
			strImpliedKeyword = oEvidenceElement
					.getAttribute("impliedKeyword");
			strEvidencePropagation = oEvidenceElement
					.getAttribute("evidencePropagation");
		}
		// A missing or invalid attribute falls back to the class default, which may itself be off.
		if (!TefDefs.isXmlStringValid(strImpliedKeyword)) {
			if (fIsTaxonomy) {
				strImpliedKeyword = "off";
			} else {
				strImpliedKeyword = oClassInfo.getImpliedKeywordConf();
			}
		}
		if (!TefDefs.isXmlStringValid(strEvidencePropagation)) {
			if (fIsTaxonomy) {
				strEvidencePropagation = "off";
			} else {
				strEvidencePropagation = oClassInfo.getEvidencePropConf();
			}
		}

		// The first set is created before any evidenceSet element is read so that the inherited
		// elements can be put into it.
		IEvidenceSet oDfFirstEvidenceSet = oDfCategoryDefinition
				.newEvidenceSet();
		boolean fHasInheritedEvidence = false;
		// Example: with impliedKeyword absent and a class implied keyword confidence other than
		// off, the first set gets a keyword named "@implied" with that confidence and the class's
		// stem and phrase-order flags.
		if (!strImpliedKeyword.equals("off")) {
			IEvidenceElement oDfImpliedKeywordElement = createKeywordElement(
					oDfFirstEvidenceSet, "@implied", strImpliedKeyword,
					oClassInfo.isImpliedKeywordStem(), oClassInfo
							.isImpliedKeywordPhraseOrderExact());
			oDfFirstEvidenceSet.add(oDfImpliedKeywordElement);
			fHasInheritedEvidence = true;
		}

		// Propagation needs both the confidence here and the class propagation type to be other
		// than off. The type string becomes the element's value, which exportCategory compares
		// with "@child" and "@parent".
		if (!strEvidencePropagation.equals("off")) {
			String strEvidencePropagationType = oClassInfo
					.getEvidencePropType();

			if (!strEvidencePropagationType.equals("off")) {
				IEvidenceElement oDfCategoryEvidenceElement = createCategoryEvidenceElement(
						oDfFirstEvidenceSet, strEvidencePropagationType,
						strEvidencePropagation);
				oDfFirstEvidenceSet.add(oDfCategoryEvidenceElement);
				fHasInheritedEvidence = true;
			}
		}

		oEvidenceSetNodeList = getNodesFromXPath(oCategoryElement,
				"./definition/evidence/evidenceSet");
		iCount = oEvidenceSetNodeList.getLength();
		// With no evidenceSet elements, the inherited elements form the only set. When evidenceSet
		// elements exist, the first set is added through the loop instead, so it is not added
		// twice.
		if ((iCount == 0) && fHasInheritedEvidence) {
			oDfCategoryDefinition.addEvidenceSet(oDfFirstEvidenceSet);
			fIsEvidenceDefinitionEmpty = false;
		}

		for (i = 0; i < iCount; i++) {
			oEvidenceSetNode = oEvidenceSetNodeList.item(i);
			iType = oEvidenceSetNode.getNodeType();
			if (iType == Node.ELEMENT_NODE) {
				oEvidenceSetElement = (Element) oEvidenceSetNode;
				IEvidenceSet oDfEvidenceSet;
				// The evidenceSet at index 0 reuses the set that already holds the inherited
				// elements; later ones start empty.
				if (i == 0) {
					oDfEvidenceSet = oDfFirstEvidenceSet;
				} else {
					oDfEvidenceSet = oDfCategoryDefinition.newEvidenceSet();
				}

				// Retrieve keyword evidence element
				oEvidenceElementNodeList = getNodesFromXPath(
						oEvidenceSetElement, "./keyword");
				int jCount = oEvidenceElementNodeList.getLength();
				for (j = 0; j < jCount; j++) {
					oEvidenceElementNode = oEvidenceElementNodeList.item(j);
					iType = oEvidenceElementNode.getNodeType();
					if (iType == Node.ELEMENT_NODE) {
						oKeywordElement = (Element) oEvidenceElementNode;
						strName = oKeywordElement.getAttribute("name");

						if (TefDefs.isXmlStringValid(strName)) {
							strConfidence = oKeywordElement
									.getAttribute("confidence");
							// A keyword without its own confidence takes the class keyword
							// confidence.
							if (!TefDefs.isXmlStringValid(strConfidence)) {
								// Keyword has not its own confidence thus
								// default to the class default.
								strConfidence = oClassInfo.getKeywordConf();
							}
							// A confidence of off leaves the keyword out entirely rather than
							// storing it as off.
							if (!strConfidence.equals("off")) {
								boolean fIsStem;
								boolean fIsPhraseExact;

								// The three-state reader returns null only for an empty attribute,
								// so an explicit false overrides a class default of true, and only
								// a missing value falls back to the class flag.
								Boolean oBool = getBooleanXmlAttribute(
										oKeywordElement, "stem");
								if (oBool != null) {
									fIsStem = oBool.booleanValue();
								} else {
									fIsStem = oClassInfo.isKeywordStem();
								}

								oBool = getBooleanXmlAttribute(oKeywordElement,
										"phraseOrderExact");
								if (oBool != null) {
									fIsPhraseExact = oBool.booleanValue();
								} else {
									fIsPhraseExact = oClassInfo
											.isKeywordPhraseOrderExact();
								}

								IEvidenceElement oDfKeywordElement = createKeywordElement(
										oDfEvidenceSet, strName, strConfidence,
										fIsStem, fIsPhraseExact);
								oDfEvidenceSet.add(oDfKeywordElement);
							}
						} else {
							LogUtil.error(TefProcessor.kstrTefProcessor,
									"Tef.Error.InvalidKeyword",
									new String[] {
											oCategoryElement
													.getAttribute("name"),
											oClassInfo.getName() }, null);

						}
					}
				}

				// Retrieve category evidence element
				oEvidenceElementNodeList = getNodesFromXPath(
						oEvidenceSetElement, "./categoryEvidence");
				jCount = oEvidenceElementNodeList.getLength();
				for (j = 0; j < jCount; j++) {
					oEvidenceElementNode = oEvidenceElementNodeList.item(j);
					iType = oEvidenceElementNode.getNodeType();
					if (iType == Node.ELEMENT_NODE) {
						String strId;

						oCategoryEvidenceElement = (Element) oEvidenceElementNode;
						strName = oCategoryEvidenceElement.getAttribute("name");
						// The relative names "@parent" and "@child" are stored as they are. Any
						// other name is looked up as a category in the given class or, without
						// one, in this category's class.
						if (strName.equals("@parent")
								|| strName.equals("@child")) {
							strId = strName;
						} else {
							strClassName = oCategoryEvidenceElement
									.getAttribute("className");
							if (!TefDefs.isXmlStringValid(strClassName)) {
								strClassName = oClassInfo.getName();
							}
							CategoryInfo oCategoryEvidenceInfo = new CategoryInfo(
									strName, strClassName);
							int iStatus = oCategoryEvidenceInfo
									.generateId(oDfSession);
							// A non-zero status here means the evidence target is not in the
							// repository yet, for instance because it is created later in the same
							// add action.
							if (iStatus != 0) {
								if (fFinalAttempt) {
									LogUtil
											.error(
													TefProcessor.kstrTefProcessor,
													"Tef.Error.NoCategoryEvidence",
													new String[] {
															oCategoryElement
																	.getAttribute("name"),
															oClassInfo.getName() },
													null);
									fSuccess = false;
								} else {
									LogUtil
											.warn(
													TefProcessor.kstrTefProcessor,
													"Tef.Warn.CatevidenceReattempt",
													new String[] {
															oCategoryElement
																	.getAttribute("name"),
															oClassInfo.getName() },
													null);
									return false;
								}
								// On the final attempt, the unresolved element is skipped and the
								// rest of the set is still built, while fSuccess stays false.
								continue;
							}

							strId = oCategoryEvidenceInfo.getCategoryId();
						}

						strConfidence = oCategoryEvidenceElement
								.getAttribute("confidence");
						// Category evidence without its own confidence takes the class
						// category-evidence confidence; off drops the element.
						if (!TefDefs.isXmlStringValid(strConfidence)) {
							strConfidence = oClassInfo.getCatEvidenceConf();
						}

						if (!strConfidence.equals("off")) {
							IEvidenceElement oDfCategoryEvidenceElement = createCategoryEvidenceElement(
									oDfEvidenceSet, strId, strConfidence);
							oDfEvidenceSet.add(oDfCategoryEvidenceElement);
						}

					}
				}

				// A set that ends up empty, for example because every keyword in it was off, is
				// not added.
				if (oDfEvidenceSet.getEvidence().size() > 0) {
					oDfCategoryDefinition.addEvidenceSet(oDfEvidenceSet);
					fIsEvidenceDefinitionEmpty = false;
				}
			}
		}

		// Any added set makes the definition simple. An empty evidence still leaves it none, and
		// the definition can then become simple only through qualifiers.
		if (!fIsEvidenceDefinitionEmpty) {
			oDfCategoryDefinition.setDefinitionType("simple");
		}

		return fSuccess;
	}

	/**
	 * Copies the details child of a category element onto the unsaved object: title, description
	 * text, owners, allowed operations, translated names and extended attributes. Empty or invalid
	 * values are skipped or logged; only a thrown repository or XPath exception stops the category
	 * here.
	 */
	private static void processCategoryDetails(Element oCategory,
			ICategory oDfCategory, ClassInfo oClassInfo)
			throws TransformerException, DfException {
		// Get details from each category within the xml file under category
		// details element.
		Element oElement = getFirstElementFromXPath(oCategory, "./details");
		// A missing or invalid title leaves the object's title unset.
		if (oElement != null) {
			String strTitle = oElement.getAttribute("title");
			if (TefDefs.isXmlStringValid(strTitle)) {
				oDfCategory.setTitle(strTitle);
			}
		}

		oElement = getFirstElementFromXPath(oCategory, "./details/description");
		if (oElement != null) {
			String strDescription;

			// The description is the value of the text node getFirstTextFromElement returns;
			// without one, the description stays unset.
			Text oText = getFirstTextFromElement(oElement);
			if (oText != null) {
				strDescription = oText.getNodeValue();
				if (TefDefs.isXmlStringValid(strDescription)) {
					oDfCategory.setDescription(strDescription);
				}
			}
		}

		// Retrieve the owner of each category.
		NodeList oNodeList = getNodesFromXPath(oCategory,
				"./details/owners/owner");
		int iCount = oNodeList.getLength();
		// ownerIndex advances only for valid names, so the repeating category_owner values stay
		// contiguous. Example: owners "a", "" and "b" are stored at indexes 0 and 1.
		int ownerIndex = 0;
		for (int i = 0; i < iCount; i++) {
			Node ownerNode = oNodeList.item(i);
			short iType = ownerNode.getNodeType();
			if (iType == Node.ELEMENT_NODE) {
				Element ownerElement = (Element) ownerNode;
				String strOwnerName = ownerElement.getAttribute("name");
				if (TefDefs.isXmlStringValid(strOwnerName)) {
					oDfCategory.setRepeatingString("category_owner",
							ownerIndex, strOwnerName);
					ownerIndex++;
				}
			}
		}

		// Get the allowed operation for each category.
		oNodeList = getNodesFromXPath(oCategory,
				"./details/operations/operation");
		iCount = oNodeList.getLength();
		Vector oOperations = new Vector(iCount);
		for (int i = 0; i < iCount; i++) {
			Node oOperationNode = oNodeList.item(i);
			short iType = oOperationNode.getNodeType();
			if (iType == Node.ELEMENT_NODE) {
				Element oOperationElement = (Element) oOperationNode;
				String strOperationType = oOperationElement
						.getAttribute("type");
				if (TefDefs.isXmlStringValid(strOperationType)) {
					oOperations.addElement(strOperationType);
				}
			}
		}
		// Operations are set only when at least one type was valid, so an empty operations element
		// leaves the object's allowed operations unchanged.
		oOperations.trimToSize();
		if (!oOperations.isEmpty()) {
			oDfCategory.setAllowedOperations(oOperations);
		}

		// Get the supported language for each category.
		oNodeList = getNodesFromXPath(oCategory,
				"./details/languageInfo/supportedLanguage");
		iCount = oNodeList.getLength();
		if (iCount > 0) {
			// The object's language info is extended and then set back; an entry missing its code
			// or its translated name is logged and left out.
			ILanguageInfo oDfLanguageInfo = oDfCategory.getLanguageInfo();

			for (int i = 0; i < iCount; i++) {
				Node oLanguageNode = oNodeList.item(i);
				short iType = oLanguageNode.getNodeType();
				if (iType == Node.ELEMENT_NODE) {
					Element oLanguageElement = (Element) oLanguageNode;

					String strLanguageCode = oLanguageElement
							.getAttribute("languageCode");
					if (TefDefs.isXmlStringValid(strLanguageCode)) {
						String strTranslatedName = oLanguageElement
								.getAttribute("translatedName");
						if (TefDefs.isXmlStringValid(strTranslatedName)) {
							oDfLanguageInfo.addLanguageData(strLanguageCode,
									strTranslatedName);
						} else {
							LogUtil.error(TefProcessor.kstrTefProcessor,
									"Tef.Error.InvalidTranslatedName",
									new String[] { oDfCategory.getObjectName(),
											oClassInfo.getName() }, null);
						}
					} else {
						LogUtil.error(TefProcessor.kstrTefProcessor,
								"Tef.Error.InvalidLanguageCode", new String[] {
										oDfCategory.getObjectName(),
										oClassInfo.getName() }, null);
					}
				}
			}

			oDfCategory.setLanguageInfo(oDfLanguageInfo);
		}

		// Retrieve all the extended attributes for each category.
		oNodeList = getNodesFromXPath(oCategory,
				"./details/extended_attributes/attribute");
		iCount = oNodeList.getLength();
		if (iCount > 0) {
			IDfType oCatType = oDfCategory.getType();
			for (int i = 0; i < iCount; i++) {
				Node oAttributeNode = oNodeList.item(i);
				short iType = oAttributeNode.getNodeType();
				if (iType == Node.ELEMENT_NODE) {
					Element oAttributeElement = (Element) oAttributeNode;
					String strName = oAttributeElement.getAttribute("name");

					// Attribute names are checked against the object's type, which is the subtype
					// chosen by the type attribute; an unknown name is logged and its values
					// ignored.
					int iIndex = oCatType.findTypeAttrIndex(strName);
					if (iIndex == -1) {
						LogUtil.error(TefProcessor.kstrTefProcessor,
								"Tef.Error.UnknownAttr", new String[] {
										oDfCategory.getObjectName(),
										oClassInfo.getName(), strName }, null);
					} else {
						NodeList oValueList = getNodesFromXPath(
								oAttributeElement, "./value");
						int iValueListCount = oValueList.getLength();
						if (iValueListCount > 0) {
							IDfAttr oAttr = oCatType.getTypeAttr(iIndex);
							// A single-valued attribute takes only the first value element, and
							// any others are ignored.
							if (!oAttr.isRepeating()) {
								iValueListCount = 1;
							}

							for (int j = 0; j < iValueListCount; j++) {
								Node oValueNode = oValueList.item(j);
								if (oValueNode.getNodeType() == Node.ELEMENT_NODE) {
									// For a repeating attribute, each value is appended at the
									// current value count, so two values put into an empty
									// attribute land at indexes 0 and 1. A single-valued attribute
									// writes index 0.
									int iValueIndex = 0;

									if (oDfCategory.isAttrRepeating(strName)) {
										iValueIndex = oDfCategory
												.getValueCount(strName);
									}

									Element oValueElement = (Element) oValueNode;
									String strValue = "";

									// A value element with no text is written as the empty string.
									Text oText = getFirstTextFromElement(oValueElement);
									if (oText != null) {
										strValue = oText.getNodeValue();
									}

									switch (oAttr.getDataType()) {
									// Boolean parsing yields true only for "true" in any letter
									// case; anything else, including the empty string, stores
									// false.
									case IDfValue.DF_BOOLEAN: {
										boolean fValue = (new Boolean(strValue))
												.booleanValue();
										oDfCategory.setRepeatingBoolean(strName,
												iValueIndex, fValue);
										break;
									}
									case IDfValue.DF_DOUBLE: {
										double dValue = (new Double(strValue))
												.doubleValue();
										oDfCategory.setRepeatingDouble(strName,
												iValueIndex, dValue);
										break;
									}
									case IDfValue.DF_INTEGER: {
										int iValue = (new Integer(strValue))
												.intValue();
										oDfCategory.setRepeatingInt(strName,
												iValueIndex, iValue);
										break;
									}
									case IDfValue.DF_ID: {
										IDfId idValue = new DfId(strValue);
										oDfCategory.setRepeatingId(strName,
												iValueIndex, idValue);
										break;
									}
									case IDfValue.DF_STRING:
										oDfCategory.setRepeatingString(strName,
												iValueIndex, strValue);
										break;
									case IDfValue.DF_TIME: {
										// "nulldate" stores a time with a null date, the same text
										// exportCategory writes for one; any other text goes to
										// the Date(String) constructor.
										Date oDate = null;
										if (!strValue
												.equals("nulldate")) {
											oDate = new Date(strValue);
										}
										IDfTime tValue = new DfTime(oDate);
										oDfCategory.setRepeatingTime(strName,
												iValueIndex, tValue);
										break;
									}
									// A data type without a branch here is logged with its numeric
									// type, and the value is not set.
									default:
										LogUtil
												.error(
														TefProcessor.kstrTefProcessor,
														"Tef.Error.UnknownType",
														new String[] {
																oDfCategory
																		.getObjectName(),
																oClassInfo
																		.getName(),
																strName,
																"" + oAttr
																		.getDataType() },
														null);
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
	 * Handles a categoryLink element nested in a category: it resolves the named category,
	 * defaulting its class to the parent's, and links it under oParentInfo. Status 2 queues the
	 * pair in mUnresolvedCatLinks for the cleanup in add, since the target may be created later in
	 * the same action. Statuses 1 and 3 count as skipped links, and any other status, such as 0,
	 * links at once.
	 */
	private void addCategoryLink(Element oCategoryLink,
			CategoryInfo oParentInfo, Hashtable oProgress) {
		// Add the categore link into the repository.
		CategoryInfo oCategoryInfo = new CategoryInfo(oCategoryLink,
				oParentInfo.getClassName());

		IDfSession oDfSession = null;

		try {
			oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
			// The session is opened here and also used by the link call below, then released in
			// the finally block.
			int iCategoryStatus = oCategoryInfo.generateId(oDfSession);
			switch (iCategoryStatus) {
			case 1:
				LogUtil.error(this, "Tef.Error.NoClassForCategory", new String[] {
						oCategoryInfo.getName(), oCategoryInfo.getClassName() },
						null);
				incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
				return;
			// A queued link is not counted in this progress table; the add cleanup counts it in
			// its own table when it is retried.
			case 2:
				mUnresolvedCatLinks.addElement(new CategoryLinkInfo(
						oParentInfo, oCategoryInfo));
				LogUtil.info(this, "Tef.Warning.CatlinkReattempt", new String[] {
						oCategoryInfo.getName(), oCategoryInfo.getClassName() },
						null);
				return;
			case 3:
				incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
				return;
			default:
				addCategoryLink(new CategoryLinkInfo(oParentInfo,
						oCategoryInfo), oDfSession, oProgress);
				break;
			}
		} catch (DfException e) {
			LogUtil.error(this, "Tef.Error.ExceptionDuringCategoryLink", new String[] {
					oCategoryInfo.getName(), oCategoryInfo.getClassName() },
					null);
			incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
			return;
		} finally {
			mDfSessionMgr.release(oDfSession);
		}
	}

	/**
	 * Links an existing child category under a parent. Direct links, existing categories met while
	 * adding, and the queued links of the add cleanup all go through here. Missing IDs are
	 * resolved through the CategoryLinkInfo with the given session; if either side still has none,
	 * the link counts as skipped. The caller owns the session, and a DfException from link or save
	 * goes to the caller.
	 */
	private void addCategoryLink(CategoryLinkInfo oCategoryLinkInfo,
			IDfSession oDfSession, Hashtable oProgress) throws DfException {
		String strParentId, strChildId;

		// Retrieve category Id for both parent and child
		strParentId = oCategoryLinkInfo.getParent().getCategoryId();
		// An ID already on the parent is used without another lookup, which is the case for a
		// parent created earlier in the same run.
		if (strParentId == null) {
			oCategoryLinkInfo.determineParentId(oDfSession);
			strParentId = oCategoryLinkInfo.getParent().getCategoryId();
			if (strParentId == null) {
				LogUtil.error(this, "Tef.Error.CannotCatlinkDueToParent", new String[] {
						oCategoryLinkInfo.getChild().getName(),
						oCategoryLinkInfo.getChild().getClassName() }, null);
				incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
				return;
			}
		}

		// The child is resolved only after the parent succeeded, so a missing parent reports the
		// parent error even if the child is missing too.
		strChildId = oCategoryLinkInfo.getChild().getCategoryId();
		if (strChildId == null) {
			oCategoryLinkInfo.determineChildId(oDfSession);
			strChildId = oCategoryLinkInfo.getChild().getCategoryId();
			if (strChildId == null) {
				LogUtil.error(this, "Tef.Error.CannotCatlinkDueToChild", new String[] {
						oCategoryLinkInfo.getChild().getName(),
						oCategoryLinkInfo.getChild().getClassName() }, null);
				incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
				return;
			}
		}

		IDfFolder oDfCategory = (IDfFolder) oDfSession.getObject(new DfId(
				strChildId));
		oDfCategory.link(strParentId);
		oDfCategory.save();

		// Counted only after save returns; a failed link is counted by whichever caller catches
		// the exception.
		incrementProgressValue(oProgress, "categoryLink");
	}

	/**
	 * Handles a classObject reference by logging around the class additions its xPath attribute
	 * selects.
	 */
	private void addClass(Element oXPathRef, Document oObjectDocument) {
		String strXPath;

		strXPath = oXPathRef.getAttribute("xPath");
		LogUtil.info(this, "Tef.Info.BeginAddingClasses",
				new String[] { strXPath }, null);

		// Call the method below.
		addClass(strXPath, oObjectDocument);

		LogUtil.info(this, "Tef.Info.EndAddingClasses", new String[] { strXPath },
				null);
	}

	/**
	 * Only matched elements tagged class are added. Other matches are counted in the found message
	 * but ignored.
	 */
	private void addClass(String strXPath, Document oObjectDocument) {
		NodeList oNodeList;

		try {
			oNodeList = getNodesFromXPath(oObjectDocument, strXPath);

		} catch (TransformerException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		}

		int iCount = oNodeList.getLength();

		if (iCount == 0) {
			LogUtil
					.warn(this, "Tef.Info.XPathObjectsFound", new String[] {
							Integer.toString(0), strXPath }, null);
		} else {
			LogUtil.info(this, "Tef.Info.XPathObjectsFound", new String[] {
					Integer.toString(iCount), strXPath }, null);
		}

		for (int i = 0; i < iCount; i++) {
			Node oNode = oNodeList.item(i);
			short iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				Element oObject = (Element) oNode;
				int iObjectType = getObjectType(oObject);

				if (iObjectType == kiClass) {
					this.addClass(oObject);
				}
			}
		}
	}

	/**
	 * Dispatches one reference element by its tag. taxonomyObject passes null as the parent, while
	 * categoryObject passes on the parent the caller has, which is null at the top level of an add
	 * action. withinParentReference starts a new parent context, and its children come back here.
	 */
	private void addXPathRef(Element oXPathRef, Document oObjectDocument,
			CategoryInfo oParentReference) {
		int iXPathRef;
		iXPathRef = getXPathRefType(oXPathRef);

		switch (iXPathRef) {
		case kiClass:
			addClass(oXPathRef, oObjectDocument);
			break;
		case kiTaxonomy:
			addCategory(oXPathRef, oObjectDocument, null);
			break;
		case kiCategory:
			addCategory(oXPathRef, oObjectDocument, oParentReference);
			break;
		case kiCategoryParent:
			addCategories(oXPathRef, oObjectDocument);
			break;
		default:
		}
	}

	/**
	 * Deletes the class or category named by a classReference or categoryReference element; other
	 * tags do nothing. A failure is logged, and the delete action goes on with its next reference.
	 */
	private void deleteDfcRef(Element oDfcRef) {
		int iDfcRef = getDfcType(oDfcRef);

		// delete object from repository
		IDfSession oDfSession = null;

		try {
			oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
			switch (iDfcRef) {
			case kiClass:
				// Retrieve the class Id
				String strName = null;
				try {
					strName = oDfcRef.getAttribute("name");
					LogUtil.info(this, "Tef.Info.BeginDeletingClass",
							new String[] { strName }, null);
					// A class not in the cache is looked up by name with the open session. After a
					// successful destroy it is also removed from the cache, so a later lookup in
					// the same document does not return it.
					ClassInfo oClassInfo = ClassInfo.getClassInfo(strName);
					if (oClassInfo == null) {
						oClassInfo = new ClassInfo(strName, oDfSession);
					}

					// Delete the class
					if (oClassInfo != null && oClassInfo.isValid()) {
						try {
							ICategoryClass oDfCategoryClass = (ICategoryClass) oDfSession
									.getObject(oClassInfo.getId());
							oDfCategoryClass.destroy();

							ClassInfo.removeClassInfo(strName);
						} catch (DfException e) {
							LogUtil.error(this, "Tef.Error.Exception", null, e);
						}
					} else {
						LogUtil.error(this, "Tef.Error.NoClass",
								new String[] { strName }, null);
					}
				} finally {
					LogUtil.info(this, "Tef.Info.EndDeletingClass",
							new String[] { strName }, null);
				}
				break;
			case kiCategory:
				// Retrieve the category Id
				CategoryInfo oCategoryInfo = null;
				// branch defaults to true, so a category with children is destroyed unless branch
				// is false; in that case any child stops the deletion with a warning.
				boolean fBranch = getBooleanXmlAttribute(oDfcRef, "branch",
						true);

				try {
					oCategoryInfo = new CategoryInfo(oDfcRef, null);
					LogUtil.info(this, "Tef.Info.BeginDeletingCategory",
							new String[] { oCategoryInfo.getName(),
									oCategoryInfo.getClassName(),
									(new Boolean(fBranch)).toString() }, null);
					ICategory oDfCategory = oCategoryInfo
							.getCategory(oDfSession);

					// Status 0 after getCategory means the category was found. Any other value
					// logs NoCategory as a warning, and nothing is deleted.
					int iStatus = oCategoryInfo.getStatus();
					if (iStatus == 0) {
						// Delete the category.
						try {
							if (!fBranch && oDfCategory.getChildCount() != 0) {
								LogUtil
										.warn(this,
												"Tef.Error.CannotDeleteDueToChild",
												new String[] {
														oCategoryInfo.getName(),
														oCategoryInfo
																.getClassName() },
												null);
							} else {
								oDfCategory.destroy();
							}
						} catch (DfException e) {
							LogUtil.error(this, "Tef.Error.Exception", null, e);
						}
					} else {
						LogUtil.warn(this, "Tef.Error.NoCategory",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, null);
					}
				} finally {
					LogUtil.info(this, "Tef.Info.EndDeletingCategory",
							new String[] { oCategoryInfo.getName(),
									oCategoryInfo.getClassName(),
									(new Boolean(fBranch)).toString() }, null);
				}
				break;
			default:
			}

		} catch (DfException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		} finally {
			mDfSessionMgr.release(oDfSession);
		}
	}

	/**
	 * Writes an empty categoryLink element for a category already written in full elsewhere in
	 * this export, with its name, class name and ID as attributes, and counts one exported link.
	 */
	private void exportCategoryLink(CategoryInfo oCategoryInfo,
			ContentHandler oHandler, Hashtable oProgress) {
		try {
			AttributesImpl oAttributes = new AttributesImpl();
			oAttributes.addAttribute("", "", "name", "CDATA", oCategoryInfo
					.getName());
			oAttributes.addAttribute("", "", "className", "CDATA",
					oCategoryInfo.getClassName());
			oAttributes.addAttribute("", "", "internalId", "CDATA",
					oCategoryInfo.getCategoryId());
			oHandler.startElement("", "", "categoryLink", oAttributes);
			oHandler.endElement("", "", "categoryLink");

			incrementProgressValue(oProgress, "categoryLink");
		} catch (org.xml.sax.SAXException e) {
			if (oCategoryInfo == null) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil
						.error(
								this,
								"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, e);
			}
			incrementProgressValue(oProgress, kstrCategoryLinkSkipped);
		}
	}

	/**
	 * Writes one category or taxonomy as SAX events, then its children down to
	 * iRemainingBranchLevels levels. The count is decremented before children are read: 1 writes
	 * only this category, 2 adds its direct children, and 0 writes nothing. -1 goes to -2, -3 and
	 * so on, never reaching 0, so every level is written. Errors are logged and counted as
	 * skipped, and the session is released before the recursion so only one is held at a time.
	 */
	private void exportCategory(CategoryInfo oCategoryInfo,
			ContentHandler oHandler, Hashtable oProgress,
			int iRemainingBranchLevels, boolean fDetails, boolean fDefinitions,
			SubtypeAttributeHelper oCatAttrHelper) {
		// A zero count returns before anything is opened, written or counted.
		if (iRemainingBranchLevels == 0) {
			return;
		}

		Enumeration oSupportedLanguages, oTranslatedNames;
		Vector oChildIds = null, oOperations, oParents, oQualifiers, oEvidenceSets, oEvidenceElements;
		String strObjectType, strText;

		IDfSession oDfSession = null;

		try {
			try {
				// Retrieve category Id
				oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
				// A non-zero status after getCategory means the category was not found; nothing is
				// written for it, and it counts as skipped.
				ICategory oDfCategory = oCategoryInfo.getCategory(oDfSession);
				int iStatus = oCategoryInfo.getStatus();
				if (iStatus != 0) {
					LogUtil.error(this, "Tef.Error.NoCategory", new String[] {
							oCategoryInfo.getName(), oCategoryInfo.getClassName() },
							null);
					incrementProgressValue(oProgress, kstrCategorySkipped);
					return;
				}

				// Check if the category type is a taxonomy.
				boolean fTaxonomy = isTaxonomy(oDfCategory);

				// The dm_category attribute helper is built on the first call and passed down the
				// recursion, so every category below reuses it. A taxonomy uses a helper
				// initialised with dm_taxonomy, built anew for each taxonomy.
				if (oCatAttrHelper == null) {
					IDfType oCatType = oDfSession
							.getType("dm_category");
					oCatAttrHelper = new SubtypeAttributeHelper();
					oCatAttrHelper.initialize(oCatType);
				}

				// Load extended attributes for each category type.
				SubtypeAttrInfo oExtendedAttrInfo[] = null;
				if (fTaxonomy) {
					SubtypeAttributeHelper oTaxAttrHelper = new SubtypeAttributeHelper();
					IDfType oTaxType = oDfSession
							.getType("dm_taxonomy");
					oTaxAttrHelper.initialize(oTaxType);
					String strTaxSubtype = oCategoryInfo.getType();
					IDfType oTaxSubtype = oDfSession.getType(strTaxSubtype);
					oExtendedAttrInfo = oTaxAttrHelper.getAttributes(oTaxSubtype);
				} else {
					String strCatSubtype = oCategoryInfo.getType();
					IDfType oCatSubtype = oDfSession.getType(strCatSubtype);
					oExtendedAttrInfo = oCatAttrHelper.getAttributes(oCatSubtype);
				}

				// Get all the parents of the category.
				oParents = mTaxonomyMgr.getParentIdList(oDfCategory);
				// Remember categories that have more than one parent.
				boolean fMultiParent = (oParents.size() > 1);
				// A category with more than one parent is recorded when it is written in full.
				// When another parent later lists it among its children, it is written as a
				// categoryLink instead of a second copy. Example: C under parents A and B is
				// written in full under A and as a categoryLink under B.
				if (fMultiParent) {
					mMultiParentCategories.put(oCategoryInfo.getCategoryId(),
							oCategoryInfo);
				}

				// Store category's related class.
				String strClassName = oCategoryInfo.getClassName();
				// The class info provides the class defaults that decide how the first evidence
				// set is folded into attributes below. A class that cannot be found skips the
				// category before anything is written.
				ClassInfo oClassInfo = ClassInfo.getClassInfo(strClassName);
				if (oClassInfo == null) {
					oClassInfo = ClassInfo
							.putClassInfo(strClassName, oDfSession);
					if (oClassInfo == null) {
						LogUtil.error(this, "Tef.Error.NoClassForCategory",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, null);
						incrementProgressValue(oProgress, kstrCategorySkipped);
						return;
					}
				}

				// Export category information into xml.
				AttributesImpl oAttributes = new AttributesImpl();
				strObjectType = fTaxonomy ? "taxonomy"
						: "category";

				// One AttributesImpl is reused for every start tag, so it is cleared before each
				// element's attributes are added.
				oAttributes.clear();

				// Basic information of category
				oAttributes.addAttribute("", "", "name", "CDATA",
						oCategoryInfo.getName());
				oAttributes.addAttribute("", "", "className", "CDATA",
						oCategoryInfo.getClassName());
				oAttributes.addAttribute("", "", "type", "CDATA",
						oCategoryInfo.getType());
				strText = oDfCategory.getObjectId().getId();
				oAttributes.addAttribute("", "", "internalId", "CDATA", strText);
				if (fTaxonomy) {
					oAttributes.addAttribute("", "", "taxonomyVersion",
							"CDATA", oDfCategory
									.getString("taxonomy_version"));
				}
				oHandler.startElement("", "", strObjectType, oAttributes);

				// export category details
				if (fDetails) {
					oAttributes.clear();
					strText = oDfCategory.getTitle();
					oAttributes.addAttribute("", "", "title", "CDATA", strText);
					oHandler.startElement("", "", "details",
							oAttributes);

					// export description of the category
					oAttributes.clear();
					oHandler.startElement("", "", "description",
							oAttributes);
					strText = oDfCategory.getDescription();
					// The description is written as the character data of its own element, which
					// is where processCategoryDetails reads it back from on import.
					oHandler.characters(strText.toCharArray(), 0, strText
							.length());
					oHandler.endElement("", "", "description");

					// Export category owner(s).
					oAttributes.clear();
					oHandler.startElement("", "", "owners", oAttributes);
					int numOwners = oDfCategory
							.getValueCount("category_owner");
					for (int i = 0; i < numOwners; i++) {
						String owner = oDfCategory.getRepeatingString(
								"category_owner", i);
						oAttributes.clear();
						oAttributes.addAttribute("", "", "name", "CDATA",
								owner);
						oHandler.startElement("", "", "owner", oAttributes);
						oHandler.endElement("", "", "owner");
					}
					oHandler.endElement("", "", "owners");

					// Export allowed operation of the category.
					oAttributes.clear();
					oHandler.startElement("", "", "operations", oAttributes);
					oOperations = oDfCategory.getAllowedOperations();
					int iSize = oOperations.size();
					for (int i = 0; i < iSize; i++) {
						oAttributes.clear();
						oAttributes.addAttribute("", "", "type", "CDATA",
								(String) (oOperations.elementAt(i)));

						oHandler.startElement("", "", "operation", oAttributes);
						oHandler.endElement("", "", "operation");
					}
					oHandler.endElement("", "", "operations");

					// Export supported language of the category.
					oAttributes.clear();
					oHandler
							.startElement("", "", "languageInfo", oAttributes);
					ILanguageInfo oLanguageInfo = oDfCategory.getLanguageInfo();

					oSupportedLanguages = oLanguageInfo.getSupportedLanguages();
					oTranslatedNames = oLanguageInfo.getTranslatedNames();

					// Supported languages and translated names come as two parallel enumerations
					// paired by position; output stops when either one runs out.
					while (oSupportedLanguages.hasMoreElements()
							&& oTranslatedNames.hasMoreElements()) {
						oAttributes.clear();
						oAttributes.addAttribute("", "", "languageCode",
								"CDATA", (String) oSupportedLanguages
										.nextElement());
						oAttributes.addAttribute("", "", "translatedName",
								"CDATA", (String) oTranslatedNames
										.nextElement());
						oHandler.startElement("", "", "supportedLanguage",
								oAttributes);
						oHandler.endElement("", "", "supportedLanguage");
					}
					oHandler.endElement("", "", "languageInfo");

					// Export Extended attibutes
					int iExtendedAttrInfoSize = oExtendedAttrInfo.length;
					if (iExtendedAttrInfoSize > 0) {
						SubtypeAttrInfo oAttrInfo;
						oAttributes.clear();
						oHandler.startElement("", "", "extended_attributes", oAttributes);
						for (int i = 0; i < iExtendedAttrInfoSize; i++) {
							oAttrInfo = oExtendedAttrInfo[i];
							oAttributes.clear();
							String name = oAttrInfo.getName();
							oAttributes.addAttribute("", "", "name", "CDATA", name);
							int type = oAttrInfo.getType();
							oHandler.startElement("", "", "attribute", oAttributes);
							int iValueCount = oDfCategory.getValueCount(name);
							String strValue;
							for (int j = 0; j < iValueCount; j++) {
								boolean fValue;
								int iValue;
								IDfId idValue;
								IDfTime tValue;
								Date oDate;
								double dValue;
								switch (type) {
								case IDfValue.DF_BOOLEAN:
									fValue = oDfCategory.getRepeatingBoolean(name, j);
									strValue = new Boolean(fValue).toString();
									break;
								case IDfValue.DF_DOUBLE:
									dValue = oDfCategory.getRepeatingDouble(name, j);
									strValue = new Double(dValue).toString();
									break;
								case IDfValue.DF_INTEGER:
									iValue = oDfCategory.getRepeatingInt(name, j);
									strValue = new Integer(iValue).toString();
									break;
								case IDfValue.DF_ID:
									idValue = oDfCategory.getRepeatingId(name, j);
									strValue = idValue.getId();
									break;
								case IDfValue.DF_STRING:
									strValue = oDfCategory.getRepeatingString(name, j);
									break;
								case IDfValue.DF_TIME:
									tValue = oDfCategory.getRepeatingTime(name, j);
									oDate = tValue.getDate();
									if (oDate == null) {
										strValue = "nulldate";
									} else {
										strValue = oDate.toString();
									}
									break;
								default:
									strValue = null;
								}

								oAttributes.clear();
								oHandler.startElement("", "", "value", oAttributes);
								oHandler.characters(strValue.toCharArray(), 0, strValue.length());
								oHandler.endElement("", "", "value");
							}
							oHandler.endElement("", "", "attribute");
						}
						oHandler.endElement("", "", "extended_attributes");
					}

					oHandler.endElement("", "", "details");
				}

				if (fDefinitions) {
					// Retrive category definition of the category.
					ICategoryDefinition oDfCategoryDefinition = oDfCategory
							.getDefinition();

					// A definition of type none writes no evidence sets and no qualifiers, but the
					// thresholds and keywordLanguage are still written on the definition element.
					boolean fNoDefinition = oDfCategoryDefinition
							.getDefinitionType().equals("none");

					// thresholds
					oAttributes.clear();
					// Thresholds are written as decimal strings, for example 30 as "30", which the
					// integer reader parses back on import.
					setIntegerXmlAttribute(oAttributes,
							"candidateThreshold",
							oDfCategoryDefinition.getCandidateThreshold());
					setIntegerXmlAttribute(oAttributes,
							"onTargetThreshold",
							oDfCategoryDefinition.getOnTargetThreshold());
					String language_code = oDfCategory
							.getString("language_code");
					if (TefDefs.isXmlStringValid(language_code)) {
						oAttributes.addAttribute("", "", "keywordLanguage",
								"CDATA", language_code);
					}
					oHandler.startElement("", "", "definition",
							oAttributes);

					boolean fTurnOffImpliedEvidence = false;
					if (!fNoDefinition) {
						// Export each element of each evidence set.
						oEvidenceSets = oDfCategoryDefinition
								.getEvidenceSets();

						IEvidenceSet oEvidenceSet, oFirstEvidenceSet;

						oAttributes.clear();
						int iSize = oEvidenceSets.size();

						oFirstEvidenceSet = null;

						boolean fImpliedKeywordElementFound = false;
						boolean fEvidencePropagationElementFound = false;
						// Only the first evidence set can hold the inherited elements that
						// processEvidence adds, so only that set is searched for them. An
						// "@implied" keyword whose stem and phrase-order flags equal the class
						// defaults becomes the impliedKeyword attribute. A category element whose
						// value equals the class propagation type becomes the evidencePropagation
						// attribute. Each is taken once and removed from the list, so it is not
						// also written as an explicit element.
						if (iSize > 0) {
							oFirstEvidenceSet = (IEvidenceSet) oEvidenceSets
									.elementAt(0);
							oEvidenceElements = oFirstEvidenceSet.getEvidence();

							boolean fDefaultIsImpliedKeywordStem = oClassInfo
									.isImpliedKeywordStem();
							boolean fDefaultIsImpliedKeywordPhraseOrderExact = oClassInfo
									.isImpliedKeywordPhraseOrderExact();
							String strDefaultEvidencePropType = oClassInfo
									.getEvidencePropType();

							int iSetSize = oEvidenceElements.size();

							IEvidenceElement oEvidenceElement;
							String strType;
							for (int j = 0; j < iSetSize; j++) {
								boolean fInheritedEvidenceElement = false;
								oEvidenceElement = (IEvidenceElement) oEvidenceElements
										.elementAt(j);
								strType = oEvidenceElement.getType();
								strText = oEvidenceElement.getValue();

								// Example: with class defaults of stem true and phrase order true,
								// and a first set holding "@implied" with stem false, the flags
								// differ, so impliedKeyword is written as off and "@implied" stays
								// as an ordinary keyword of the set.
								if (!fImpliedKeywordElementFound
										&& strType.equals("keyword")) {
									if (strText.equals("@implied")) {
										boolean fStem = oEvidenceElement
												.isKeywordStemmed();
										boolean fPhraseOrderExact = oEvidenceElement
												.isKeywordPhraseOrderExact();
										if ((fStem == fDefaultIsImpliedKeywordStem)
												&& (fPhraseOrderExact == fDefaultIsImpliedKeywordPhraseOrderExact)) {
											oAttributes
													.addAttribute(
															"",
															"",
															"impliedKeyword",
															"CDATA",
															oEvidenceElement
																	.getConfidence());

											fImpliedKeywordElementFound = true;
											fInheritedEvidenceElement = true;
										}
									}
								}
								else if (!fEvidencePropagationElementFound
										&& strType.equals("category")) {
									if (strText.equals("@child")
											|| strText.equals("@parent")) {
										if (strText
												.equals(strDefaultEvidencePropType)) {
											oAttributes
													.addAttribute(
															"",
															"",
															"evidencePropagation",
															"CDATA",
															oEvidenceElement
																	.getConfidence());
											fEvidencePropagationElementFound = true;
											fInheritedEvidenceElement = true;
										}
									}
								}

								// Removing element j shifts the rest down, so j and iSetSize are
								// decreased to examine the element now at j. The search stops once
								// both kinds have been found.
								if (fInheritedEvidenceElement) {
									oEvidenceElements.remove(j);
									j--;
									iSetSize--;
									if (fImpliedKeywordElementFound
											&& fEvidencePropagationElementFound) {
										break;
									}
								}
							}

							if (!fImpliedKeywordElementFound) {
								oAttributes.addAttribute("", "",
										"impliedKeyword", "CDATA",
										"off");
							}
							if (!fEvidencePropagationElementFound) {
								oAttributes.addAttribute("", "",
										"evidencePropagation",
										"CDATA", "off");
							}

							oHandler.startElement("", "", "evidence",
									oAttributes);

							// Each set writes its keywords first and its category evidence second,
							// in two passes and whatever their stored order. This is the order in
							// which processEvidence reads them back.
							for (int i = 0; i < iSize; i++) {
								oAttributes.clear();
								if (i == 0) {
									oEvidenceSet = oFirstEvidenceSet;
								} else {
									oEvidenceSet = (IEvidenceSet) (oEvidenceSets
											.elementAt(i));
								}

								oHandler.startElement("", "", "evidenceSet",
										oAttributes);

								oEvidenceElements = oEvidenceSet.getEvidence();
								iSetSize = oEvidenceElements.size();

								for (int j = 0; j < iSetSize; j++) {
									oEvidenceElement = (IEvidenceElement) oEvidenceElements
											.elementAt(j);
									strType = oEvidenceElement.getType();
									if (strType.equals("keyword")) {
										oAttributes.clear();
										oAttributes.addAttribute("", "", "name",
												"CDATA", oEvidenceElement
														.getValue());
										oAttributes.addAttribute("", "",
												"confidence", "CDATA",
												oEvidenceElement.getConfidence());
										setBooleanXmlAttribute(oAttributes,
												"stem", oEvidenceElement
														.isKeywordStemmed());
										setBooleanXmlAttribute(oAttributes,
												"phraseOrderExact",
												oEvidenceElement
														.isKeywordPhraseOrderExact());

										oHandler.startElement("", "", "keyword",
												oAttributes);
										oHandler.endElement("", "", "keyword");
									}
								}

								for (int j = 0; j < iSetSize; j++) {
									oEvidenceElement = (IEvidenceElement) oEvidenceElements
											.elementAt(j);

									strType = oEvidenceElement.getType();
									if (strType.equals("category")) {
										oAttributes.clear();
										strText = oEvidenceElement.getValue();

										boolean fCatEvidValid = false;
										if (strText.equals("@child")
												|| strText.equals("@parent")) {
											oAttributes.addAttribute("", "",
													"name", "CDATA", strText);
											fCatEvidValid = true;
										} else {
											// Category evidence is stored by ID and turned back
											// into a name and class for the file. Evidence that no
											// longer resolves is logged and left out of the set.
											CategoryInfo oEvidCategoryInfo = new CategoryInfo(
													strText);
											int iEvidStatus = oEvidCategoryInfo
													.generateName(oDfSession);
											if (iEvidStatus == 0) {
												oAttributes
														.addAttribute(
																"",
																"",
																"name",
																"CDATA",
																oEvidCategoryInfo
																		.getName());
												oAttributes
														.addAttribute(
																"",
																"",
																"className",
																"CDATA",
																oEvidCategoryInfo
																		.getClassName());
												fCatEvidValid = true;
											} else {
												LogUtil.error(this,
														"Tef.Error.NoCategoryEvidence", new String[] {
																oCategoryInfo.getName(),
																oCategoryInfo.getClassName() },
														null);

											}
										}

										if (fCatEvidValid) {
											oAttributes.addAttribute("", "",
													"confidence", "CDATA",
													oEvidenceElement
															.getConfidence());
											oHandler.startElement("", "",
													"categoryEvidence",
													oAttributes);
											oHandler.endElement("", "",
													"categoryEvidence");
										}
									}
								}
								oHandler.endElement("", "", "evidenceSet");
							}
							oHandler.endElement("", "", "evidence");
						} else {
							fTurnOffImpliedEvidence = true;
						}
					} else {
						fTurnOffImpliedEvidence = true;
					}

					// A category without evidence still gets an evidence element with both
					// inherited kinds off, so importing the file does not add the class's implied
					// keyword or propagation again. Taxonomies get none, because processEvidence
					// ignores their evidence.
					if (fTurnOffImpliedEvidence && !fTaxonomy) {
						oAttributes.clear();
						oAttributes.addAttribute("", "",
								"impliedKeyword", "CDATA",
								"off");
						oAttributes.addAttribute("", "",
								"evidencePropagation", "CDATA",
								"off");

						oHandler.startElement("", "", "evidence", oAttributes);
						oHandler.endElement("", "", "evidence");
					}

					// Export qualifiers of each qualifier in a category
					// definition.
					if (!fNoDefinition) {
						// Written whenever the definition is not none, so a category with evidence
						// but no qualifiers gets an empty qualifiers element.
						oAttributes.clear();
						oHandler.startElement("", "", "qualifiers", oAttributes);

						// Export every qualifier in a qualifier set.
						IQualifierSet oQualifierSet = oDfCategoryDefinition
								.getQualifiers();
						oQualifiers = oQualifierSet.getQualifiers();

						int iSize = oQualifiers.size();

						IQualifier oQualifier;

						for (int i = 0; i < iSize; i++) {
							oQualifier = (IQualifier) (oQualifiers
									.elementAt(i));
							oAttributes.clear();
							oAttributes.addAttribute("", "", "tag", "CDATA",
									oQualifier.getTag());
							oAttributes.addAttribute("", "", "operation",
									"CDATA", oQualifier.getOperation());
							oAttributes.addAttribute("", "", "value", "CDATA",
									oQualifier.getValue());

							oHandler.startElement("", "", "qualifier",
									oAttributes);
							oHandler.endElement("", "", "qualifier");
						}

						oHandler.endElement("", "", "qualifiers");
					}

					oHandler.endElement("", "", "definition");
				}

				// Retrieve all the children of a category
				--iRemainingBranchLevels;
				// Example: called with 2, the count becomes 1, so children are listed and each is
				// exported with 1. For them it becomes 0, so grandchildren are not read.
				if (iRemainingBranchLevels != 0) {
					oChildIds = mTaxonomyMgr.getChildIdList(oDfCategory);
				}

			} finally {
				mDfSessionMgr.release(oDfSession);
			}
			
			// The map is checked before each child is exported, so a multi-parent child first
			// reached here is exported in full, and only later parents find it in the map.
			// Children found in the map are kept in the list and written afterwards as
			// categoryLink elements.
			if (oChildIds != null) {
				// export all the subcategories of a category
				CategoryInfo oChildCategoryInfo;
				String strChildId;
				int i, iNumChildren;
				iNumChildren = oChildIds.size();
				// The index advances only past kept entries, because remove shifts the rest down
				// onto the same index.
				for (i = 0; i < iNumChildren;) {
					strChildId = (String) (oChildIds.elementAt(i));
					oChildCategoryInfo = (CategoryInfo) (mMultiParentCategories
							.get(strChildId));
					if (oChildCategoryInfo == null) {
						oChildCategoryInfo = new CategoryInfo(strChildId);
						exportCategory(oChildCategoryInfo, oHandler, oProgress,
								iRemainingBranchLevels, fDetails, fDefinitions,
								oCatAttrHelper);
						oChildIds.remove(i);
						iNumChildren--;
					} else {
						i++;
					}
				}
				iNumChildren = oChildIds.size();
				for (i = 0; i < iNumChildren; i++) {
					strChildId = (String) (oChildIds.elementAt(i));
					oChildCategoryInfo = (CategoryInfo) (mMultiParentCategories
							.get(strChildId));
					exportCategoryLink(oChildCategoryInfo, oHandler, oProgress);
				}
			}

			// The end tag is written after the children, so children nest inside their parent's
			// element in the output.
			oHandler.endElement("", "", strObjectType);

			// The category is counted only after its element and its whole branch have been
			// written.
			int iCategoryCount = incrementProgressValue(oProgress,
					"category");
			if ((iCategoryCount % kiCategoriesProcessedPerStatus) == 0) {
				LogUtil.info(this, "Tef.Info.ProcessingCategoriesStatus",
						new String[] { "" + iCategoryCount,
								oCategoryInfo.getName(),
								oCategoryInfo.getClassName() }, null);
			}

		} catch (DfException e) {
			if (oCategoryInfo == null) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil
						.error(
								this,
								"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, e);
			}
			incrementProgressValue(oProgress, kstrCategorySkipped);
		} catch (org.xml.sax.SAXException e) {
			if (oCategoryInfo == null) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil
						.error(
								this,
								"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, e);
			}
			incrementProgressValue(oProgress, kstrCategorySkipped);
		}
	}

	/**
	 * Tests the object against the ITaxonomy interface, loaded by name. If that interface cannot
	 * be loaded, every object counts as a plain category.
	 */
	private static boolean isTaxonomy(ICategory oDfCategory) {
		Class oTaxonomyClass;
		oTaxonomyClass = null;

		try {
			oTaxonomyClass = Class.forName(kstrITaxonomy);
			return (oTaxonomyClass.isInstance(oDfCategory));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Writes a class element with its details and category defaults, using the cached class info
	 * or loading and caching it by name. An unknown or invalid class is logged and nothing is
	 * written.
	 */
	void exportClass(String strName, ContentHandler oHandler) {
		IDfSession oDfSession = null;

		try {
			oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
			ClassInfo oClassInfo = ClassInfo.getClassInfo(strName);
			if (oClassInfo == null) {
				oClassInfo = ClassInfo.putClassInfo(strName,oDfSession);
			}
			// The check also covers a failed load, which can return null.
			if (oClassInfo == null || !oClassInfo.isValid()) {
				LogUtil.error(this, "Tef.Error.NoClass", new String[] { strName },
						null);
				return;
			}

			ICategoryClass oDfCategoryClass = (ICategoryClass) oDfSession
					.getObject(oClassInfo.getId());

			AttributesImpl oAttributes = new AttributesImpl();
			String strValue;

			oAttributes
					.addAttribute("", "", "name", "CDATA", oDfCategoryClass
							.getObjectName());
			oHandler.startElement("", "", "class", oAttributes);

			oAttributes.clear();
			oAttributes.addAttribute("", "", "source", "CDATA",
					oDfCategoryClass.getSource());
			oAttributes.addAttribute("", "", "targetAttribute", "CDATA",
					oDfCategoryClass.getTargetAttribute());
			oAttributes.addAttribute("", "", "title", "CDATA",
					oDfCategoryClass.getTitle());
			oHandler.startElement("", "", "details", oAttributes);

			oAttributes.clear();
			oHandler.startElement("", "", "description", oAttributes);
			strValue = oDfCategoryClass.getDescription();
			oHandler.characters(strValue.toCharArray(), 0, strValue.length());
			oHandler.endElement("", "", "description");
			oHandler.endElement("", "", "details");

			oAttributes.clear();
			oHandler.startElement("", "", "categoryDefaults",
					oAttributes);

			oAttributes.clear();
			strValue = oDfCategoryClass.getImpliedKeywordConf();
			if (!TefDefs.isXmlStringValid(strValue)) {
				strValue = "off";
			}
			oAttributes.addAttribute("", "", "confidence", "CDATA", strValue);
			// stem and phraseOrderExact are written as the inverse of the nostem and random style
			// flags, the same mapping addClass uses to build the style strings on import.
			setBooleanXmlAttribute(oAttributes, "stem", !oDfCategoryClass
					.isImpliedKeywordStyleSet("nostem"));
			setBooleanXmlAttribute(oAttributes, "phraseOrderExact",
					!oDfCategoryClass
							.isImpliedKeywordStyleSet("random"));
			oHandler.startElement("", "", "impliedKeywordDefaults",
					oAttributes);
			oHandler.endElement("", "", "impliedKeywordDefaults");

			oAttributes.clear();
			strValue = oDfCategoryClass.getKeywordConf();
			if (!TefDefs.isXmlStringValid(strValue)) {
				strValue = "off";
			}
			oAttributes.addAttribute("", "", "confidence", "CDATA", strValue);
			setBooleanXmlAttribute(oAttributes, "stem", !oDfCategoryClass
					.isKeywordStyleSet("nostem"));
			setBooleanXmlAttribute(oAttributes, "phraseOrderExact",
					!oDfCategoryClass.isKeywordStyleSet("random"));
			oHandler.startElement("", "", "keywordDefaults",
					oAttributes);
			oHandler.endElement("", "", "keywordDefaults");

			oAttributes.clear();
			// An empty propagation type or confidence is written as off, so an import does not
			// leave it unset.
			strValue = oDfCategoryClass.getEvidencePropagationType();
			if (!TefDefs.isXmlStringValid(strValue)) {
				strValue = "off";
			}
			oAttributes.addAttribute("", "", "type", "CDATA", strValue);
			strValue = oDfCategoryClass.getEvidencePropagationConf();
			if (!TefDefs.isXmlStringValid(strValue)) {
				strValue = "off";
			}
			oAttributes.addAttribute("", "", "confidence", "CDATA", strValue);
			oHandler.startElement("", "", "evidencePropagation",
					oAttributes);
			oHandler.endElement("", "", "evidencePropagation");

			oAttributes.clear();
			strValue = oDfCategoryClass.getCategoryEvidenceConf();
			if (!TefDefs.isXmlStringValid(strValue)) {
				strValue = "off";
			}
			oAttributes.addAttribute("", "", "confidence", "CDATA", strValue);
			oHandler.startElement("", "", "categoryEvidenceDefaults",
					oAttributes);
			oHandler.endElement("", "", "categoryEvidenceDefaults");

			oHandler.endElement("", "", "categoryDefaults");
			oHandler.endElement("", "", "class");
		} catch (DfException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		} catch (org.xml.sax.SAXException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		} finally {
			mDfSessionMgr.release(oDfSession);
		}
	}

	/**
	 * Returns the boolean value of an attribute, or null if the attribute is
	 * empty.
	 */
	public static Boolean getBooleanXmlAttribute(Element oElement,
			String strAttibute) {
		return TefDefs.getBooleanXmlAttribute(oElement, strAttibute);
	}

	/**
	 * Returns the boolean value of an attribute, or the default if the
	 * attribute is empty.
	 */
	public static boolean getBooleanXmlAttribute(Element oElement,
			String strAttibute, boolean fDefault) {
		// Example: an empty attribute with a default of true returns true, while "false" returns
		// false whatever the default.
		Boolean oValue = getBooleanXmlAttribute(oElement, strAttibute);
		if (oValue == null) {
			return fDefault;
		} else {
			return oValue.booleanValue();
		}
	}

	/**
	 * Adds a boolean attribute.
	 */
	public static void setBooleanXmlAttribute(AttributesImpl oAttributes,
			String strAttibute, boolean fValue) {
		Boolean oValue = new Boolean(fValue);
		oAttributes.addAttribute("", "", strAttibute, "CDATA", oValue
				.toString());
	}

	/**
	 * Returns the integer value of an attribute, or null if the attribute is
	 * empty or not a number.
	 */
	public static Integer getIntegerXmlAttribute(Element oElement,
			String strAttibute) {
		return TefDefs.getIntegerXmlAttribute(oElement, strAttibute);
	}

	/**
	 * Returns the integer value of an attribute, or the default if the
	 * attribute is empty or not a number.
	 */
	public static int getIntegerXmlAttribute(Element oElement,
			String strAttibute, int iDefault) {
		Integer oValue = getIntegerXmlAttribute(oElement, strAttibute);
		if (oValue == null) {
			return iDefault;
		} else {
			return oValue.intValue();
		}
	}

	/**
	 * Adds an integer attribute.
	 */
	public static void setIntegerXmlAttribute(AttributesImpl oAttributes,
			String strAttibute, int iValue) {
		oAttributes.addAttribute("", "", strAttibute, "CDATA", Integer
				.toString(iValue));
	}

	/**
	 * Dispatches a classReference or categoryReference inside an export action; details and
	 * definitions default to true, and other tags are ignored.
	 */
	private void exportDfcRef(Element oDfcRef, ContentHandler oHandler) {
		int iDfcRef = getDfcType(oDfcRef);

		switch (iDfcRef) {
		case kiClass:
			String strName = oDfcRef.getAttribute("name");
			LogUtil.info(this, "Tef.Info.BeginExportingClass",
					new String[] { strName }, null);
			exportClass(strName, oHandler);
			LogUtil.info(this, "Tef.Info.EndExportingClass", new String[] { strName },
					null);
			break;
		case kiCategory:
			// Get and process all the subcategories of a taxonomy or category.
			// -1 means all levels, as the log message in exportCategory shows.
			exportCategory(new CategoryInfo(oDfcRef, null), oHandler,
					getIntegerXmlAttribute(oDfcRef, "branchLevels", -1),
					getBooleanXmlAttribute(oDfcRef, "details", true),
					getBooleanXmlAttribute(oDfcRef, "definitions", true));
			break;
		default:
		}
	}

	/**
	 * Exports a category or taxonomy and its branch down to iBranchLevels levels (-1 for all),
	 * logging the counts. The export actions, TefExporterImpl and SnapshotExporter all export
	 * categories through here.
	 */
	void exportCategory(CategoryInfo oCategoryInfo, ContentHandler oHandler,
			int iBranchLevels, boolean fDetails, boolean fDefinitions) {
		// Wraps the recursive export with a fresh progress table of four counters starting at 0
		// and logs the totals afterwards. The recursive call starts with no attribute helper, so
		// one is built for this call.
		String strCategoryName = oCategoryInfo.getName();
		String strClassName = oCategoryInfo.getClassName();
		String strBranchLevels, strDetails, strDefinition;

		// Example: -1 is logged as "all", and 3 as "3".
		if (iBranchLevels == -1) {
			strBranchLevels = "all";
		} else {
			strBranchLevels = Integer.toString(iBranchLevels);
		}
		strDetails = (new Boolean(fDetails)).toString();
		strDefinition = (new Boolean(fDefinitions)).toString();

		LogUtil.info(this, "Tef.Info.BeginExportingCategory", new String[] {
				strCategoryName, strClassName, strBranchLevels,
				strDetails, strDefinition }, null);

		Hashtable oProgress = new Hashtable(11);

		Integer oCategoryExported = new Integer(0);
		Integer oCategoryLinkExported = new Integer(0);
		Integer oCategorySkipped = new Integer(0);
		Integer oCategoryLinkSkipped = new Integer(0);

		oProgress.put("category", oCategoryExported);
		oProgress.put("categoryLink", oCategoryLinkExported);
		oProgress.put(kstrCategorySkipped, oCategorySkipped);
		oProgress.put(kstrCategoryLinkSkipped, oCategoryLinkSkipped);

		exportCategory(oCategoryInfo, oHandler, oProgress, iBranchLevels,
				fDetails, fDefinitions, null);

		oCategoryExported = (Integer) oProgress.get("category");
		oCategoryLinkExported = (Integer) oProgress
				.get("categoryLink");
		oCategorySkipped = (Integer) oProgress.get(kstrCategorySkipped);
		oCategoryLinkSkipped = (Integer) oProgress
				.get(kstrCategoryLinkSkipped);
		LogUtil.info(this, "Tef.Info.EndExportingCategory", new String[] {
				strCategoryName, strClassName,
				oCategoryExported.toString(),
				oCategoryLinkExported.toString(),
				oCategorySkipped.toString(),
				oCategoryLinkSkipped.toString() }, null);
	}

	// Get the parent and child elements to relink.
	private void relinkDfcRef(Element oDfcRef) {
		// Only categoryReference elements are handled; other tags are passed over without a log
		// line. The presence of an absoluteParentList child, even an empty one, selects absolute
		// mode, which passes that list as the whole parent list to relink. Otherwise the
		// addParentList and removeParentList are passed as changes.
		String strTag = oDfcRef.getTagName();
		if (strTag.equals("categoryReference")) {
			int iStatus = 0;
			CategoryInfo oChildRef = new CategoryInfo(oDfcRef, null);

			LogUtil.info(this, "Tef.Info.BeginRelinkingCategory", new String[] {
					oChildRef.getName(), oChildRef.getClassName() }, null);

			// Resolve the child category and relink it to its parents.
			IDfSession oDfSession = null;
			try {
				oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);

				NodeList oAbsoluteParentList = getNodesFromXPath(oDfcRef,
						"./absoluteParentList");
				boolean fIsAbsolute = oAbsoluteParentList.getLength() > 0;

				iStatus = oChildRef.generateId(oDfSession);
				if (iStatus == 0) {
					ICategory oCategory = (ICategory) oDfSession
							.getObject(new DfId(oChildRef.getCategoryId()));
					Vector oAbsoluteList, oAddList, oRemoveList;
					NodeList oNodeList = getNodesFromXPath(oDfcRef,
							"./absoluteParentList/*");
					// The absolute list is built in both modes but used only in absolute mode.
					// Parent references that cannot be resolved are logged by makeIdList and left
					// out, so relinking goes ahead with the rest.
					oAbsoluteList = makeIdList(oNodeList,
							"categoryReference", oDfSession);
					if (fIsAbsolute) {
						mTaxonomyMgr.relink(oCategory, oAbsoluteList);
					} else {
						oNodeList = getNodesFromXPath(oDfcRef,
								"./addParentList/*");
						oAddList = makeIdList(oNodeList,
								"categoryReference", oDfSession);
						oNodeList = getNodesFromXPath(oDfcRef,
								"./removeParentList/*");
						oRemoveList = makeIdList(oNodeList,
								"categoryReference", oDfSession);
						mTaxonomyMgr.relink(oCategory, oAddList, oRemoveList);
					}
				} else {
					LogUtil.warn(this, "Tef.Error.NoCategory", new String[] {
							oChildRef.getName(), oChildRef.getClassName() },
							null);
				}
			} catch (TransformerException e) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} catch (DfException e) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			} finally {
				mDfSessionMgr.release(oDfSession);
			}
			LogUtil.info(this, "Tef.Info.EndRelinkingCategory", new String[] {
					oChildRef.getName(), oChildRef.getClassName() }, null);
		}
	}

	/**
	 * Runs one add action. Its fileName names an object document, which is parsed with non-fatal
	 * logging, and each child element of the action is an xPath reference into it. After all
	 * references have run, queued links and deferred definitions are retried once on a single
	 * session, counted in their own progress table and summarised. The finally block drops both
	 * queues whatever happened.
	 */
	private void add(Element oAction) {
		Document oObjectDocument;
		Element oXPathRef;
		NodeList oNodeList;
		Node oNode;
		int i, iCount;
		short iType;
		String strFileName = null;
		try {
			// Retrieve xml file location
			strFileName = oAction.getAttribute("fileName");
			LogUtil.info(this, "Tef.Info.BeginAddTypeAction", new String[] {
					"add", strFileName }, null);

			// New queues are made for each action, with capacity and increment 1000, so nothing
			// carries over from an earlier add.
			mUnresolvedCatLinks = new Vector(1000, 1000);
			mUnresolvedCatEvids = new Vector(1000, 1000);

			oObjectDocument = null;

			try {
				// getDocumentForInput has already logged a parse failure at error level; the
				// action ends here, while the finally block still logs its end.
				oObjectDocument = getDocumentForInput(strFileName, false);
			} catch (CiException e) {
				// error reported, return;
				return;
			}

			oNodeList = null;

			try {
				oNodeList = getNodesFromXPath(oAction, "./*");
			} catch (TransformerException e) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			}

			iCount = oNodeList.getLength();

			for (i = 0; i < iCount; i++) {
				oNode = oNodeList.item(i);
				iType = oNode.getNodeType();
				if (iType == Node.ELEMENT_NODE) {
					oXPathRef = (Element) oNode;
					addXPathRef(oXPathRef, oObjectDocument, null);
				}
			}

			// The cleanup and its summary are skipped when nothing was queued.
			if (!mUnresolvedCatLinks.isEmpty()
					|| !mUnresolvedCatEvids.isEmpty()) {
				LogUtil.info(this, "Tef.Info.BeginAddCleanup", null, null);

				IDfSession oDfSession = null;

				Hashtable oProgress = new Hashtable(11);
				Integer oCategoryLinkAdded = new Integer(0);
				Integer oCategoryLinkSkipped = new Integer(0);
				Integer oCategoryFinished = new Integer(0);
				Integer oCategoryUnfinished = new Integer(0);

				oProgress.put("categoryLink", oCategoryLinkAdded);
				oProgress.put(kstrCategoryLinkSkipped, oCategoryLinkSkipped);
				oProgress.put(kstrCategoryFinished, oCategoryFinished);
				oProgress.put(kstrCategoryUnfinished, oCategoryUnfinished);

				try {
					oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);

					// Links are retried before deferred definitions. Each entry is removed from
					// the front before it is processed, and a retried link is never queued again,
					// so the loop ends.
					while (!mUnresolvedCatLinks.isEmpty()) {
						CategoryLinkInfo oCategoryLinkInfo = (CategoryLinkInfo) (mUnresolvedCatLinks
								.remove(0));

						addCategoryLink(oCategoryLinkInfo, oDfSession, oProgress);
					}

					while (!mUnresolvedCatEvids.isEmpty()) {
						Element oCategory = (Element) mUnresolvedCatEvids
								.remove(0);
						// The tag tells whether the element was a taxonomy, since no parent
						// information is kept with a queued element.
						boolean fIsTaxonomy = oCategory.getTagName().equals(
								"taxonomy");

						// The category is found again by the element's name and className;
						// addCategory wrote the className in first if the element had inherited
						// it.
						CategoryInfo oCategoryInfo = new CategoryInfo(
								oCategory, null);
						ICategory oDfCategory = oCategoryInfo
								.getCategory(oDfSession);

						if (oCategoryInfo.getStatus() != 0) {
							LogUtil.error(this, "Tef.Error.NoCategory",
									new String[] { oCategoryInfo.getName(),
											oCategoryInfo.getClassName() },
									null);
							incrementProgressValue(oProgress,
									kstrCategoryUnfinished);
							continue;
						}

						String strClassName = oCategoryInfo.getClassName();
						ClassInfo oClassInfo = ClassInfo
								.getClassInfo(strClassName);
						if (oClassInfo == null) {
							oClassInfo = ClassInfo.putClassInfo(strClassName,
									oDfSession);
						}

						try {
							// This is the final attempt: unresolved category evidence is logged
							// and dropped instead of deferred, and the category is saved either
							// way. A false result counts it as unfinished.
							boolean fSuccess = processCategoryDefinition(
									oCategory, oDfCategory, fIsTaxonomy,
									oClassInfo, true, oDfSession, this);
							oDfCategory.save();

							if (fSuccess) {
								incrementProgressValue(oProgress,
										kstrCategoryFinished);
							} else {
								incrementProgressValue(oProgress,
										kstrCategoryUnfinished);
							}

						} catch (TransformerException e) {
							if (oCategoryInfo == null) {
								LogUtil.error(this, "Tef.Error.Exception",
										null, e);
							} else {
								LogUtil
										.error(
												this,
												"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
												new String[] {
														oCategoryInfo.getName(),
														oCategoryInfo.getClassName() },
												e);
							}
							incrementProgressValue(oProgress,
									kstrCategoryUnfinished);
						} catch (DfException e) {
							if (oCategoryInfo == null) {
								LogUtil.error(this, "Tef.Error.Exception",
										null, e);
							} else {
								LogUtil
										.error(
												this,
												"Tef.Error.ExceptionDuringCategory - Name: \"{0}\" Class \"{1}\".",
												new String[] {
														oCategoryInfo.getName(),
														oCategoryInfo.getClassName() },
												e);
							}
							incrementProgressValue(oProgress,
									kstrCategoryUnfinished);
						}
					}
				} catch (DfException e) {
					LogUtil.error(this, "Tef.Error.Exception", null, e);
					return;
				} finally {
					mDfSessionMgr.release(oDfSession);

					oCategoryLinkAdded = (Integer) oProgress
							.get("categoryLink");
					oCategoryLinkSkipped = (Integer) oProgress
							.get(kstrCategoryLinkSkipped);
					oCategoryFinished = (Integer) oProgress
							.get(kstrCategoryFinished);
					oCategoryUnfinished = (Integer) oProgress
							.get(kstrCategoryUnfinished);
					LogUtil
							.info(
									this,
									"Tef.Info.EndAddCleanup",
									new String[] {
											oCategoryLinkAdded.toString(),
											oCategoryLinkSkipped.toString(),
											oCategoryFinished.toString(),
											oCategoryUnfinished.toString() },
									null);
				}
			}
		} finally {
			// Set to null so no queue outlives the action that created it.
			mUnresolvedCatEvids = null;
			mUnresolvedCatLinks = null;
			LogUtil.info(this, "Tef.Info.EndAddTypeAction", new String[] {
					"add", strFileName }, null);
		}
	}

	/**
	 * Runs a delete action over its child references in document order; each reference is handled
	 * and logged on its own.
	 */
	private void delete(Element oAction) {
		NodeList oNodeList;
		Node oNode;
		Element oDfcRef;
		short iType;

		LogUtil.info(this, "Tef.Info.BeginNoArgTypeAction",
				new String[] { "delete" }, null);

		oNodeList = null;

		try {
			oNodeList = getNodesFromXPath(oAction, "./*");
		} catch (TransformerException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
		}

		int iCount = oNodeList.getLength();
		int i = 0;

		if (iCount == 0) {
			LogUtil.warn(this, "Tef.Info.ObjectsFound", new String[] { ""
					+ iCount, "delete" }, null);
		} else {
			LogUtil.info(this, "Tef.Info.ObjectsFound", new String[] { ""
					+ iCount, "delete" }, null);
		}

		for (i = 0; i < iCount; i++) {
			oNode = oNodeList.item(i);
			iType = oNode.getNodeType();
			if (iType == Node.ELEMENT_NODE) {
				oDfcRef = (Element) oNode;
				deleteDfcRef(oDfcRef);
			}
		}

		LogUtil.info(this, "Tef.Info.EndNoArgTypeAction", new String[] { "delete" },
				null);
	}

	/**
	 * Runs an export action. It opens the file named by fileName, writes the tef root with an
	 * optional schema reference from xsdFileName, writes each reference, and closes the root. The
	 * finally block clears the multi-parent map and closes and forgets the stream opened for this
	 * action, also when writing failed.
	 */
	private void export(Element oAction) {
		String strFileName, strXsdFileName;
		NodeList oNodeList;
		Node oNode;
		Element oDfcRef;
		ContentHandler oHandler;
		short iType;
		int iCount;

		strFileName = null;
		strXsdFileName = null;

		try {
			strFileName = oAction.getAttribute("fileName");
			strXsdFileName = oAction.getAttribute("xsdFileName");

			LogUtil.info(this, "Tef.Info.BeginExportTypeAction", new String[] {
					"export", strFileName, strXsdFileName }, null);

			// getHandlerForOutput logs and returns null if the file cannot be opened or the
			// document cannot be started.
			oHandler = getHandlerForOutput(strFileName);

			oNodeList = null;
			try {
				oNodeList = getNodesFromXPath(oAction, "./*");
			} catch (TransformerException e) {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			}

			iCount = oNodeList.getLength();
			if (iCount == 0) {
				LogUtil.warn(this, "Tef.Info.ObjectsFound", new String[] { ""
						+ iCount, "export" }, null);
			} else {
				LogUtil.info(this, "Tef.Info.ObjectsFound", new String[] { ""
						+ iCount, "export" }, null);
			}

			// Called before the first reference because it creates the multi-parent map that every
			// reference of this export shares.
			startExport(oHandler, strXsdFileName);

			for (int i = 0; i < iCount; i++) {
				oNode = oNodeList.item(i);
				iType = oNode.getNodeType();
				if (iType == Node.ELEMENT_NODE) {
					oDfcRef = (Element) oNode;
					exportDfcRef(oDfcRef, oHandler);
				}
			}

			endExport(oHandler);
		} catch (org.xml.sax.SAXException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		} catch (java.io.IOException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return;
		} finally {

			LogUtil.info(this, "Tef.Info.EndExportTypeAction", new String[] {
					"export", strFileName, strXsdFileName }, null);
			// Cleared here as well as in endExport, so an export that failed part way does not
			// leave its map behind.
			mMultiParentCategories = null;
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (IOException e) {
					LogUtil.error(this, "Tef.Error.Exception", null, e);
				}
				mOutputStream = null;
			}
		}
	}

	/**
	 * Starts the tef root element of an export into oHandler. The map spans the export until
	 * endExport, across all its references: a category written in full under one reference
	 * therefore becomes a link under a later one.
	 */
	void startExport(ContentHandler oHandler, String strXsdFileName)
			throws org.xml.sax.SAXException {
		mMultiParentCategories = new Hashtable(101);
		AttributesImpl oAttributes = new AttributesImpl();
		// Without a valid xsdFileName, the root element has no attributes.
		if (TefDefs.isXmlStringValid(strXsdFileName)) {
			oAttributes.addAttribute("", "", "xmlns:xsi", "CDATA",
					kstrXmlSchemaInstanceUrl);
			oAttributes.addAttribute("", "", "xsi:noNamespaceSchemaLocation", "CDATA",
					strXsdFileName);
		}
		oHandler.startElement("", "", "tef", oAttributes);
	}

	/**
	 * Ends the tef root element and the document, and closes the file of getHandlerForOutput.
	 */
	void endExport(ContentHandler oHandler) throws org.xml.sax.SAXException,
			java.io.IOException {
		// Only a stream opened by getHandlerForOutput(String) is flushed and closed here; a
		// caller's Writer is left open.
		mMultiParentCategories = null;
		oHandler.endElement("", "", "tef");
		oHandler.endDocument();
		if (mOutputStream != null) {
			mOutputStream.flush();
			mOutputStream.close();
		}
	}

	/**
	 * Returns a handler writing to oWriter, declaring the encoding UTF-8.
	 */
	ContentHandler getHandlerForOutput(java.io.Writer oWriter)
			throws org.xml.sax.SAXException, java.io.IOException {
		// Uses the same one-space indenting and CRLF separator as the file form, with the encoding
		// taken from TefDefs.
		OutputFormat oOutputFormat = new OutputFormat("XML", TefDefs.kstrXmlEncoding, true);
		oOutputFormat.setIndent(1);
		oOutputFormat.setIndenting(true);
		oOutputFormat.setLineSeparator(kstrLineSeparator);
		// Cleared because the Writer belongs to the caller: endExport and export close only
		// mOutputStream, so the caller has to close the Writer.
		mOutputStream = null;
		ContentHandler oHandler = new XMLSerializer(oWriter, oOutputFormat).asContentHandler();
		oHandler.startDocument();
		return oHandler;
	}

	/**
	 * Creates missing parent directories, opens the file into mOutputStream and starts the
	 * document. Failures are logged and null is returned.
	 */
	ContentHandler getHandlerForOutput(String strFileName) {
		ContentHandler oHandler;
		java.io.File oFile;
		try {
			oFile = new java.io.File(strFileName);
			java.io.File oParentFile = oFile.getParentFile();
			if (oParentFile != null) {
				oParentFile.mkdirs();
			}
			mOutputStream = new java.io.FileOutputStream(oFile);
			OutputFormat oOutputFormat = new OutputFormat("XML", "UTF-8", true);
			oOutputFormat.setIndent(1);
			oOutputFormat.setIndenting(true);
			oOutputFormat.setLineSeparator(kstrLineSeparator);
			// setEncoding runs after the constructor, so ISO-8859-1 replaces the UTF-8 passed to
			// it.
			oOutputFormat.setEncoding(kstrXmlOutputEncoding);
			XMLSerializer oSerializer = new XMLSerializer(mOutputStream,
					oOutputFormat);
			oHandler = oSerializer.asContentHandler();
			oHandler.startDocument();
		} catch (java.io.IOException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
			return null;
		}
		return oHandler;
	}

	/**
	 * Runs a relink action over its child references; in relinkDfcRef, only categoryReference
	 * children lead to any repository change.
	 */
	private void relink(Element oAction) {
		Node oNode;
		NodeList oNodeList;

		LogUtil.info(this, "Tef.Info.BeginNoArgTypeAction",
				new String[] { "relink" }, null);

		oNodeList = null;
		try {
			oNodeList = getNodesFromXPath(oAction, "./*");
		} catch (TransformerException e) {
			LogUtil.error(this, "Exception during relink action. ", null, e);
		}

		int iCount = oNodeList.getLength();

		if (iCount == 0) {
			LogUtil.warn(this, "Tef.Info.ObjectsFound", new String[] { ""
					+ iCount, "relink" }, null);
		} else {
			LogUtil.info(this, "Tef.Info.ObjectsFound", new String[] { ""
					+ iCount, "relink" }, null);
		}

		Element oDfcRef;
		short iType;

		for (int i = 0; i < iCount; i++) {
			oNode = oNodeList.item(i);
			iType = oNode.getNodeType();
			if (iType == Node.ELEMENT_NODE) {
				oDfcRef = (Element) oNode;
				// Call the method to relink parent and child
				relinkDfcRef(oDfcRef);
			}
		}

		LogUtil.info(this, "Tef.Info.EndNoArgTypeAction",
				new String[] { "relink" }, null);
	}

	/**
	 * Turns the reference elements of one parent list into category IDs in document order. Only
	 * elements whose tag equals strTagName count. One that does not resolve is logged and omitted,
	 * so the list can be shorter than the input.
	 */
	private Vector makeIdList(NodeList oNodeList, String strTagName,
			IDfSession oDfSession) {
		int iCount = oNodeList.getLength();
		Vector oIdList = new Vector(iCount);

		for (int i = 0; i < iCount; i++) {
			Node oNode = oNodeList.item(i);
			short iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				Element oCategoryRef = (Element) oNode;
				String strTag = oCategoryRef.getTagName();
				// Elements with other tags are passed over without a message.
				if (strTagName.equals(strTag)) {
					String strId;
					CategoryInfo oCategoryInfo = new CategoryInfo(
							oCategoryRef, null);
					int iStatus = oCategoryInfo.generateId(oDfSession);
					if (iStatus == 0) {
						strId = oCategoryInfo.getCategoryId();
						oIdList.addElement(strId);
					} else {
						LogUtil.error(this, "Tef.Error.NoCategory",
								new String[] { oCategoryInfo.getName(),
										oCategoryInfo.getClassName() }, null);
					}
				}
			}
		}

		oIdList.trimToSize();
		return oIdList;
	}

	/**
	 * Evaluates strXPath relative to oNode. When oNode is an element, as it is for every caller
	 * here, it returns the first result as an Element; it returns null when nothing matches.
	 */
	private static Element getFirstElementFromXPath(Node oNode, String strXPath)
			throws TransformerException {

		NodeList oNodeList = getNodesFromXPath(oNode, strXPath);
		int iCount = oNodeList.getLength();

		for (int i = 0; i < iCount; i++) {
			Node oElement = oNodeList.item(i);
			short iType = oNode.getNodeType();

			if (iType == Node.ELEMENT_NODE) {
				return (Element) oElement;
			}
		}

		return null;
	}

	private static Text getFirstTextFromElement(Element oElement) {
		return TefDefs.getFirstTextFromElement(oElement);
	}

	/**
	 * Creates a class from a class element when none exists at the class location under that name;
	 * an existing class is left unchanged, only cached, and a warning is logged. Each defaults
	 * element sets only the values it holds. The new class is saved before it is cached, so the
	 * cache holds a stored object.
	 */
	private void addClass(Element oObjectElement) {
		String strName;
		Element oSubElement;
		IDfSession oDfSession = null;

		strName = oObjectElement.getAttribute("name");
		LogUtil.info(this, "Tef.Info.BeginAddingClass", new String[] { strName },
				null);

		try {
			oDfSession = mDfSessionMgr.getSession(mstrDocbaseName);
			// A null result from the path lookup is taken to mean that no class of that name
			// exists yet.
			ICategoryClass oDfClass = (ICategoryClass) oDfSession
					.getObjectByPath(mstrClassLocation + "/" + strName);
			if (null == oDfClass) {
				oDfClass = (ICategoryClass) oDfSession
						.newObject(mstrClassObjectType);
				// set the mandatory object name
				oDfClass.setObjectName(strName);

				try {
					oSubElement = null;

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./details");
					if (oSubElement != null) {
						String strSource = oSubElement
								.getAttribute("source");
						if (TefDefs.isXmlStringValid(strSource)) {
							oDfClass.setSource(strSource);
						}

						String strTargetAttribute = oSubElement
								.getAttribute("targetAttribute");
						if (TefDefs.isXmlStringValid(strTargetAttribute)) {
							oDfClass.setTargetAttribute(strTargetAttribute);
						}

						String strTitle = oSubElement
								.getAttribute("title");
						if (TefDefs.isXmlStringValid(strTitle)) {
							oDfClass.setTitle(strTitle);
						}
					}

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./details/description");
					if (oSubElement != null) {
						String strDescription;

						Text oText = getFirstTextFromElement(oSubElement);
						if (oText != null) {
							strDescription = oText.getNodeValue();
							if (TefDefs.isXmlStringValid(strDescription)) {
								oDfClass.setDescription(strDescription);
							}
						}
					}

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./categoryDefaults/impliedKeywordDefaults");
					if (oSubElement != null) {
						String strConfidence = oSubElement
								.getAttribute("confidence");
						if (TefDefs.isXmlStringValid(strConfidence)) {
							oDfClass.setImpliedKeywordConf(strConfidence);
						}

						// A stem or phraseOrderExact of false adds "nostem;" or "random;" to the
						// style. Example: both false give "nostem;random;", while both true or
						// absent give an empty style, which is still set.
						String strStyle;
						strStyle = "";
						Boolean oBool = getBooleanXmlAttribute(oSubElement,
								"stem");
						if ((null != oBool) && !oBool.booleanValue()) {
							strStyle = strStyle + "nostem;";
						}
						oBool = getBooleanXmlAttribute(oSubElement,
								"phraseOrderExact");
						if ((null != oBool) && !oBool.booleanValue()) {
							strStyle = strStyle + "random;";
						}
						oDfClass.setImpliedKeywordStyle(strStyle);
					}

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./categoryDefaults/keywordDefaults");
					if (oSubElement != null) {
						String strConfidence = oSubElement
								.getAttribute("confidence");
						if (TefDefs.isXmlStringValid(strConfidence)) {
							oDfClass.setKeywordConf(strConfidence);
						}

						String strStyle;
						strStyle = "";
						Boolean oBool = getBooleanXmlAttribute(oSubElement,
								"stem");
						if ((null != oBool) && !oBool.booleanValue()) {
							strStyle = strStyle + "nostem;";
						}
						oBool = getBooleanXmlAttribute(oSubElement,
								"phraseOrderExact");
						if ((null != oBool) && !oBool.booleanValue()) {
							strStyle = strStyle + "random;";
						}
						oDfClass.setKeywordStyle(strStyle);
					}

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./categoryDefaults/evidencePropagation");
					if (oSubElement != null) {
						String strType = oSubElement
								.getAttribute("type");
						if (TefDefs.isXmlStringValid(strType)) {
							oDfClass.setEvidencePropagationType(strType);
						}

						strType = oSubElement.getAttribute("confidence");
						if (TefDefs.isXmlStringValid(strType)) {
							oDfClass.setEvidencePropagationConf(strType);
						}
					}

					oSubElement = getFirstElementFromXPath(oObjectElement,
							"./categoryDefaults/categoryEvidenceDefaults");
					if (oSubElement != null) {
						String strConfidence = oSubElement
								.getAttribute("confidence");
						if (TefDefs.isXmlStringValid(strConfidence)) {

							oDfClass.setCategoryEvidenceConf(strConfidence);
						}
					}
				} catch (TransformerException e) {
					// An XPath failure returns before save, so no part of the new class is stored.
					LogUtil.error(this, "Tef.Error.Exception", null, e);
					return;
				}

				oDfClass.save();
				ClassInfo.putClassInfo(oDfClass);
			} else {
				// don't add the class, log a warning
				ClassInfo.putClassInfo(oDfClass);
				// An existing class is cached as it is, so categories of this add action can still
				// use it.
				LogUtil.warn(this, "Tef.Warning.ClassExists",
						new String[] { strName }, null);
			}
		} catch (DfException e) {
			LogUtil.error(this, "Tef.Error.Exception", null, e);
		} finally {
			mDfSessionMgr.release(oDfSession);
		}
		LogUtil.info(this, "Tef.Info.EndAddingClass", new String[] { strName },
				null);
		return;
	}

	/**
	 * A failure to open or read the file is logged at fatal or error level according to
	 * fAreExceptionsFatal and then thrown as CiException. process passes true, while add passes
	 * false and treats the exception as handled.
	 */
	private Document getDocumentForInput(String strFileName,
			boolean fAreExceptionsFatal) throws CiException {
		try {
			InputSource oSource = new InputSource(new FileInputStream(
					strFileName));
			return getDocumentForInput(oSource, fAreExceptionsFatal);

		} catch (IOException e) {
			if (fAreExceptionsFatal) {
				LogUtil.fatal(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			}
			throw new CiException(e);
		} catch (FactoryConfigurationError e) {
			if (fAreExceptionsFatal) {
				LogUtil.fatal(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			}
			throw new CiException(e);
		} catch (IllegalArgumentException e) {
			if (fAreExceptionsFatal) {
				LogUtil.fatal(this, "Tef.Error.Exception", null, e);
			} else {
				LogUtil.error(this, "Tef.Error.Exception", null, e);
			}
			throw new CiException(e);
		}
	}

	private Document getDocumentForInput(InputSource oSource,
			boolean fAreExceptionsFatal) throws CiException {
		// TefDefs logs a failure at the level fAreExceptionsFatal chooses.
		try {
			return TefDefs.getDocumentForInput(oSource, mfUseSchemaInXml,
					fAreExceptionsFatal);
		} catch (FactoryConfigurationError e) {
			throw new CiException(e);
		} catch (IllegalArgumentException e) {
			throw new CiException(e);
		} catch (ParserConfigurationException e) {
			throw new CiException(e);
		} catch (SAXException e) {
			throw new CiException(e);
		} catch (IOException e) {
			throw new CiException(e);
		}
	}

	private static NodeList getNodesFromXPath(Node oSource, String strXPath)
			throws TransformerException {
		return TefDefs.getNodesFromXPath(oSource, strXPath);
	}

	/**
	 * Maps the object-document tags class, taxonomy and category to their codes; any other tag
	 * gives kiUnknown.
	 */
	private static int getObjectType(Element oObject) {
		String strObject = oObject.getTagName();

		if (strObject.equals("class")) {
			return kiClass;
		} else if (strObject.equals("taxonomy")) {
			return kiTaxonomy;
		} else if (strObject.equals("category")) {
			return kiCategory;
		} else {
			return kiUnknown;
		}
	}

	/**
	 * Maps the reference tags found inside add actions and withinParentReference elements; any
	 * other tag gives kiUnknown, which addXPathRef ignores.
	 */
	private static int getXPathRefType(Element oXPathRef) {
		String strXPathRef = oXPathRef.getTagName();

		if (strXPathRef.equals("classObject")) {
			return kiClass;
		} else if (strXPathRef.equals("taxonomyObject")) {
			return kiTaxonomy;
		} else if (strXPathRef.equals("categoryObject")) {
			return kiCategory;
		} else if (strXPathRef.equals("withinParentReference")) {
			return kiCategoryParent;
		} else {
			return kiUnknown;
		}
	}

	/**
	 * Maps the reference tags of delete and export actions; relinkDfcRef tests its tag directly
	 * instead.
	 */
	private static int getDfcType(Element oDfcRef) {
		String strDfcRef = oDfcRef.getTagName();

		if (strDfcRef.equals("classReference")) {
			return kiClass;
		} else if (strDfcRef.equals("categoryReference")) {
			return kiCategory;
		} else {
			return kiUnknown;
		}
	}

	/**
	 * A missing key restarts the counter at 0 and returns 0. A null table also returns 0.
	 */
	private static int incrementProgressValue(Hashtable oProgress, Object oKey) {
		// The Object key is cast to String for TefDefs, so only String keys can be used.
		return TefDefs.incrementProgressValue(oProgress, (String) oKey);
	}

	/**
	 * Maps an action's tag name to its action code. The match is exact and case-sensitive, so
	 * "Add" gives kiUnknown and is ignored.
	 */
	private static int getActionType(Element oAction) {
		String strAction;

		strAction = oAction.getTagName();

		if (strAction.equals("add")) {
			return kiAdd;
		} else if (strAction.equals("delete")) {
			return kiDelete;
		} else if (strAction.equals("export")) {
			return kiExport;
		} else if (strAction.equals("update")) {
			return kiUpdate;
		} else if (strAction.equals("relink")) {
			return kiRelink;
		} else {
			return kiUnknown;
		}
	}

}
