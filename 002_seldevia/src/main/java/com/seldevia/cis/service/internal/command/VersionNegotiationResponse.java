package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * "Version negotiation" response. Sent on response to a "version negotiation"
 * command previously received from a given entity. This command response
 * contains the latest command version supported by this server as well as the
 * command version negotiated that will be used for subsequent exchanges.
 */
class VersionNegotiationResponse extends ResponseCommand
{
    // -- Private members ----------------------------------------------------------

    private final int m_maxServerVersion;

    private final int m_negotiatedVersion;

    // -- Public methods -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param originalCommandId id of previously received command
     * @param maxServerVersion max server command version
     * @param negotiatedVersion negotiated command version
     */
    VersionNegotiationResponse( long originalCommandId, int maxServerVersion, int negotiatedVersion )
    {
        // The response carries the id of the command it answers.
        super( originalCommandId );
        // Versions must be at least 1. Zero or negative values are rejected only when assertions
        // are enabled.
        assert maxServerVersion > 0;
        assert negotiatedVersion > 0;
        m_maxServerVersion = maxServerVersion;
        m_negotiatedVersion = negotiatedVersion;
    }

    /**
     * Returns max server command version.
     *
     * @return Returns the max server command version
     */
    public int getMaxServerVersion()
    {
        return m_maxServerVersion;
    }

    /**
     * Returns negotiated command version.
     *
     * @return Returns the negotiated command version
     */
    public int getNegotiatedVersion()
    {
        return m_negotiatedVersion;
    }

    /**
     * Displays command content.
     *
     * @return Returns command content in a String format
     */
    public String toString()
    {
        return "Version negotiation response (maxServerVersion=" + m_maxServerVersion +
            ", negotiatedVersion=" + m_negotiatedVersion + ")";
    }

    /**
     * Returns internal command wrapper.
     *
     * @return Returns wrapper for current command.
     */
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper()
    {
        return new ResponseSerializationWrapper( this );
    }

    private static class ResponseSerializationWrapper extends CommandSerializationWrapper<VersionNegotiationResponse>
    {
        /**
         * Changing this value breaks Java deserialization of wrappers written with the old value.
         */
        private static final long serialVersionUID = -6727422342754977163L;

        private ResponseSerializationWrapper( VersionNegotiationResponse response )
        {
            super( response );
        }

        protected void writeCommand( VersionNegotiationResponse response, ObjectOutputStream out ) throws IOException
        {
           // These are two 4-byte ints in a fixed order, max server version then negotiated
           // version, and readCommand reads them in the same order.
           out.writeInt( response.m_maxServerVersion );
           out.writeInt( response.m_negotiatedVersion );
        }

        protected VersionNegotiationResponse readCommand( int commandVersion, long commandId, ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            // commandId is supplied by the caller rather than read from this body. It becomes the
            // original command id, so the rebuilt response answers the same command.
            int maxServerVersion = in.readInt();
            int negotiatedVersion = in.readInt();
            return new VersionNegotiationResponse( commandId, maxServerVersion, negotiatedVersion );
        }
    }
}
