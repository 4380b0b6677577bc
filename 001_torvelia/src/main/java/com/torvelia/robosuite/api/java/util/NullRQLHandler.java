package com.torvelia.robosuite.api.java.util;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;

/**
 * Implementation of the <CODE>RQLHandler</CODE>
 * interface that is a no-op.
 *
 */
public final class NullRQLHandler implements RQLHandler
{
    /**
     * Static instance of <CODE>NullRQLHandler</CODE>
     * that can be reused.
     */
    public static final NullRQLHandler INSTANCE = new NullRQLHandler();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private NullRQLHandler()
    {
    }

    /**
     * Errors and fatal errors are discarded, so failures reported through this handler go
     * unnoticed.
     */
    @Override
    public void handleError(final RQLException e)
    {
    }

    @Override
    public void handleFatal(final RQLException e)
    {
    }

    @Override
    public void handleResponse(final RQLResponse response)
    {
    }
}
