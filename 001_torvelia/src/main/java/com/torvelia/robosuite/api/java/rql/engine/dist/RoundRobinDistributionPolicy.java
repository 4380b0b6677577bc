/*
 * Spreads requests over the available engines by stepping a shared counter and taking it modulo
 * the number of engines available at that moment. Each given engine is wrapped in a
 * DistributableRQLEngine that tracks its availability and backoff. The available list is rebuilt
 * on each call, so an engine that drops out or comes back shifts which engine each counter value
 * maps to.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Simple round robin distribution policy - treats all engines equally and attempts to distribute
 * requests across them in a round robin fashion.
 *
 */
public class RoundRobinDistributionPolicy implements DistributionPolicy {

    private static final int _ROUND_ROBIN_WRAPAROUND_VALUE = 100000;

    private final List<DistributableRQLEngine> _engines;

    /**
     * Starts at a random value from 0 to 99, so separate policy instances begin at different
     * positions in the engine list.
     */
    private int _roundRobinCounter = new Random().nextInt(100);

    /**
     * Creates a new round-robin policy with the given engines.
     */
    public RoundRobinDistributionPolicy(List<RQLEngine> engines) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Iterator i = engines.iterator(); i.hasNext(); ) {
            _engines.add(new DistributableRQLEngine((RQLEngine)i.next()));
        }
    }

    /**
     * Public constructor that sets the backoff minimum and maximum, in milliseconds, for every
     * wrapped engine.
     */
    public RoundRobinDistributionPolicy(List<RQLEngine> engines,
                                        long minAvailabilityRetryTimeIncrement,
                                        long maxAvailabilityRetryTimeIncrement) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Iterator i = engines.iterator(); i.hasNext(); ) {
            _engines.add(new DistributableRQLEngine((RQLEngine)i.next(),
                                                    minAvailabilityRetryTimeIncrement,
                                                    maxAvailabilityRetryTimeIncrement));
        }
    }

    /** {@inheritDoc} */
    @Override
    public RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException {
        List<RQLEngine> available = selectAvailableRQLEngines();
        if (available.isEmpty()) {
            throw new NoRQLEngineAvailableException();
        }
        RQLEngine engine;
        // The lock keeps the counter step and the index taken from it together when several
        // threads pick engines at once.
        synchronized (this) {
            // The old value is compared before the increment: at 100001 the test passes, the
            // counter becomes 100002 and is then reset to 0.
            if (_roundRobinCounter++ > _ROUND_ROBIN_WRAPAROUND_VALUE) {
                _roundRobinCounter = 0;
            }
            // With 3 available engines and the counter at 7, the index is 7 % 3 = 1, the second
            // engine.
            int index = _roundRobinCounter % available.size();
            engine = available.get(index);
        }
        return engine;
    }

    /** {@inheritDoc} */
    @Override
    public List<RQLEngine> selectAvailableRQLEngines() {
        List<RQLEngine> available = new ArrayList<RQLEngine>();
        for (Iterator i = _engines.iterator(); i.hasNext(); ) {
            DistributableRQLEngine engine = (DistributableRQLEngine)i.next();
            // Each unavailable engine gets a chance to recover before the list is built; the ping
            // is sent only after its retry time.
            if (!engine.isAvailable()) {
                engine.recheckAvailability();
            }
            if (engine.isAvailable()) {
                available.add(engine);
            }
        }
        return available;
    }
}
