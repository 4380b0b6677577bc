/*
 * Extends the RQL protocol with the server's host and port and an explicit close that releases the
 * shared connection.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.engine.remote.RQLProtocol;

/**
 * MultiplexingRQLProtocol
 */
public interface MultiplexingRQLProtocol extends RQLProtocol {
    public String getHost();
    public int getPort();

    boolean equals(Object o);
    public void close();
}
