package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

/**
 * a socket-based RQL protocol implementation that uses Serialized Object Streams to transmit
 * RQL requests and responses to and from
 *
 */
public class SocketBasedObjectRQLProtocol extends SocketBasedRQLProtocol {
    
    public SocketBasedObjectRQLProtocol(String host, int port) {
        super(host, port);
    }

    public SocketBasedObjectRQLProtocol(String host, int port, int socketTimeout) {
        super(host, port, socketTimeout);
    }

    public RQLSession newRQLSession() throws RQLProtocolException {
        return new SocketBasedObjectRQLSession(this);
    }
}
