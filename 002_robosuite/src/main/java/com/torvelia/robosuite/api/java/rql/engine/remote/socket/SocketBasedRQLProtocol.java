/*
 * Holds the connection settings that socket sessions read when they connect: host, port and socket
 * timeout. They are checked once here and fixed afterwards, and subclasses choose the wire format
 * by supplying the session they create.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.engine.remote.RQLProtocol;
import com.torvelia.robosuite.api.java.util.ObjectUtil;

/**
 * a socket-based RQL protocol that encapsulates the default protocol for connecting to and
 * communicating with RoboServer
 * 
 */
public abstract class SocketBasedRQLProtocol implements RQLProtocol {
    private final String _host;
    private final int _port;
    private final int _socketTimeout;

    SocketBasedRQLProtocol(final String host, final int port) {
        // A timeout of 0 means reads never time out, and sessions then also turn on keep-alive.
        this(host, port, 0);
    }

    SocketBasedRQLProtocol(final String host, final int port, final int socketTimeout) {
        if (host == null) {
            throw new NullPointerException();
        }
        // Both bounds are inclusive, so 0 and 65535 pass while -1 or 65536 throw.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("The port number must be in the range [0..65535]. Was: " + port);
        }
        if (socketTimeout < 0) {
            throw new IllegalArgumentException("The socket timeout parameter must be 0 or greater. Was: "
                    + socketTimeout);
        }

        _host = host;
        _port = port;
        _socketTimeout = socketTimeout;
    }
    
    public String getHost() {
        return _host;
    }
    
    public int getPort() {
        return _port;
    }
    
    public int getSocketTimeout() {
        return _socketTimeout;
    }

    /**
     * Yields the short class name followed by the settings, so a 5000 ms timeout ends in
     * "socketTimeout=5000)".
     */
    public String toString() {
        final StringBuffer b = new StringBuffer();
        b.append(ObjectUtil.getShortClassName(this));
        b.append("(host=");
        b.append(_host);
        b.append(", port=");
        b.append(_port);
        b.append(", socketTimeout=");
        b.append(_socketTimeout);
        b.append(')');
        return b.toString();
    }
}
