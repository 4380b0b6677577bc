/*
 * Creates RemoteRQLEngine instances while keeping a single MultiplexingRQLProtocol per host and
 * port, so engines for the same RoboServer share one protocol. A mutex guards the protocol map
 * across createEngine and shutdown. shutdown closes every stored protocol and empties the map,
 * after which the next request for a server builds a new protocol.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RQLEngineFactory;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;

import java.util.HashMap;

/**
 * Creates RQL engines, sharing one multiplexing protocol per host and port.
 */
public class DefaultRQLEngineFactory implements RQLEngineFactory
{
	private final Object _mutex = new Object();
	private HashMap<MapKey, MultiplexingRQLProtocol> _protocolMap;

	public DefaultRQLEngineFactory()
	{
		_protocolMap = new HashMap<MapKey, MultiplexingRQLProtocol>();
	}

	@Override
	public RQLEngine createEngine(RoboServer recipient, boolean useSSL)
	{
		synchronized (_mutex)
		{
			// Get multiplexing rql protocol if exists
			final MapKey key = new MapKey(recipient.getHost(), recipient.getPort());
			MultiplexingRQLProtocol protocol = _protocolMap.get(key);
			// The useSSL flag only matters when no protocol exists yet for this host and port;
			// later calls get the stored protocol whichever flag they pass.
			if (protocol==null)
			{
				if(useSSL) {
					protocol = new SecureSocketBasedObjectRQLProtocol(recipient.getHost(), recipient.getPort(), SSLConfiguration.TRUST_ALL);
				} else {
					protocol = new MultiplexingSocketObjectProtocol(recipient.getHost(), recipient.getPort());
				}
				_protocolMap.put(key, protocol);
			}
			// A new engine is built on every call; only the protocol underneath is shared.
			return new RemoteRQLEngine(protocol);
		}				
	}

    @Override
    public void shutdown()
    {
        synchronized (_mutex)
        {
            for (MultiplexingRQLProtocol multiplexingRQLProtocol : _protocolMap.values())
            {
                multiplexingRQLProtocol.close();
            }
            _protocolMap.clear();
        }
    }

    // Map key
    private static class MapKey {
		/**
		 * Host matching uses String.equals, which is case-sensitive, so differently cased names
		 * for the same host map to separate protocols.
		 */
		private String _host;
		private int _port;

		public MapKey(String host, int port) {
			_host = host;
			_port = port;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MapKey mapKey = (MapKey) o;

			if (_port != mapKey._port) return false;
			if (!_host.equals(mapKey._host)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = _host.hashCode();
			result = 31 * result + _port;
			return result;
		}
	}
}
