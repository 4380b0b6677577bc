package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.engine.remote.RQLProtocol;

/**
 * A RQLProtocol bound to a host and port that can be closed.
 */
public interface MultiplexingRQLProtocol extends RQLProtocol
{
	public String getHost();
	public int getPort();
	@Override
	public boolean equals(Object o);
	public void close();

}
