/*
 * Picks an engine uniformly at random from those available right now. Each supplied engine is
 * wrapped in a DistributableRQLEngine, so failures mark it unavailable and later rechecks can
 * restore it.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A naive and simplistic implementation of the random distribution policy.
 */
public class RandomDistributionPolicy implements DistributionPolicy
{
   /**
    * Holds the wrappers, not the engines as supplied.
    */
   private final List _engines;

   /**
    * One generator shared by every call to nextRQLEngine.
    */
   private final Random _random;

   public RandomDistributionPolicy(List engines)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _random = new Random();

      _engines = new ArrayList();

      for (Iterator i = engines.iterator(); i.hasNext();)
      {
         final RQLEngine engine = (RQLEngine) i.next();

         _engines.add(new DistributableRQLEngine(engine));
      }
   }

   /**
    * Package-private variant that passes custom backoff increments, in milliseconds, to each
    * wrapper.
    */
   RandomDistributionPolicy(List engines, long minAvailabilityRetryTimeIncrement, long maxAvailabilityRetryTimeIncrement)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _random = new Random();

      _engines = new ArrayList();

      for (Iterator i = engines.iterator(); i.hasNext();)
      {
         final RQLEngine engine = (RQLEngine) i.next();

         _engines.add(new DistributableRQLEngine(engine, minAvailabilityRetryTimeIncrement, maxAvailabilityRetryTimeIncrement));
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
         // nextInt(n) returns 0 to n - 1, so with three available engines each index from 0 to 2
         // is equally likely; the object returned is the wrapper.
         return (RQLEngine) available.get(_random.nextInt(available.size()));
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
            // A ping is sent only if the backoff time has passed; otherwise the engine stays out
            // of this list.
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
