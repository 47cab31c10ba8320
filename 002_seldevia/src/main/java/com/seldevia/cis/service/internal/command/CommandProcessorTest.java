/*
 * CommandProcessorTest answers each command by passing one identifying string, such as the
 * command's docset, taxonomy or document id, to a CommandListenerTest, and it returns fixed
 * responses. This lets the command manager's dispatch be checked without a content backend.
 * Version negotiation still goes through a real CommandVersionNegotiator, so the listener must be
 * set first, just as in CommandProcessorImpl.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.ClassifyDocumentCommand;
import com.seldevia.cis.service.internal.communication.NegotiatedVersionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * simple implementation of the CommandProcessor to test the CommandManager
 * 
 */
public class CommandProcessorTest implements CommandProcessor {

	/**
	 * Receives one string for each command handled, which lets a caller see which command arrived
	 * and with what id.
	 */
	private final CommandListenerTest m_commandListener;
	/**
	 * Stays null until setNegotiatedVersionListener is called; negotiateVersion uses it directly.
	 */
	private CommandVersionNegotiator m_commandVersionNegotiator;

	public CommandProcessorTest(CommandListenerTest commandListener) {
		m_commandListener = commandListener;
	}

    public synchronized void setNegotiatedVersionListener(NegotiatedVersionListener negotiatedVersionListener) {
        m_commandVersionNegotiator = new CommandVersionNegotiator(negotiatedVersionListener);
    }

    public synchronized VersionNegotiationResponse negotiateVersion(NegotiateVersionCommand command) {
        return  m_commandVersionNegotiator.negotiateVersion(command);
    }

    public void synchronizeTaxonomy(SynchronizeTaxonomyCommand command) {
		m_commandListener.commandReceived(command.getTaxonomyId());
	}

    public void deleteTaxonomy(DeleteTaxonomyCommand command) {
    	m_commandListener.commandReceived(command.getTaxonomyId());
	}

	public void synchronizeDocSet(SynchronizeDocSetCommand command) {
		m_commandListener.commandReceived(command.getDocSetId());
	}

    public StopSchedulingDocSetResponse stopSchedulingDocSet(StopSchedulingDocSetCommand command) {
        m_commandListener.commandReceived(command.getDocSetId());
        // Always reports the docset as terminated.
        return new StopSchedulingDocSetResponse(command.getCommandId(), true);
    }

    public GetDocsetInfoResponse getDocsetInfo(GetDocsetInfoCommand command) {
        m_commandListener.commandReceived(command.getDocsetId());
        // Returns the command-id-only form of the response, the same form the real processor
        // returns on failure.
        return new GetDocsetInfoResponse(command.getCommandId());
    }

    public DocumentClassificationResult classifyDocument(ClassifyDocumentCommandImpl command) {
        m_commandListener.commandReceived(command.getDocId());

        // dummy assignments
        DocumentClassificationResult response = new DocumentClassificationResult(command.getCommandId());
        // A single fixed assignment with confidence 100 and ON_TARGET_ASSIGN strength lets a
        // caller check how assignments are carried through.
        response.addCategoryAssignment(new CategoryAssignmentResult(
                "test",
                "testId",
                100,
                ClassifyDocumentCommand.AssignmentStrength.ON_TARGET_ASSIGN,
                "testAttribute"));

        // dummy properties
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("testProp", "testValue");
        response.setProperties(properties);

        return response;
    }

	public ServerVersionStringResponse getServerVersionString(GetServerVersionStringCommand command) {
		// Commands with no id of their own are reported to the listener under a fixed name.
		m_commandListener.commandReceived("GetServerVersionStringCommand");
		return new ServerVersionStringResponse(command.getCommandId(), 
				"[test CIS server version hard coded in CommandProcessorTest]");
	}

	public void stopServer(StopServerCommand command) {
		m_commandListener.commandReceived("StopServer");
	}

	public void clearAssignmentsDocset(ClearAssignmentsDocsetCommand command){
	    m_commandListener.commandReceived(command.getDocSetId());
	}
	
	public void clearAssignmentsTaxonomy(ClearAssignmentsTaxonomyCommand command) {
		m_commandListener.commandReceived(command.getTaxonomyId());
	}
	
	public void clearAssignmentsDocument(ClearAssignmentsDocumentCommand command) {
		m_commandListener.commandReceived(command.getDocId());
	}
	
	public void updateSystemUser(UpdateSystemUserCommand command) {
		// Only the login is passed on; the password and docbase name are not recorded.
		m_commandListener.commandReceived(command.getLogin());
	}
}
