package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedRQLProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Policy for performing round robin on available {@link DistributableRQLEngine} but also provides
 * load balancing by preferring the engines with the fewest outstanding requests.
 *
 */
public class LoadBalancingRoundRobinDistributionPolicy implements DistributionPolicy {

    /**
     * The counter resets to 0 once it exceeds this value, so it stays within 0..100000 and never
     * overflows.
     */
    private static final int _ROUND_ROBIN_WRAPAROUND_VALUE = 100000;

    /**
     * Replaced as a whole by replaceEngines, so readers see either the old list or the fully built
     * new one.
     */
    private volatile  List<DistributableRQLEngine> _engines;

    /**
     * Guarded by this in nextRQLEngine.
     */
    private int _roundRobinCounter = 0;

    /**
     * Creates a new round-robin policy with the given engines.
     */
    public LoadBalancingRoundRobinDistributionPolicy(List engines) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Object engine : engines) {
            // Every element must be an RQLEngine, or the cast throws ClassCastException.
            _engines.add(new DistributableRQLEngine((RQLEngine) engine));
        }
    }

    LoadBalancingRoundRobinDistributionPolicy(List engines,
                                              long minAvailabilityRetryTimeIncrement,
                                              long maxAvailabilityRetryTimeIncrement) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Object engine : engines) {
            _engines.add(new DistributableRQLEngine((RQLEngine) engine,
                                                    minAvailabilityRetryTimeIncrement,
                                                    maxAvailabilityRetryTimeIncrement));
        }
    }

    /**
     * Replace the list of RemoteRQLEngines at run time. Existing engines whose socket protocol
     * has the same class, host and port as one of the given engines are kept. Matched entries
     * are removed from the given list.
     *
     * @param engines list of new RQLEngines
     */
    public void replaceEngines (List engines) {

        // Check the given engines
        for (Object engineObj : engines) {
            // All entries are checked before anything changes, so an invalid list leaves the
            // current engines untouched.
            RQLEngine engine = (RQLEngine) engineObj;
            if (!(engine instanceof RemoteRQLEngine)) {
                throw new IllegalArgumentException("One of the provided Engines is not a " +
                                                   "RemoteRQLEngine");
            }
            RemoteRQLEngine re = (RemoteRQLEngine) engine;

            if (!(re.getRQLProtocol() instanceof SocketBasedRQLProtocol)) {
                throw new IllegalArgumentException("One of the provided Engines does not use a " +
                                                   "SocketBasedRQLProtocol");
            }
        }

        // Check the existing engines
        for (Object engine : _engines) {
            // This also fails when the policy already holds any engine that is not a socket-based
            // remote engine, even if the given list is valid.
            DistributableRQLEngine dre = (DistributableRQLEngine) engine;
            if (!(dre.getEngine() instanceof RemoteRQLEngine)) {
                throw new IllegalArgumentException("One of the provided Engines is not a RemoteRQLEngine");
            }
            RemoteRQLEngine re = (RemoteRQLEngine) dre.getEngine();
            if (!(re.getRQLProtocol() instanceof SocketBasedRQLProtocol)) {
                throw new IllegalArgumentException("One of the provided Engines does not use a SocketBasedRQLProtocol");
            }

        }

        // Go through existing engines and keep ones found in the list
        List<DistributableRQLEngine> newEngines = new ArrayList<DistributableRQLEngine>();
        for (Object engineObj : _engines) {
            DistributableRQLEngine dre =  (DistributableRQLEngine) engineObj;
            SocketBasedRQLProtocol r1 = (SocketBasedRQLProtocol) ((RemoteRQLEngine) dre.getEngine()).getRQLProtocol();
            boolean found = false;
            // Every given engine matching this one is removed from the caller's list, which must
            // therefore support removal. Duplicates of an existing endpoint add no extra entries.
            Iterator ii = engines.listIterator();
            while (ii.hasNext()) {
                RemoteRQLEngine re = (RemoteRQLEngine) ii.next();
                SocketBasedRQLProtocol r2 = (SocketBasedRQLProtocol ) re.getRQLProtocol();
                if (isEqual(r1, r2)) {
                    found = true;
                    ii.remove();  // remove from New List
                }
            }
            if (found) {
                // Kept engines retain their availability state and outstanding request count.
                newEngines.add(dre);  // keep in New List
            }
        }

        // Go through list of new engines and add any entries not found in orig list of engines
        for (Object engine : engines) {
            // Existing engines with no match are dropped. Newly added engines use the default
            // retry increments.
            RemoteRQLEngine re = (RemoteRQLEngine) engine;
            newEngines.add(new DistributableRQLEngine(re));
        }

        // finally replace the orig list
        _engines = newEngines;
    }

    /**
     * Give the list of original RemoteRQLEngines
     *
     * @return   Original list of engines to which we pass thru requests
     */
    public List getEngines() {
        // Works on the list as read once here, even if replaceEngines runs concurrently.
        List<DistributableRQLEngine> temp = new ArrayList<DistributableRQLEngine>(_engines);
        List<RQLEngine> result = new ArrayList<RQLEngine>();
        for (DistributableRQLEngine aTemp : temp) {
            result.add(aTemp.getEngine());
        }
        return result;
    }

    /**
     * Check if an outerProtocol is equal to the innerProtocol (based on class, host and port)
     */
    private boolean isEqual(SocketBasedRQLProtocol outerProtocol,
                            SocketBasedRQLProtocol innerProtocol) {
        // Two protocols match only if class, port and host are all equal.
        boolean isEqual = (outerProtocol.getClass() == innerProtocol.getClass() &&
                           innerProtocol.getPort() == outerProtocol.getPort() &&
                           innerProtocol.getHost().equals(outerProtocol.getHost()));
        return isEqual;
    }

    /** {@inheritDoc} */
    @Override
    public RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException {
        List<RQLEngine> available = selectAvailableRQLEngines();
        if (available.isEmpty()) {
            throw new NoRQLEngineAvailableException();
        }

        // Implementing a basic load balancing algorithm. First we determine which engine has the
        // fewest outstanding requests - the servers with the fewest should then be round robined.
        List<Integer> outstandingRequests = new ArrayList<Integer>(available.size());
        for (Iterator<RQLEngine> itr = available.iterator(); itr.hasNext(); ) {
            DistributableRQLEngine anAvailable = (DistributableRQLEngine) itr.next();
            outstandingRequests.add(anAvailable.getOutstandingRequests());
        }
        // Counts [2, 0, 0, 1] give a minimum of 0, so the second and third engines become
        // candidates. The counts are a snapshot and can change before the request starts.
        Integer fewestOutstandingRequests = Collections.min(outstandingRequests);

        List<DistributableRQLEngine> serversWithFewestRequests =
            new ArrayList<DistributableRQLEngine>();
        for (int i = 0; i < outstandingRequests.size(); i++) {
            // Index i in outstandingRequests corresponds to index i in available.
            if (outstandingRequests.get(i).equals(fewestOutstandingRequests)) {
                serversWithFewestRequests.add((DistributableRQLEngine) available.get(i));
            }
        }

        RQLEngine engine;
        synchronized (this) {
            // Because the increment happens first, the first pick after construction uses counter
            // value 1.
            if (++_roundRobinCounter > _ROUND_ROBIN_WRAPAROUND_VALUE) {
                _roundRobinCounter = 0;
            }
            int index = _roundRobinCounter % serversWithFewestRequests.size();
            engine = serversWithFewestRequests.get(index);
        }
        return engine;
    }

    /** {@inheritDoc} */
    @Override
    public List<RQLEngine> selectAvailableRQLEngines() {
        List<RQLEngine> available = new ArrayList<RQLEngine>();
        for (Object engineObj : _engines) {
            DistributableRQLEngine engine = (DistributableRQLEngine) engineObj;
            if (!engine.isAvailable()) {
                // Rechecking may ping an unavailable engine whose retry time has passed, so this
                // call can block on the network.
                engine.recheckAvailability();
            }
            if (engine.isAvailable()) {
                available.add(engine);
            }
        }
        return available;
    }
}
