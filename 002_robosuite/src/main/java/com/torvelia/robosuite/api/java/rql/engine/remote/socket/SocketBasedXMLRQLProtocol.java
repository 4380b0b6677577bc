package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

/**
 * a socket-based RQL protocol implementation that uses XML to transmit RQL requests and responses to
 * and from
 *
 */
public class SocketBasedXMLRQLProtocol extends SocketBasedRQLProtocol {
    public SocketBasedXMLRQLProtocol(String host, int port) {
        super(host, port);
    }

    public SocketBasedXMLRQLProtocol(String host, int port, int socketTimeout) {
        super(host, port, socketTimeout);
    }

    public RQLSession newRQLSession() throws RQLProtocolException {
        return new SocketBasedXMLRQLSession(this);
    }
}
