package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.List;

/**
 * Represents a distribution policy for a particular implementation of the distributed RQL engine. To have your own
 * policy, you write a class that implements this interface and supply an instance of it to the constructor of the
 * ClientSideDistributingRQLEngine.
 */
public interface DistributionPolicy
{
   /**
    * Select the next RQL engine to talk to. If all engines are unavailable, this should throw
    * NoRQLEngineAvailableException although a true RoundRobin implementation would ignore availability.
    */
   RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException;

   /** Select all RQL engines that are available to use. */
   List selectAvailableRQLEngines();
}
