/*
 * Picks the engine for each request from availability and load. Each supplied engine is wrapped in
 * a DistributableRQLEngine, which counts its in-flight requests and marks itself unavailable after
 * connection failures or busy replies. nextRQLEngine keeps only the available engines, then only
 * those with the fewest outstanding requests, and rotates among those with a shared counter.
 * replaceEngines swaps the list at runtime and keeps the existing wrappers for endpoints that
 * remain.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedRQLProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class LoadBalancingRoundRobinDistributionPolicy implements DistributionPolicy
{
   /**
    * When the pre-incremented counter goes past this value it restarts at 0, so it stays between 0
    * and 100000 and cannot overflow.
    */
   private static final int _ROUND_ROBIN_WRAPAROUND_VALUE = 100000;

   /**
    * The list is replaced as a whole and never changed in place; volatile so other threads see the
    * new list, and each loop works on whichever list it read.
    */
   private volatile List<DistributableRQLEngine> _engines;

   /**
    * Read and updated only inside the synchronized block of nextRQLEngine.
    */
   private int _roundRobinCounter = 0;

   /**
    * Each element must be an RQLEngine, or a ClassCastException is thrown; wrappers get the
    * default 10 second and 10 minute backoff increments.
    */
   public LoadBalancingRoundRobinDistributionPolicy(List engines)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _engines = new ArrayList<DistributableRQLEngine>();

      for (Object engine : engines)
      {
         _engines.add(new DistributableRQLEngine((RQLEngine) engine));
      }
   }

   LoadBalancingRoundRobinDistributionPolicy(
      List engines,
      long minAvailabilityRetryTimeIncrement,
      long maxAvailabilityRetryTimeIncrement)
   {
      if (engines == null)
      {
         throw new NullPointerException();
      }

      _engines = new ArrayList<DistributableRQLEngine>();

      for (Object engine : engines)
      {
         _engines.add(new DistributableRQLEngine((RQLEngine) engine, minAvailabilityRetryTimeIncrement, maxAvailabilityRetryTimeIncrement));
      }
   }

   /**
    * Only RemoteRQLEngines using a SocketBasedRQLProtocol are accepted, and the current engines
    * must be of that kind too, because endpoints are matched by protocol class, host and port. The
    * caller's list is modified, since matched entries are removed from it.
    */
   public void replaceEngines(List engines)
   {
      for (Object engineObject : engines)
      {
         final RQLEngine engine = (RQLEngine) engineObject;

         if (engine instanceof RemoteRQLEngine)
         {
            final RemoteRQLEngine remoteRQLEngine = (RemoteRQLEngine) engine;

            if (!(remoteRQLEngine.getRQLProtocol() instanceof SocketBasedRQLProtocol))
            {
               throw new IllegalArgumentException("One of the provided Engines does not use a SocketBasedRQLProtocol");
            }
         }
         else
         {
            throw new IllegalArgumentException("One of the provided Engines is not a RemoteRQLEngine");
         }
      }

      // An IllegalArgumentException here, as above, leaves _engines unchanged.
      for (final Iterator i = _engines.iterator(); i.hasNext();)
      {
         final DistributableRQLEngine engine = (DistributableRQLEngine) i.next();

         if (engine.getEngine() instanceof RemoteRQLEngine)
         {
            final RemoteRQLEngine remoteRQLEngine = (RemoteRQLEngine) engine.getEngine();

            if (!(remoteRQLEngine.getRQLProtocol() instanceof SocketBasedRQLProtocol))
            {
               throw new IllegalArgumentException("One of the provided Engines does not use a SocketBasedRQLProtocol");
            }
         }
         else
         {
            throw new IllegalArgumentException("One of the provided Engines is not a RemoteRQLEngine");
         }
      }

      // Existing engines whose endpoint is also in the new list are kept with their state; the
      // others are dropped. Example: current A on h1:1 and B on h2:1, new [h2:1, h3:1] gives [B, a
      // new wrapper for h3].
      final List<DistributableRQLEngine> newEngines = new ArrayList<DistributableRQLEngine>();

      // For all of the existing engines...
      for (Iterator outerIterator = _engines.iterator(); outerIterator.hasNext();)
      {
         final DistributableRQLEngine outer = (DistributableRQLEngine) outerIterator.next();

         final SocketBasedRQLProtocol outerProtocol =
            (SocketBasedRQLProtocol) ((RemoteRQLEngine) outer.getEngine()).getRQLProtocol();

         boolean found = false;

         // Try to find a replacment
         for (final ListIterator innerItr = engines.listIterator(); innerItr.hasNext();)
         {
            final RemoteRQLEngine inner = (RemoteRQLEngine) innerItr.next();

            final SocketBasedRQLProtocol innerProtocol = (SocketBasedRQLProtocol) inner.getRQLProtocol();

            if (isEqual(outerProtocol, innerProtocol))
            {
               found = true;

               // Every matching entry is removed, duplicates included. A later existing engine
               // with the same endpoint then finds no match and is dropped.
               innerItr.remove();
            }
         }

         // If we found a replacement, put the original engine
         // in the newEngines list
         if (found)
         {
            newEngines.add(outer);
         }
      }

      // For all of the replacement engines, check to see if we need
      // to use them
      for (final Iterator iterator = engines.iterator(); iterator.hasNext();)
      {
         final RemoteRQLEngine inner = (RemoteRQLEngine) iterator.next();

         // Only unmatched new engines reach this loop, and they get the default backoff increments
         // even if this policy was built with custom ones.
         newEngines.add(new DistributableRQLEngine(inner));
      }

      _engines = newEngines;
   }

   public List getEngines()
   {
      // The list is copied once, then each wrapper is unwrapped to the engine as supplied.
      final List<DistributableRQLEngine> temp = new ArrayList<DistributableRQLEngine>(_engines);

      final List<RQLEngine> result = new ArrayList<RQLEngine>();

      for (DistributableRQLEngine aTemp : temp)
      {
         result.add(aTemp.getEngine());
      }

      return result;
   }

   private boolean isEqual(SocketBasedRQLProtocol outerProtocol, SocketBasedRQLProtocol innerProtocol)
   {
      // Two endpoints count as the same when protocol class, port and host all agree.
      return outerProtocol.getClass() == innerProtocol.getClass() &&
             innerProtocol.getPort() == outerProtocol.getPort() &&
             innerProtocol.getHost().equals(outerProtocol.getHost());
   }

   /**
    * Select the next available remote RQL engine (based on availability and current load) or throw an exception.
    */
   public RQLEngine nextRQLEngine() throws NoRQLEngineAvailableException
   {
      // The result holds wrappers, so a request sent to the chosen engine is counted in
      // getOutstandingRequests and its failures update availability.
      final List<DistributableRQLEngine> available = selectAvailableRQLEngines();

      if (available.isEmpty())
      {
         // No RQL engine is available
         throw new NoRQLEngineAvailableException();
      }
      else
      {
         // Store the number of outstanding requests for each engine
         // in the same order they appear in available
         final List<Integer> outstandingRequests = new ArrayList<Integer>(available.size());

         for (DistributableRQLEngine anAvailable : available)
         {
            outstandingRequests.add(anAvailable.getOutstandingRequests());
         }

         // Example: counts [2, 0, 0] give a minimum of 0, so the second and third engines tie and
         // stay in the running.
         final Integer fewestOutstandingRequests = Collections.min(outstandingRequests);

         // Now build a second list of RQLEngines, each of which
         // has the lowest number of outstanding requests
         final List<DistributableRQLEngine> serversWithFewestRequests = new ArrayList<DistributableRQLEngine>();

         for (int i = 0; i < outstandingRequests.size(); i++)
         {
            if (outstandingRequests.get(i).equals(fewestOutstandingRequests))
            {
               serversWithFewestRequests.add(available.get(i));
            }
         }

         RQLEngine engine;

         // Select one of the remaining servers in a round-robin
         // manner
         synchronized (this)
         {
            if (++_roundRobinCounter > _ROUND_ROBIN_WRAPAROUND_VALUE)
            {
               _roundRobinCounter = 0;
            }

            // The counter is incremented before use. With two tied engines, counter 7 becomes 8
            // and index 0 picks the first of them.
            final int index = _roundRobinCounter % serversWithFewestRequests.size();

            engine = serversWithFewestRequests.get(index);
         }

         return engine;
      }
   }

   /**
    * Select all of the available remote RQL engines (based on availability). This is useful for multicast requests.
    */
   public List selectAvailableRQLEngines()
   {
      // See which engines are available
      final List<DistributableRQLEngine> available = new ArrayList<DistributableRQLEngine>();

      for (Iterator i = _engines.iterator(); i.hasNext();)
      {
         final DistributableRQLEngine engine = (DistributableRQLEngine) i.next();

         if (!engine.isAvailable())
         {
            // This pings the engine only once its backoff time has passed; the ping runs on the
            // caller's thread.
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
