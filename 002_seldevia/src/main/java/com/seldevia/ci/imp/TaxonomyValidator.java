/*
 * Checks a taxonomy with the inherited category rules and then requires a non-empty version. It
 * overrides the name, added-parent and parent-type hooks of CategoryValidator with taxonomy rules.
 * Each failed check throws CiValidationException with a numeric code and a message from CiRes. The
 * name check queries the repository through the taxonomy's own session.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiRes;
import com.seldevia.ci.CiValidationException;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.util.Vector;

public class TaxonomyValidator extends CategoryValidator {

	/**
	 * Constructs a TaxonomyValidator object.
	 * 
	 * @param obj -
	 *            the implementation of com.seldevia.ci.ITaxonomy ("this")
	 */
	public TaxonomyValidator(ITaxonomy obj) {
		super(obj);
	}

	@Override
	public void validate() throws DfException {
		// The category checks run first, so a category failure is reported before any version
		// failure.
		super.validate();
		checkVersion();
	}

	// internal members
	@Override
	void checkIsValidName() throws DfException {
		ITaxonomy taxonomy = (ITaxonomy) getCategory();
		String strName = taxonomy.getObjectName();
		String strQuery = "dm_taxonomy where object_name = "
				+ DfUtil.toQuotedString(strName);

		// A null or empty name is rejected before the repository is queried.
		if (strName == null || strName.length() == 0)
			throw new CiValidationException(
					10026,
					CiRes.getString("CI.Error.InvalidTaxonomyName", strName)); //$NON-NLS-1$

		// check if this object already exists (in the repository).
		IDfSysObject oObj = (IDfSysObject) taxonomy.getSession()
				.getObjectByQualification(strQuery);
		// A name match that is this same taxonomy passes, for example when a saved taxonomy is
		// validated again; only a different object with the same name fails.
		if (oObj != null) {
			IDfId oFoundId = oObj.getObjectId();
			IDfId oThisId = taxonomy.getObjectId();
			if (!oFoundId.equals(oThisId)) {
				// another object already uses this name
				String strMsg = CiRes.getString("CI.Error.DuplicateObjectName",
						strName);
				throw new CiValidationException(
						10034,
						strMsg); //$NON-NLS-1$
			}
		}
	}

	@Override
	void checkAddParents() throws DfException {
		ITaxonomy oTaxonomy = (ITaxonomy) getCategory();
		ITaxonomyInternal oTaxonomyInternal = (ITaxonomyInternal) oTaxonomy;
		String strTaxonomyName = oTaxonomy.getObjectName();
		Vector oAddParents = oTaxonomyInternal.getAddParents();
		int iCount = oAddParents.size();
		// An existing taxonomy may have no added parents, but a new one needs at least one.
		// Otherwise it fails, and the literal "null" appears as the parent in the message.
		boolean fIsNew = oTaxonomy.isNew();

		// if this is a new object then we'd better have a parent in the add
		// list
		if (fIsNew && (iCount <= 0))
			throw new CiValidationException(
					10027,
					CiRes.getString("CI.Error.InvalidTaxonomyParent",
							strTaxonomyName, "null")); //$NON-NLS-1$
		// Each added parent is cast to IDfFolder and type-checked, so one wrong parent fails the
		// whole validation.
		for (int i = 0; i < iCount; i++) {
			IDfFolder oFolder = (IDfFolder) oAddParents.elementAt(i);
			checkIsValidParentType(oFolder, strTaxonomyName);
		}
	}

	private void checkVersion() throws DfException {
		String strVersion = null;
		ITaxonomy oTaxonomy = (ITaxonomy) getCategory();
		strVersion = oTaxonomy.getTaxonomyVersion();

		// Only null or empty fails; a version of only spaces passes.
		if (strVersion == null || strVersion.length() == 0)
			throw new CiValidationException(
					10029,
					CiRes.getString("CI.Error.InvalidTaxonomyVersion",
							getCategory().getObjectName(), strVersion)); //$NON-NLS-1$
	}

	@Override
	void checkIsValidParentType(IDfSysObject oParent, String strName)
			throws DfException {
		IDfId oParentId = oParent.getObjectId();
		int iTypePart = oParentId.getTypePart();
		String strParentType = oParent.getType().getName();

		// The decision uses only the type part of the parent's id, which must be cabinet or
		// folder. The type name read above appears only in the error message.
		if (!((iTypePart == IDfId.DM_CABINET) || (iTypePart == IDfId.DM_FOLDER)))
			throw new CiValidationException(
					10028,
					CiRes.getString("CI.Error.InvalidTaxonomyParentType",
							strName, strParentType));
	}
}
