/*
 * Creates remote RQL engines while sharing one multiplexing protocol per host and port, so every
 * engine for the same server goes through the same protocol object. A map keyed by host and port
 * caches the protocols. Both engine creation and shutdown hold one mutex, so concurrent callers
 * never build two protocols for the same key. shutdown closes every cached protocol and empties
 * the map, after which createEngine builds new ones.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RQLEngineFactory;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;

import java.util.HashMap;

/**
 * DefaultRQLEngineFactory
 */
public class DefaultRQLEngineFactory implements RQLEngineFactory {
    private final Object _mutex = new Object();
    private HashMap<MapKey, MultiplexingRQLProtocol> _protocolMap = new HashMap<MapKey, MultiplexingRQLProtocol>();

    public RQLEngine createEngine(RoboServer server, boolean ssl) {
        RemoteRQLEngine engine;
        synchronized (_mutex) {
            MapKey key = new MapKey(server.getHost(), server.getPort());
            MultiplexingRQLProtocol protocol = _protocolMap.get(key);
            // The ssl flag only matters the first time a host and port pair is seen. Later calls
            // reuse the cached protocol even if they pass a different flag.
            if (protocol == null) {
                if (ssl) {
                    protocol = new SecureSocketBasedObjectRQLProtocol(server.getHost(), server.getPort());
                } else {
                    protocol = new MultiplexingSocketObjectProtocol(server.getHost(), server.getPort());
                }
                _protocolMap.put(key, protocol);
            }
            engine = new RemoteRQLEngine(protocol);
        }
        return engine;
    }

    public void shutdown() {
        synchronized (_mutex) {
            for (MultiplexingRQLProtocol protocol : _protocolMap.values()) {
                protocol.close();
            }
            _protocolMap.clear();
        }
    }


    /**
     * Cache key; equals and hashCode use both fields, so the same host on another port gets its
     * own protocol. Hosts are compared as exact strings, so two spellings of one machine make two
     * entries.
     */
    private static class MapKey {
        private String _host;
        private int _port;

        public MapKey(String host, int port) {
            _host = host;
            _port = port;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MapKey mapKey = (MapKey) o;

            if (_port != mapKey._port) return false;
            if (!_host.equals(mapKey._host)) return false;

            return true;
        }

        public int hashCode() {
            int result = _host.hashCode();
            result = 31 * result + _port;
            return result;
        }
    }
}
