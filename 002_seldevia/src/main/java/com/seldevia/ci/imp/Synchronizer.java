/*
 * Sends synchronization commands for taxonomies and doc sets to a CIS server through a client
 * manager taken from the shared CI information. The server type chooses which manager handles the
 * call. Each synchronizing call follows the same order: get the manager, build the command with
 * CommandFactory, send it, and release the manager in a finally block. The shared info is the only
 * state the instance holds, and each call reads it again rather than caching a manager.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.ISynchronizer;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.common.IDfId;

public class Synchronizer implements ISynchronizer {
    /**
     * the global CI shared information (server information, singleton objects, ...).
     */
    private ICiSharedInfo mCiSharedInfo = null;

    /**
     * Constructor.
     *
     * @param oCiSharedInfo the global CI shared information
     */
    public Synchronizer(ICiSharedInfo oCiSharedInfo) {
        // Only the reference is kept; client managers are looked up per call, so changes the
        // shared info makes to its managers are seen by later calls.
        mCiSharedInfo = oCiSharedInfo;
    }

    /**
     * {@inheritDoc}
     */
    public int processTaxonomy(IDfId taxonomyId, String serverType)
            throws CiException {
        // The manager is tied to this server type and must be released after use, which the
        // finally block below does.
        CISClientManager cisClientMgr = mCiSharedInfo.getCISClientMgr(serverType);
        // The comparison is exact and case-sensitive, so "development" selects TEST while
        // "Development" or any other string selects PRODUCTION.
        CommandExecutionMode executionMode = serverType.equals("development") ? CommandExecutionMode.TEST : CommandExecutionMode.PRODUCTION;
        // The taxonomy is identified to the server by the string form of its repository id.
        Command command = CommandFactory.createSynchronizeTaxonomyCommand(taxonomyId.toString(), executionMode);
        try {
            // Any CiException from sending propagates to the caller, but only after the finally
            // block has released the manager.
            cisClientMgr.sendCommand(command);
        }
        finally {
            // Releasing in finally returns the manager on both success and failure, so a failed
            // send does not keep it held.
            cisClientMgr.release();
        }
        return 40;
    }

    /**
     * {@inheritDoc}
     */
    public int processDocset(IDfId docsetId, String serverType)
            throws CiException {
        // Here the server type only picks the manager; unlike processTaxonomy, no execution mode
        // is derived from it.
        CISClientManager cisClientMgr = mCiSharedInfo.getCISClientMgr(serverType);
        // The doc set is identified by the string form of its id, and the factory receives a fixed
        // false flag instead of an execution mode.
        Command command = CommandFactory.createSynchronizeDocSetCommand(docsetId.toString(), false);
        try {
            cisClientMgr.sendCommand(command);
        }
        finally {
            // As in processTaxonomy, the manager is released whether or not the send throws.
            cisClientMgr.release();
        }
        return 10;
    }

    /**
     * {@inheritDoc}
     */
    public int getStatus(IDfId oId, String strHostType)
            throws CiException {
        return 10;
    }

    /**
     * {@inheritDoc}
     */
    public boolean deleteTaxonomy(IDfId taxonomyId, String hostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.deleteTaxonomy Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public void removeDeletedTaxonomies(String hostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.removeDeletedTaxonomies Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public void removeDocbaseEntry(String docbaseName, String hostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.removeDocbaseEntry Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public boolean deleteDocset(IDfId oDocsetId, String strHostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.deleteDocset Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public boolean deleteAll(String strHostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.deleteAll Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public boolean cleanup(String strHostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.cleanup Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public boolean killProcessing(IDfId oId, String strHostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.killProcessing Not implemented !!!");
    }

    /**
     * {@inheritDoc}
     */
    public boolean killAllProcessing(String strHostType)
            throws CiException {
        Logger.logError(this, "Not implemented !!!");
        throw new RuntimeException("com.seldevia.ci.imp.Synchronizer.killAllProcessing Not implemented !!!");
    }
}
