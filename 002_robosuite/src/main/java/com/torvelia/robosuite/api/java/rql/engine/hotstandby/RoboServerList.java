package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Container to make the use of a RoboServer simpler. It maintains the RoboServers in insertion order.
 *
 */
class RoboServerList {
    /**
     * A plain ArrayList; RequestExecutor guards its shared instances with its own mutex.
     */
    private final List<RoboServer> _servers;

    public RoboServerList() {
        _servers = new ArrayList<RoboServer>();
    }

    /**
     * Creates a new instance of a RoboServerList with the given RoboServers in the array.
     * @param servers
     */
    public RoboServerList(RoboServer[] servers) {
        // Duplicates in the array make addRoboServer throw IllegalArgumentException.
        _servers = new ArrayList<RoboServer>(servers.length);
        for (RoboServer server : servers) {
            addRoboServer(server);
        }
    }

    /**
     * Adds the given RoboServer
     * @param roboServer
     * @throws IllegalArgumentException if the roboserver is already in this RoboServerList.
     */
    public void addRoboServer(RoboServer roboServer) {
        // Membership uses RoboServer.equals in a linear scan, so building a list of n servers
        // costs O(n²) comparisons.
        if (_servers.contains(roboServer)) {
            throw new IllegalArgumentException("The RoboServer "+roboServer+" is already in the list, and cannot be added again");
        }
        _servers.add(roboServer);
    }

    /**
     * @return true if this roboServer is already in the list.
     */
    public boolean containsRoboServer(RoboServer roboServer) {
        return _servers.contains(roboServer);
    }

    /**
     * Removes the RoboServer if it is already in this list.
     * @param server
     * @return true if the RoboServer was removed, false if it was not present in this list.
     */
    public boolean removeRoboServer(RoboServer server) {
        // Stops at the first equal element; addRoboServer keeps duplicates out, so there is at
        // most one.
        RoboServer found = null;
        ListIterator iterator = _servers.listIterator();
        while(iterator.hasNext()) {
            RoboServer roboServer = (RoboServer) iterator.next();
            if (roboServer.equals(server)) {
                found = roboServer;
                iterator.remove();
                break;
            }
        }
        return found != null;
    }

    /**
     * @return An array with the servers in this list
     */
    public RoboServer[] toArray() {
        RoboServer[] arr = new RoboServer[_servers.size()];
        int serversSize = _servers.size();
        for (int i=0; i<serversSize; i++) {
            RoboServer server = _servers.get(i);
            arr[i] = server;
        }
        return arr;
    }

    /**
     * @return The number of the servers in this List.
     */
    public int size() {
        return _servers.size();
    }

    /**
     * @return An iteartor to this list servers.
     */
    public Iterator iterator() {
        // Backed by the live list and fail-fast, so callers sharing a list iterate under their
        // lock.
        return _servers.iterator();
    }

    /**
     * @return A listIterator to this list servers.
     */
    public ListIterator listIterator() {
        return _servers.listIterator();
    }

    /**
     * Returns a copy of the RoboServers that are in this list. If you modify the list returned it will not modify this
     * instance of a RoboServer list.
     * @return
     */
    public List<RoboServer> toList() {
        return new ArrayList<RoboServer>(_servers);
    }
}
