package com.seldevia.services.classification;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class DocStatusManager extends DfSingleDocbaseModule implements
		IDocStatusManager, IDfBusinessObject {

	// -- Business object implementation --
	public String getVersion() {
		return "7.0.0.0";
	}

	public String getVendorString() {
		return "Copyright (c) 1998-2012 Acme Software Inc. All Rights Reserved.";
	}

	public boolean isCompatible(String strClientVersion) {
		// Every client version is accepted.
		return true;
	}

	public boolean supportsFeature(String strFeature) {
		return false;
	}

	// -- IDocStatusManager implementation --
	public void clearDocumentStatus(IDfId documentId) throws DfException {
		// When dm_docstatus is not registered there is nothing to delete, so the method returns
		// without touching the repository.
		if (!hasDocStatus(documentId))
			return;
		IDfSession session = getSession();
		try {
			String dql = String.format(
					"DELETE FROM dm_docstatus WHERE st_object_id='%s'",
					new Object[] { documentId.getId() });
			IDfQuery query = new DfQuery(dql);
			IDfCollection collection = query.execute(session, 3);
			collection.close();
		} finally {
			// The session is released even when the query throws.
			releaseSession(session);
		}
	}

	// --- Private methods ---
	private volatile boolean m_docStatusChecked;
	private volatile boolean m_hasDocSatus;

	// The registration of dm_docstatus is looked up only once and cached.
	private boolean hasDocStatus(IDfId documentId) throws DfException {
		if (!m_docStatusChecked) {
			// The flag is set once the lookup has answered, so a lookup that throws is retried and
			// no thread reads the answer before it is stored.
			IDfSession session = getSession();
			try {
				m_hasDocSatus = lookForDocStatus(session);
				m_docStatusChecked = true;
			} finally {
				releaseSession(session);
			}
		}
		return m_hasDocSatus;
	}

	private boolean lookForDocStatus(IDfSession session) throws DfException {
		String dql = "SELECT object_name FROM dm_registered WHERE object_name = 'dm_docstatus'";
		IDfQuery query = new DfQuery(dql);
		IDfCollection collection = query.execute(session, 0);
		try {
			// True when at least one registered object named dm_docstatus exists.
			return collection.next();
		} finally {
			collection.close();
		}
	}
}
