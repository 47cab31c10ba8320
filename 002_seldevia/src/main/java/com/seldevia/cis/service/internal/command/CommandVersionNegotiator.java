/*
 * CommandVersionNegotiator agrees on a command protocol version as the smaller of the client's
 * maximum and this server's maximum, 2. It reports the result to the listener before returning a
 * response with both the server maximum and the agreed version.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.internal.communication.NegotiatedVersionListener;
import com.seldevia.cis.shared.log.Logger;

class CommandVersionNegotiator {
    private final NegotiatedVersionListener m_negotiatedVersionListener;

    CommandVersionNegotiator(NegotiatedVersionListener negotiatedVersionListener) {
        m_negotiatedVersionListener = negotiatedVersionListener;
    }

    public VersionNegotiationResponse negotiateVersion(NegotiateVersionCommand command) {
        int maxClientVersion = command.getMaxClientVersion();
        int maxServerVersion = 2;
        // For example, a client maximum of 3 gives 2, and a client maximum of 1 gives 1.
        int negotiatedVersion = Math.min(maxClientVersion, maxServerVersion);
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Commands version: client=" + maxClientVersion +
                                                              ", server=" + maxServerVersion +
                                                              ", negotiated=" + negotiatedVersion);
        }
        // The listener is told before the response is built, so it learns the version before the
        // client gets the reply.
        m_negotiatedVersionListener.setNegotiatedVersion(negotiatedVersion);
        return new VersionNegotiationResponse(command.getCommandId(), maxServerVersion, negotiatedVersion);
    }

}
