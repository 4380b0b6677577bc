package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.List;

/**
 * Chooses engines: nextRQLEngine supplies one engine per regular request, and
 * selectAvailableRQLEngines supplies all engines for multicast.
 */
public interface DistributionPolicy {

    /**
     * Retrieve the next engine. After this called an RQL request can be made on the engine by the
     * caller. Must not return null.
     */
    public RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException;

    /**
     * Provide a list of available engines. The engines returned in the list will be used for
     * multicast requests.
     */
    public List<RQLEngine> selectAvailableRQLEngines();

}
