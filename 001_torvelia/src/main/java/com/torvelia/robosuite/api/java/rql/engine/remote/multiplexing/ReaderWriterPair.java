/*
 * Base for a connected reader and writer over one endpoint. It also holds the process-wide connect
 * timeout, read once from a system property when the class loads.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

abstract class ReaderWriterPair
{

    /**
     * Socket connect timeout, in milliseconds. Default is one minute.
     */
    static final int connectTimeout;
    static
    {
        final int defaultTimeout = (int) TimeUnit.MINUTES.toMillis( 1 );
        final int minTimeout = 0;
        final int maxTimeout = (int) TimeUnit.HOURS.toMillis( 1 );
        // The value is in milliseconds and is accepted from 0 to 3,600,000 inclusive. For example,
        // "30000" gives 30000, while "7200000", "-1" and "abc" all fall back to 60000.
        connectTimeout = getSystemPropertyAsIntOrDefault( "kapow.socketConnectTimeout", defaultTimeout, minTimeout, maxTimeout );
    }

    private static int getSystemPropertyAsIntOrDefault( String property, int defaultValue, int minValue, int maxValue )
    {
        String valueAsString = System.getProperty( property );
        int valueAsInt = defaultValue;
        if( valueAsString != null )
        {
            try
            {
                valueAsInt = Integer.parseInt( valueAsString );
                if( valueAsInt < minValue || valueAsInt > maxValue )
                {
                    valueAsInt = defaultValue;
                }
            }
            catch( NumberFormatException e )
            {
                valueAsInt = defaultValue;
            }
        }
        return valueAsInt;
    }

    abstract RQLReader getReader();

    abstract RQLWriter getWriter();

    /**
     * The protocol class logs a failure from this rather than rethrowing it.
     */
    abstract void close() throws IOException;

}
