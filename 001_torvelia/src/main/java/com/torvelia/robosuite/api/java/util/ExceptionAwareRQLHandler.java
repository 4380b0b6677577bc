package com.torvelia.robosuite.api.java.util;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;

/**
 * Default implementation of <CODE>RQLHandler</CODE>.
 * Handles errors and fatal errors by
 * throwing the received exeption. Can be subclassed
 * instead of implemnting RQLHandler when you wish
 * to only handle a single message or the entire
 * batch of responses after the script has completed.
 *
 */
public class ExceptionAwareRQLHandler implements RQLHandler
{

    /**
     * Static instance of <CODE>ExceptionAwareRQLHandler</CODE>
     * that can be reused.
     */
    public static final ExceptionAwareRQLHandler INSTANCE = new ExceptionAwareRQLHandler();

    /**
     * The constructor is protected so subclasses can override single callbacks; other callers use
     * INSTANCE.
     */
    protected ExceptionAwareRQLHandler()
    {
    }

    @Override
    public void handleError(final RQLException e) throws RQLException
    {
        // Rethrows unchanged, so the error reaches whoever invoked the handler.
        throw e;
    }

    @Override
    public void handleFatal(final RQLException e) throws RQLException
    {
        throw e;
    }

    /**
     * No-op method that can be overridden.
     * @param response the <CODE>RQLResponse</CODE>
     * that was received from the server.
     * @throws RQLException if an error occurs.
     */
    @Override
    public void handleResponse(final RQLResponse response) throws RQLException
    {
    }
}
