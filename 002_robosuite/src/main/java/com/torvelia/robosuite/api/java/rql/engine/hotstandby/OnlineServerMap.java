/*
 * Keeps the RSInfo record for each RoboServer in a HashMap, so lookups depend on RoboServer's
 * equals and hashCode, and adding the same server again replaces its record.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class OnlineServerMap {
	private Map<RoboServer, RSInfo> _map = new HashMap<RoboServer, RSInfo>();
	
	public OnlineServerMap() {
		
	}

	public void addServer(RoboServer server, RSInfo info) {
		_map.put(server, info);
	}

	public RSInfo get(RoboServer roboServer) {
		return _map.get(roboServer);
	}

	public boolean contains(RoboServer roboServer) {
		return _map.containsKey(roboServer);
	}
	
	/**
	 * Searches the values one by one, so its cost grows with the number of servers.
	 */
	public boolean contains(RSInfo info) {
		return _map.containsValue(info);
	}
	

	public Collection values() {
		return _map.values();
	}

	public int size() {
		return _map.size();
	}

	public void remove(RoboServer roboServer) {
		_map.remove(roboServer);
	}
}
