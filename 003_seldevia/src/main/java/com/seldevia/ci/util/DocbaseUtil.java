package com.seldevia.ci.util;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.qb.IDfAttrLine;
import com.seldevia.fc.client.qb.IDfQueryLocation;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class DocbaseUtil {

	/**
	 * These values select the branch taken in updateQueueItem.
	 */
	public static final int QI_STATE_IN_PROGRESS = 1;

	public static final int QI_STATE_COMPLETE = 2;

	public static final int QI_STATE_FAILED = 3;

	public static final String QI_ATTR_DELETE_FLAG = "delete_flag";

	public static final String QI_ATTR_SIGN_OFF_USER = "sign_off_user";

	public static final String QI_ATTR_TASK_STATE = "task_state";

	public static final String QI_ATTR_MESSAGE = "message";

	public static final String QI_TASK_STATE_FAILED = "failed";

	/**
	 * Runs a query-language statement that returns no result rows of interest (DDL, DML,
	 * registered table statements) and closes its collection.
	 */
	public static void runDql(String strDql, IDfSession oSession) throws DfException {
		IDfQuery oQuery = new DfQuery();
		oQuery.setDQL(strDql);
		IDfCollection oCollection = oQuery.execute(oSession, IDfQuery.DF_EXEC_QUERY);
		if (oCollection != null) {
			oCollection.close();
		}
	}

	/**
	 * A utility method that determines whether a specified folder is the parent
	 * of a specified SysObject in the context of its containing repository. The
	 * determination is based on whether or not the SysObject appears in the
	 * folder.
	 * 
	 * @param oParentId
	 *            an Id identifying the folder
	 * @param oObj
	 *            a SysObject to test
	 * @return <b>boolean</b> true if the folder is the parent of the SysObject,
	 *         false otherwise
	 */
	public static boolean isParent(IDfId oParentId, IDfSysObject oObj)
			throws DfException {
		// Only direct links count. The object matches if any of its i_folder_id values equals the
		// folder id, and an object with no folder links gives false.
		int iCount = oObj.getValueCount("i_folder_id");
		for (int i = 0; i < iCount; i++) {
			IDfId oFolderId = oObj.getRepeatingId("i_folder_id", i);
			if (oFolderId.equals(oParentId))
				return true;
		}
		return false;
	}

	public static ICiConfig findConfig(IDfSession oSession) throws DfException {
		String strQuery = "dm_ci_config where object_name = 'CI Configuration'";
		ICiConfig oConfig = (ICiConfig) oSession
				.getObjectByQualification(strQuery);
		return oConfig;
	}

	/**
	 * String.valueOf turns a null name into the text "null", so a null name looks up a class with
	 * that literal name.
	 */
	public static ICategoryClass findClass(IDfSession oSession, String strName)
			throws DfException {
		// Double single quotes so the name cannot end the DQL string literal.
		String strQuery = "dm_category_class where object_name = '"
				+ String.valueOf(strName).replace("'", "''") + "'";
		ICategoryClass oClass = (ICategoryClass) oSession
				.getObjectByQualification(strQuery);
		return oClass;
	}

	/**
	 * Update the state of a queue item.
	 * <p>
	 * Based on a new state, the queue item is either deleted when the state is
	 * <b>QI_STATE_COMPLETE</b>, dequeued when the state is <b>QI_STATE_FAILED
	 * </b>, or signed off with the service ID when the state is
	 * <b>QI_STATE_IN_PROGRESS</b>.
	 * <p>
	 * 
	 * @param oSession
	 *            a valid session
	 * @param oItem
	 *            the queue item to update
	 * @param iState
	 *            the new state, one of <b>QI_STATE_COMPLETE</b>,
	 *            <b>QI_STATE_FAILED</b>, or <b>QI_STATE_IN_PROGRESS</b>
	 * @param iServiceId
	 *            the service ID to inscribe in the sign_off_user attribute of
	 *            the queue item in the event the state is
	 *            <b>QI_STATE_IN_PROGRESS</b>
	 * @param strMessage
	 *            the message to inscribe in the message attribute of the queue
	 *            item in the event the state is <b>QI_STATE_IN_PROGRESS</b> or
	 *            <b>QI_STATE_FAILED</b>
	 * @throws DfException
	 */
	public static void updateQueueItem(IDfSession oSession, IDfQueueItem oItem,
			int iState, int iServiceId, String strMessage) throws DfException {
		switch (iState) {
		case QI_STATE_IN_PROGRESS:
			oItem.setString(QI_ATTR_SIGN_OFF_USER, String.valueOf(iServiceId));
			if (strMessage != null) {
				oItem.setString(QI_ATTR_MESSAGE, strMessage);
			}
			oItem.save();

			break;

		// The item is destroyed, so strMessage is not used.
		case QI_STATE_COMPLETE:
			oItem.destroy();
			break;

		// The item is saved before dequeue, so task_state and any message are persisted first. A
		// null message keeps the item's existing message.
		case QI_STATE_FAILED:
			oItem.setString(QI_ATTR_TASK_STATE, QI_TASK_STATE_FAILED);
			if (strMessage != null) {
				oItem.setString(QI_ATTR_MESSAGE, strMessage);
			}
			oItem.save();
			oSession.dequeue(oItem.getObjectId());
			break;

		// Any other state leaves the item untouched.
		default:
			break;
		}
	}

	/**
	 * A convenience utility method that extracts the query from a containment.
	 * 
	 * @param oSourceDocset
	 *            the source containment
	 * @param oTargetQueryMgr
	 *            the target query manager
	 * @throws DfException
	 */
	static public void getDocsetQuery(IDocset oSourceDocset,
			IDfQueryMgr oTargetQueryMgr) throws DfException {
		// The target is cleared first so that it holds only what the opened file defines. If an
		// exception follows, the target is left cleared.
		oTargetQueryMgr.removeAll();
		oTargetQueryMgr.removeAllLocations();
		oTargetQueryMgr.removeAllDisplayAttrs();
		oTargetQueryMgr.removeAllSortAttrs();

		String strQueryType = oSourceDocset.getQueryType();
		// Only smartlist queries can be loaded. Any other query type always throws, after the
		// target has been cleared.
		if (strQueryType.equals("smartlist")) {
			String strQueryFile = oSourceDocset.getFile(null);
			boolean fSuccess = oTargetQueryMgr.open(strQueryFile);
			if (!fSuccess) {
				throw new DfException(2820);
			}
		} else {
			throw new DfException(2820);
		}
	}

	/**
	 * A convenience utility method that binds a query to a containment.
	 * 
	 * @param oTargetDocset
	 *            the containment to bind
	 * @param oSourceQueryMgr
	 *            the source query manager
	 * @throws DfException
	 */
	static public void setDocsetQuery(IDocset oTargetDocset,
			IDfQueryMgr oSourceQueryMgr) throws DfException {
		String strQueryFileName;
		try {
			// The query is saved into a newly created temp file that is marked deleteOnExit, so it
			// stays on disk until the JVM exits. An IOException from creating it is reported as
			// the same DfException as a failed save.
			strQueryFileName = makeTempFile();
			boolean fSuccess = oSourceQueryMgr.save(strQueryFileName);
			if (!fSuccess) {
				throw new DfException(2825);
			}
			oTargetDocset.setQueryFromFile(strQueryFileName, "smartlist");
		} catch (IOException e) {
			throw new DfException(2825);
		}
	}

	/**
	 * A convenience utility method that binds a default query to a containment.
	 * 
	 * @param oTargetDocset
	 *            the containment to bind
	 * @throws DfException
	 */
	static public void setDefaultDocsetQuery(IDocset oTargetDocset)
			throws DfException {
		IDfClientX clientX = new DfClientX();
		IDfQueryMgr oSourceQueryMgr = clientX.getQueryMgr();
		oSourceQueryMgr.initialize(oTargetDocset.getSession());
		// The default query has object type dm_sysobject only, with no attribute lines or
		// locations.
		oSourceQueryMgr.setObjectType("dm_sysobject");

		setDocsetQuery(oTargetDocset, oSourceQueryMgr);
	}

	/**
	 * A convenience utility method that extracts the query from a containment
	 * and returns it as a string. If the query is a smartlist query, it is
	 * reverse-engineered to obtain the DQL expression.
	 * 
	 * @param oDocset
	 *            the containment
	 * @return the DQL expression
	 * @throws DfException
	 */
	public static String getDocsetQueryAsString(IDocset oDocset)
			throws DfException {
		String strQuery = null;
		String strQueryType = oDocset.getQueryType();
		// Smartlists are loaded into a query manager to produce DQL. Other query types return the
		// stored query text unchanged.
		if (strQueryType.equals("smartlist")) {
			IDfClientX clientX = new DfClientX();
			IDfQueryMgr oQueryMgr = clientX.getQueryMgr();
			oQueryMgr.initialize(oDocset.getSession());
			DocbaseUtil.getDocsetQuery(oDocset, oQueryMgr);
			strQuery = oQueryMgr.getDQL();
		} else {
			strQuery = oDocset.getQuery();
		}
		return strQuery;
	}

	/**
	 * A convenience utility method that converts an <b>IQualifierSet</b> to an
	 * <b>IDfQueryMgr</b>.
	 * 
	 * @param oSourceQualifierSet
	 *            the source qualifier set
	 * @param oTargetQueryMgr
	 *            the target query manager
	 * @throws CiException
	 */
	public static void getQualifiers(IQualifierSet oSourceQualifierSet,
			IDfQueryMgr oTargetQueryMgr, boolean fSuppressConversionExceptions)
			throws CiException {
		// Clear the query manager.
		oTargetQueryMgr.removeAll();
		oTargetQueryMgr.removeAllLocations();
		oTargetQueryMgr.removeAllDisplayAttrs();
		oTargetQueryMgr.removeAllSortAttrs();

		// For advance search, we always select everything
		oTargetQueryMgr.insertDisplayAttr(-1, "*", 20);

		Vector oQualifiers = oSourceQualifierSet.getQualifiers();
		int iNumQualifiers = oQualifiers.size();
		IQualifier oQualifier;
		String strTag;
		String strOperation;
		int iOperationCode;
		String strValue;
		IDfAttrLine oAttrLine;
		IDfQueryLocation oQueryLocation;
		IDfId oId;
		int iStatus;
		boolean fFirstLocation = false;
		boolean fFirstType = false;
		// Only the first location and the first accepted doc_type are used. Repeats throw unless
		// suppressed, in which case they are ignored.
		for (int i = 0; i < iNumQualifiers; i++) {
			oQualifier = (IQualifier) oQualifiers.elementAt(i);
			strTag = oQualifier.getTag();
			strOperation = oQualifier.getOperation();
			strValue = oQualifier.getValue();
			// These codes match the switch in setQualifiers: 1 equal, 2 not_equal, 8 include, 9
			// exclude. Any other operation becomes -1.
			if (strOperation.equals("equal")) {
				iOperationCode = 1;
			} else if (strOperation.equals("not_equal")) {
				iOperationCode = 2;
			} else if (strOperation.equals("include")) {
				iOperationCode = 8;
			} else if (strOperation.equals("exclude")) {
				iOperationCode = 9;
			} else {
				iOperationCode = -1;
			}

			if (strTag.equals("location")) {
				if (fFirstLocation) {
					if (!fSuppressConversionExceptions) {
						throw new CiException(10033,
								CiRes.getString("CI.Error.InvalidQualifierFormat"));
					}
				} else {
					fFirstLocation = true;
					oQueryLocation = oTargetQueryMgr.insertLocation(-1);
					// A value that parses as an object id is taken as a folder id; anything else
					// is treated as a folder path.
					oId = new DfId(strValue);
					if (oId.isObjectId()) {
						oQueryLocation.setLocationType("DC_FOLDERID");
						oQueryLocation.setObjectId(strValue);
					} else {
						oQueryLocation.setLocationType("DC_PATH");
						oQueryLocation.setPath(strValue);
					}
					// Only include and equal turn on descending into subfolders. With suppression
					// on, other operations keep the location without setting descend.
					if (iOperationCode == 8 || iOperationCode == 1) {
						oQueryLocation.setDescend(true);
					} else if (!fSuppressConversionExceptions) {
						throw new CiException(10033,
								CiRes.getString("CI.Error.InvalidQualifierFormat"));
					}
				}
			} else if (strTag.equals("doc_type")) {
				if (fFirstType) {
					if (!fSuppressConversionExceptions) {
						throw new CiException(10033,
								CiRes.getString("CI.Error.InvalidQualifierFormat"));
					}
				} else {
					// A nonzero status rejects the type and leaves fFirstType false, so a later
					// doc_type qualifier can still be tried when suppressed.
					iStatus = oTargetQueryMgr.setObjectType(strValue);
					if (iStatus != 0) {
						if (!fSuppressConversionExceptions) {
							throw new CiException(10033,
									CiRes.getString("CI.Error.InvalidQualifierFormat"));
						}
					} else {
						fFirstType = true;
						if ((iOperationCode != 8 && iOperationCode != 1)
								&& !fSuppressConversionExceptions) {
							throw new CiException(10033,
									CiRes.getString("CI.Error.InvalidQualifierFormat"));
						}
					}
				}
			} else {

				// For advance search, we want to AND everything togther
				oAttrLine = oTargetQueryMgr.insertAttrLine(0, -1, 0);

				oAttrLine.setAttr(strTag);
				oAttrLine.setRelationalOp(iOperationCode);
				oAttrLine.setValue(strValue);
			}
		}
		// The dm_sysobject default applies when no doc_type was accepted. Its failure throws even
		// when exceptions are suppressed.
		if (!fFirstType) {
			iStatus = oTargetQueryMgr.setObjectType("dm_sysobject");
			if (iStatus != 0) {
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));
			}
		}
	}

	/**
	 * A convenience utility method that converts an <b>IDfQueryMgr</b> to an
	 * <b>IQualifierSet</b> .
	 * 
	 * @param oTargetQualifierSet
	 *            the target qualifier set
	 * @param oSourceQueryMgr
	 *            the source query manager
	 * @throws CiException
	 */
	public static void setQualifiers(IQualifierSet oTargetQualifierSet,
			IDfQueryMgr oSourceQueryMgr, boolean fSuppressConversionExceptions)
			throws CiException {
		// The result always starts with a doc_type include qualifier for the query's object type,
		// ahead of any attribute or location qualifiers.
		oTargetQualifierSet.removeAllQualifiers();

		int iFirstGroupId = 0;

		String strObjectType = oSourceQueryMgr.getObjectType();
		IQualifier oTypeQualifier = oTargetQualifierSet.newQualifier();
		oTypeQualifier.setTag("doc_type");
		oTypeQualifier.setOperation("include");
		oTypeQualifier.setValue(strObjectType);
		oTargetQualifierSet.addQualifier(oTypeQualifier);

		int iAttrLineCount = oSourceQueryMgr.getAttrLineCount();

		IDfAttrLine oAttrLine;
		int iGroupId;
		String strAttribute;
		String strValue;
		int iOperator;
		IQualifier oAttrQualifier;
		String strOperation;

		// Construct each qualifier.
		for (int i = 0; i < iAttrLineCount; i++) {
			oAttrLine = oSourceQueryMgr.getAttrLine(i, 0);
			iGroupId = oAttrLine.getGroupID();
			// Every attribute line must share the first line's group id and join with "and". Only
			// that flat AND form converts back to qualifiers.
			if (i == 0) {
				iFirstGroupId = iGroupId;
			} else if (iFirstGroupId != iGroupId) {
				if (fSuppressConversionExceptions) {
					break;
				} else {
					throw new CiException(10033,
							CiRes.getString("CI.Error.InvalidQualifierFormat"));
				}
			}

			if (!oAttrLine.getLogicOp().equals("and")) {
				if (fSuppressConversionExceptions) {
					break;
				}
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));
			}
			strAttribute = oAttrLine.getAttr();
			strValue = oAttrLine.getValue();
			iOperator = oAttrLine.getRelationalOp();
			oAttrQualifier = oTargetQualifierSet.newQualifier();
			oAttrQualifier.setTag(strAttribute);
			strOperation = null;
			switch (iOperator) {

			case 1:
				strOperation = "equal";
				oAttrQualifier.setOperation(strOperation);
				oAttrQualifier.setValue(strValue);
				oTargetQualifierSet.addQualifier(oAttrQualifier);
				break;

			case 2:
				strOperation = "not_equal";
				oAttrQualifier.setOperation(strOperation);
				oAttrQualifier.setValue(strValue);
				oTargetQualifierSet.addQualifier(oAttrQualifier);
				break;

			case 8:
				strOperation = "include";
				oAttrQualifier.setOperation(strOperation);
				oAttrQualifier.setValue(strValue);
				oTargetQualifierSet.addQualifier(oAttrQualifier);
				break;

			case 9:
				strOperation = "exclude";
				oAttrQualifier.setOperation(strOperation);
				oAttrQualifier.setValue(strValue);
				oTargetQualifierSet.addQualifier(oAttrQualifier);
				break;

			default:
				if (fSuppressConversionExceptions) {
					break;
				}
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));
			}
		}
		int iLocationCount = oSourceQueryMgr.getLocationCount();
		IDfQueryLocation oQueryLocation;
		String strLocationType;
		boolean fIsDescend;
		String strLocation = null;
		// Only location 0 is converted. With suppression on, extra locations are ignored, a
		// non-descending location is accepted, and an unknown location type adds no location
		// qualifier.
		if (iLocationCount > 0) {
			if (iLocationCount > 1 && !fSuppressConversionExceptions) {
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));

			}
			oQueryLocation = oSourceQueryMgr.getLocation(0);
			strLocationType = oQueryLocation.getLocationType();
			fIsDescend = oQueryLocation.isDescend();
			if (!fIsDescend && !fSuppressConversionExceptions) {
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));
			}
			if (strLocationType.equals("DC_PATH")) {
				strLocation = oQueryLocation.getPath();
			} else if (strLocationType.equals("DC_FOLDERID")) {
				strLocation = oQueryLocation.getObjectId();
			} else if (!fSuppressConversionExceptions) {
				throw new CiException(10033,
						CiRes.getString("CI.Error.InvalidQualifierFormat"));
			}

			if (strLocation != null) {
				IQualifier oLocationQualifier = oTargetQualifierSet
						.newQualifier();
				oLocationQualifier.setTag("location");
				oLocationQualifier.setOperation("include");
				oLocationQualifier.setValue(strLocation);
				oTargetQualifierSet.addQualifier(oLocationQualifier);
			}
		}
	}

	/**
	 * The directory is chosen in this order: local_path from the client config, then the temp and
	 * tmp environment variables, then /tmp if it exists, then the current directory. An empty
	 * value counts as unset.
	 */
	private static String makeTempFile() throws IOException, DfException {
		IDfClient client = DfClient.getLocalClient();
		String strTemp = client.getClientConfig().getString("local_path");
		String strUnixTmp = "/tmp";
		if (strTemp == null || strTemp.length() == 0) {
			strTemp = System.getenv("temp");
			if (strTemp == null || strTemp.length() == 0) {
				strTemp = System.getenv("tmp");
			}
		}
		if (
		// local_path and the environment variables are not set
		(strTemp == null || strTemp.length() == 0)
		// and system have /tmp dir
				&& (new File(strUnixTmp)).exists())
			strTemp = strUnixTmp;

		// fallback case, use current dir
		if (strTemp == null || strTemp.length() == 0)
			strTemp = ".";

		// file name from the current time
		String strFileName = String.valueOf((new Date()).getTime()) + ".tmp";

		String strFilePath = strTemp + "/ci/temp";

		File oFile = new File(strFilePath);

		int iCount = 0;
		boolean fCreated = false;
		oFile.mkdirs();
		oFile = new File(strFilePath + "/" + strFileName);

		try {
			// createNewFile fails if the file already exists. Each retry puts the attempt count in
			// parentheses before the name, for example "(1)" plus the original name, for at most
			// 20 retries.
			while (!(fCreated = oFile.createNewFile()) && iCount < 20) {
				iCount++;
				// if we can't create even 20 temp file where they all in same
				// folder with just differ prefix iCount then something must be
				// wrong.
				strFilePath = strTemp + "/ci/temp/" + "(" + iCount + ")" + strFileName;
				oFile = new File(strFilePath);
			}
		} catch (IOException e) {
			System.out.println("--->File: " + oFile.getAbsolutePath());
			e.printStackTrace();
			throw e;
		}

		// After 20 failed retries this throws an unchecked RuntimeException, which setDocsetQuery
		// does not convert to a DfException.
		if (fCreated) {
			oFile.deleteOnExit();
			return oFile.getAbsolutePath();
		} else
			throw new RuntimeException(CiRes.getString(
					"CI.Error.CannotCreateTempFile", strFilePath));
	}
}
