/*
 * Protocol exception thrown when the request and response exchange that opens a multiplexed
 * connection fails, with or without an underlying cause.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;

/**
 * MultiplexingHandshakeException
 */
public class MultiplexingHandshakeException extends RQLProtocolException {
      public MultiplexingHandshakeException(String message, Throwable t) {
        super(message, t);
      }

    public MultiplexingHandshakeException(String message) {
        super(message);
    }
}
