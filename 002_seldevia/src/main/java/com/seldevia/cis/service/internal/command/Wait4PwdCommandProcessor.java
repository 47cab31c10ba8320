package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.internal.communication.NegotiatedVersionListener;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;

import java.io.IOException;

/**
 * Command processor used while no valid system user credentials are set:
 * content commands are only logged until credentials are received.
 */
public class Wait4PwdCommandProcessor implements CommandProcessor
{
    // -- Private members ----------------------------------------------------------

    private final ContentFactory m_contentFactory;

    private final CISServer m_server;

    /**
     * This stays null until setNegotiatedVersionListener is called, and negotiateVersion before
     * that throws NullPointerException. Both methods are synchronized, so the assignment is
     * visible to the negotiating thread.
     */
    private CommandVersionNegotiator m_commandVersionNegotiator;

    // -- Public methods -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param contentFactory interface to taxonomy content
     * @param server         server to start and stop
     */
    public Wait4PwdCommandProcessor( ContentFactory contentFactory, CISServer server )
    {
        m_contentFactory = contentFactory;
        m_server = server;
    }

    // -- CommandProcessor Interface -----------------------------------------------

    /**
     * Register listener (dependency injection).
     *
     * @see {@link CommandProcessor#setNegotiatedVersionListener(NegotiatedVersionListener)}.
     */
    public synchronized void setNegotiatedVersionListener( NegotiatedVersionListener negotiatedVersionListener )
    {
        // Each call builds a fresh negotiator and drops the previous one.
        m_commandVersionNegotiator = new CommandVersionNegotiator( negotiatedVersionListener );
    }

    /**
     * Processing algorithm.
     *
     * @see {@link CommandProcessor#negotiateVersion(NegotiateVersionCommand)}.
     */
    public synchronized VersionNegotiationResponse negotiateVersion( NegotiateVersionCommand command )
    {
        return m_commandVersionNegotiator.negotiateVersion( command );
    }

    /**
     * Processing algorithm
     *
     * @param command processed command
     */
    public void synchronizeTaxonomy( SynchronizeTaxonomyCommand command )
    {
        // Content commands are only logged in this processor; nothing is queued or applied.
        Logger.logWarn( this, "Taxonomy synchronization requested (ID " + command.getTaxonomyId() + ") but no valid user credentials" );
    }

    /**
     * Processing algorithm
     *
     * @param command processed command
     */
    public void deleteTaxonomy( DeleteTaxonomyCommand command )
    {
        Logger.logWarn( this, "Taxonomy deletion requested but no valid user credentials" );
    }

    /**
     * Processing algorithm
     *
     * @param command processed command
     */
    public void synchronizeDocSet( SynchronizeDocSetCommand command )
    {
        Logger.logWarn( this, "Docset synchronization requested but no valid user credentials" );
    }

    /**
     * Processing algorithm
     *
     * @param command processed command
     * @return {@link StopSchedulingDocSetResponse} with its flag set to true
     */
    public StopSchedulingDocSetResponse stopSchedulingDocSet( StopSchedulingDocSetCommand command )
    {
        Logger.logWarn( this, "Docset stop requested but no valid user credentials" );
        // This replies with the flag set to true without touching any docset.
        return new StopSchedulingDocSetResponse( command.getCommandId(), true );
    }

    /**
     * Processing algorithm
     *
     * @param command processed command
     * @return {@link GetDocsetInfoResponse} built from the command id only
     */
    public GetDocsetInfoResponse getDocsetInfo( GetDocsetInfoCommand command )
    {
        Logger.logWarn( this, "Docset info requested, but no valid user credentials" );
        // Only the command id is filled in, so the requester still receives a response.
        return new GetDocsetInfoResponse( command.getCommandId() );
    }

    // -- Processing methods -------------------------------------------------------

    /**
     * Processing algorithm
     *
     * @param command processed command
     * @return {@link DocumentClassificationResult} object with exception flag set
     */
    public DocumentClassificationResult classifyDocument( ClassifyDocumentCommandImpl command )
    {
        Logger.logWarn( this, "Document classification requested but no valid user credentials" );

        // Create complete response
        DocumentClassificationResult response = new DocumentClassificationResult( command.getCommandId() );
        // The failure is attached to the result rather than thrown, so the caller gets a result
        // object that carries the exception.
        response.setProcessingException( new ContentException("Document classification requested but no valid user credentials available") );
        return response;
    }

    /**
     * Processing algorithm.
     *
     * @param command processed command
     * @return version String response
     */
    public ServerVersionStringResponse getServerVersionString( GetServerVersionStringCommand command )
    {
        // This shares the helper with CommandProcessorImpl, so the version string is answered even
        // without credentials.
        return CommandProcessorImpl.getVersionStringHelper( command );
    }

    /**
     * Stop the server.
     *
     * @param command processed command (unused)
     */
    public void stopServer( StopServerCommand command )
    {
        // Stopping the server needs no credentials.
        m_server.stop();
    }

    /**
     * Processing method.
     *
     * @param command processed command
     */
    public void clearAssignmentsDocset( ClearAssignmentsDocsetCommand command )
    {
        Logger.logWarn( this, "Clear assignments on docset requested but no valid user credentials" );
    }

    /**
     * Processing method.
     *
     * @param command processed command
     */
    @Deprecated
    public void clearAssignmentsTaxonomy( ClearAssignmentsTaxonomyCommand command )
    {
        Logger.logWarn( this, "Clear assignments on taxonomy requested but no valid user credentials" );
    }

    /**
     * Processing method.
     *
     * @param command processed command
     */
    public void clearAssignmentsDocument(ClearAssignmentsDocumentCommand command)
    {
        Logger.logWarn( this, "Clear assignments on document requested but no valid user credentials" );
    }


    /**
     * Update system user credentials, then start the server.
     *
     * @param command processed command
     */
    public void updateSystemUser( UpdateSystemUserCommand command )
    {
        // We set the user credentials
        try
        {
            // A failure here is only logged. The server start below is still attempted even if the
            // credentials were not set.
            m_contentFactory.setUserCredentials( command.getLogin(), command.getPassword(), command.getDocBaseName() );
        }
        catch(Exception e)
        {
            Logger.logError( this,
                             "Error when updating user credentials for docbase=" + command.getDocBaseName(),
                             e );
        }

        // And we try to launch the server
        try
        {
            // Start errors are logged and not rethrown. updateSystemUser therefore returns
            // normally either way, and the caller is not told that the server failed to start.
            m_server.start();
        }
        catch( IOException e )
        {
            Logger.logError( this, "Error starting server. Server most likely unusable!", e );
        }
        catch( ContentException e )
        {
            Logger.logError( this, "Error starting server. Server most likely unusable!", e );
        }
        catch( ConfigurationException e )
        {
            Logger.logError( this, "Error starting server. Server most likely unusable!", e );
        }
    }
}
