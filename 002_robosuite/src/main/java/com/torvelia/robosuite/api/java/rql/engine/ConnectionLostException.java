package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;

/**
 * Exception thrown when an established connection to an RQL endpoint is lost,
 * or when reading from it timed out.
 */
public class ConnectionLostException extends RQLProtocolException {

    /**
     * True if the connection was given up because a read timed out.
     */
    private final boolean _readTimeout;

    public ConnectionLostException(String message) {
        super(message);
        _readTimeout = false;
    }

    public ConnectionLostException(Throwable cause) {
        this(cause, false);
    }

    /**
     * @param cause the cause
     * @param readTimeout true if the connection was lost because a read timed out
     */
    public ConnectionLostException(Throwable cause, boolean readTimeout) {
        super(cause);
        _readTimeout = readTimeout;
    }

    /**
     * Tells whether the connection was lost because a read timed out.
     * @return true for a read timeout, false for any other connection loss
     */
    public boolean isReadTimeout() {
        return _readTimeout;
    }
}
