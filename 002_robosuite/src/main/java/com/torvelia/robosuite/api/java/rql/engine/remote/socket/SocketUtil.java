package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * provides utility functions for dealing with sockets
 * 
 */
public class SocketUtil {
    private static final Class _SOCKET_TIMEOUT_EXCEPTION_CLASS;

    static {
        Class socketTimeoutExceptionClass;
        try {
            socketTimeoutExceptionClass = Class.forName("java.net.SocketTimeoutException");
        }
        catch (final ClassNotFoundException e) {
            socketTimeoutExceptionClass = null;
        }
        _SOCKET_TIMEOUT_EXCEPTION_CLASS = socketTimeoutExceptionClass;
    }

    /**
     * determines if the cause of an {@link IOException} was a socket timeout
     * 
     * @param e - the exception to consider
     * @return true if the cause of the exception was a socket timeout
     */
    public static boolean isSocketTimeoutException(final IOException e) {

        // start with the most straightforward way of doing this: if we were able to load the
        // SocketTimeoutException class, simply pass the IOException to SocketTimeoutException's
        // instanceof check
        if (_SOCKET_TIMEOUT_EXCEPTION_CLASS == null) {
            // if not, then we have two classes to check: InterruptedIOException (general method for
            // detecting a timeout) and a SocketException whose message contains "Read timed out"
            if (e instanceof InterruptedIOException) {
                return true;
            }
            else if (e instanceof SocketException) {
                final String msg = e.getMessage();
                if (msg != null) {
                    return msg.indexOf("Read timed out") != -1;
                }
            }
        }
        else {
            if (_SOCKET_TIMEOUT_EXCEPTION_CLASS.isInstance(e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * determines if an {@link IOException} signals that the socket has been closed.
     * @param e - the exception to consider
     * @return true if the exception signals a lost connection
     */
    public static boolean isConnectionLostException(final IOException e) {
        return e instanceof SocketException;
    }
}
