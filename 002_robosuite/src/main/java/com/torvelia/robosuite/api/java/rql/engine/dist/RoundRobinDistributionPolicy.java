/*
 * Hands out the available engines in turn using a counter shared by all callers. Each supplied
 * engine is wrapped in a DistributableRQLEngine, which tracks failures and rechecks availability
 * after a backoff. The index is taken modulo the number of engines available at that moment, so
 * the rotation shifts whenever an engine drops out or comes back.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A simple round-robin implementation of the client side distribution policy.
 */
public class RoundRobinDistributionPolicy implements DistributionPolicy
{
   private static final int _ROUND_ROBIN_WRAPAROUND_VALUE = 100000;

   private final List _engines;

   /**
    * Starts at a random value from 0 to 99, so separate policy instances over the same list do not
    * all begin on the same engine.
    */
   private int _roundRobinCounter;

   public RoundRobinDistributionPolicy(List engines)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _roundRobinCounter = new Random().nextInt(100);

      _engines = new ArrayList();

      for (Iterator i = engines.iterator(); i.hasNext();)
      {
         final RQLEngine engine = (RQLEngine) i.next();

         _engines.add(new DistributableRQLEngine(engine));
      }
   }

   public RoundRobinDistributionPolicy(List engines, long minAvailabilityRetryTimeIncrement, long maxAvailabilityRetryTimeIncrement)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _roundRobinCounter = new Random().nextInt(100);

      _engines = new ArrayList();

      for (Iterator i = engines.iterator(); i.hasNext();)
      {
         final RQLEngine engine = (RQLEngine) i.next();

         _engines.add(
            new DistributableRQLEngine(engine, minAvailabilityRetryTimeIncrement, maxAvailabilityRetryTimeIncrement));
      }
   }

   public RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException
   {
      final List available = selectAvailableRQLEngines();

      if (available.isEmpty())
      {
         // No RQL engine is available
         throw new NoRQLEngineAvailableException();
      }
      else
      {
         // Move the round robin counter forward. Wrap it around, if necessary.

         RQLEngine engine;

         synchronized (this)
         {
            // The test uses the value from before the increment. At 100000 the counter goes to
            // 100001, and on the next call it is reset to 0.
            if (_roundRobinCounter++ > _ROUND_ROBIN_WRAPAROUND_VALUE)
            {
               _roundRobinCounter = 0;
            }

            // Example: a counter of 5 becomes 6 above, and with three available engines the index
            // is 6 % 3 = 0.
            final int index = _roundRobinCounter % available.size();

            engine = (RQLEngine) available.get(index);
         }

         return engine;
      }
   }

   public List selectAvailableRQLEngines()
   {
      // See which engines are available
      final List available = new ArrayList();

      for (Iterator i = _engines.iterator(); i.hasNext();)
      {
         final DistributableRQLEngine engine = (DistributableRQLEngine) i.next();

         if (!engine.isAvailable())
         {
            // A ping is sent only if the backoff time has passed; a successful ping makes the
            // engine eligible again within this same call.
            engine.recheckAvailability();
         }

         if (engine.isAvailable())
         {
            available.add(engine);
         }
      }

      return available;
   }
}
