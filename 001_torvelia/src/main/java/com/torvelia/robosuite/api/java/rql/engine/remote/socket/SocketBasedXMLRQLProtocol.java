package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

public class SocketBasedXMLRQLProtocol extends SocketBasedRQLProtocol {

    /**
     * Constructs a protocol object for the given host and port.
     *
     * @param host server host name
     * @param port server host port
     */
    public SocketBasedXMLRQLProtocol(String host, int port) {
        super(host, port);
    }

    /**
     * Constructs a protocol object using the specified socket timeout value
     * (in milliseconds).
     *
     * @param host          server host name
     * @param port          server host port
     * @param socketTimeout socket timeout value (in milliseconds)
     */
    public SocketBasedXMLRQLProtocol(String host, int port, int socketTimeout) {
        super(host, port, socketTimeout);
    }

    /**
     * @return A new <code>SocketBasedXMLRQLSession</code> for this protocol.
     */
    public RQLSession newRQLSession() throws RQLProtocolException {
        return new SocketBasedXMLRQLSession(this);
    }

}
