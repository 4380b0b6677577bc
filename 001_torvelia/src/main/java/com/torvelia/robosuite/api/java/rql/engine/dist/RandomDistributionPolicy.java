/*
 * Picks an engine for each request at random among the engines that are currently available. Each
 * given engine is wrapped in a DistributableRQLEngine with its own availability tracking. Both
 * nextRQLEngine and selectAvailableRQLEngines rebuild the available list on every call, so an
 * engine whose retry time has passed gets a ping first.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A distribution policy where the engine to use is randomly chosen.
 *
 */
public class RandomDistributionPolicy implements DistributionPolicy {

    private final List<DistributableRQLEngine> _engines;
    private final Random _random = new Random();

    /**
     * Creates a new random distribution policy across the specified engines.
     * @param engines the engines that the requests should be distributed across. Cannot be null.
     */
    public RandomDistributionPolicy(List<RQLEngine> engines) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Iterator<RQLEngine> i = engines.iterator(); i.hasNext(); ) {
            _engines.add(new DistributableRQLEngine(i.next()));
        }
    }

    /**
     * Package-level constructor that sets the backoff minimum and maximum, in milliseconds, for
     * every wrapped engine.
     */
    RandomDistributionPolicy(List<RQLEngine> engines,
                             long minAvailabilityRetryTimeIncrement,
                             long maxAvailabilityRetryTimeIncrement) {
        if (engines == null) {
            throw new NullPointerException();
        }
        _engines = new ArrayList<DistributableRQLEngine>();
        for (Iterator<RQLEngine> i = engines.iterator(); i.hasNext(); ) {
            _engines.add(new DistributableRQLEngine(i.next(),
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
        // nextInt(size) gives an index from 0 to size - 1, so each available engine is equally
        // likely; with 3 available engines, each is chosen about a third of the time.
        return available.get(_random.nextInt(available.size()));
    }

    /** {@inheritDoc} */
    @Override
    public List<RQLEngine> selectAvailableRQLEngines() {
        List<RQLEngine> available = new ArrayList<RQLEngine>();
        for (Iterator<DistributableRQLEngine> i = _engines.iterator(); i.hasNext(); ) {
            DistributableRQLEngine engine = i.next();
            // Unavailable engines are probed here; the probe sends nothing until that engine's
            // retry time has been reached.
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
