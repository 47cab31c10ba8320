/*
 * Declares a module contract whose single operation clears the status of a document identified by
 * its id.
 */
package com.seldevia.services.classification;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDocStatusManager extends IDfModule {
    void clearDocumentStatus(IDfId docID) throws DfException;
}
