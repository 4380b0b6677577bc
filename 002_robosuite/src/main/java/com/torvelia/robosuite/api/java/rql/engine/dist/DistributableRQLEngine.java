package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandlerDecorator;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.ExceptionAwareRQLHandler;
import com.torvelia.robosuite.api.java.util.NullRQLHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a wrapped RQLEngine in a distributable context. This class tracks RQL engine availability and implements a
 * simple availability recheck backoff algorithm.
 */
class DistributableRQLEngine implements RQLEngine
{
   private static final Debug _DEBUG = Debug.getDebug(DistributableRQLEngine.class);

   private static final PingRequest _PING_REQUEST = new PingRequest();

   /**
    * Backoff grows by the minimum on each failure, capped at the maximum. With the defaults, waits
    * are 10 s, 20 s, 30 s and so on up to 600 s.
    */
   private static final long _DEFAULT_MIN_AVAILABILITY_RETRY_TIME_INCREMENT = 10000; // 10 seconds

   private static final long _DEFAULT_MAX_AVAILABILITY_RETRY_TIME_INCREMENT = 600000; // 10 minutes

   private final RQLEngine _engine;

   private final long _minAvailabilityRetryTimeIncrement;

   private final long _maxAvailabilityRetryTimeIncrement;

   private boolean _available;

   private long _retryTimeIncrement;

   /**
    * Written under the lock in markAsUnavailable but read without it in recheckAvailability, hence
    * volatile.
    */
   private volatile long _retryTime;

   // ---------------------------------------------------------------------------------------------------------------
   private static boolean isServerBusyResponse(RQLResponse response)
   {
      if (response instanceof ServerErrorResponse)
      {
         ServerErrorResponse serverError = (ServerErrorResponse) response;

         String message = serverError.getErrorMessage();

         // Exact match on the message text; any other ServerErrorResponse does not count as busy.
         return "Server busy.".equals(message);
      }

      return false;
   }

   private static boolean isServerShuttingDownResponse(RQLResponse response)
   {
      if (response instanceof ServerErrorResponse)
      {
         ServerErrorResponse serverError = (ServerErrorResponse) response;

         String message = serverError.getErrorMessage();

         return "RoboServer is shutting down.".equals(message);
      }

      return false;
   }

   private static boolean isCannotCreateSessionResponse(RQLResponse response)
   {
      if (response instanceof RobotErrorResponse)
      {
         RobotErrorResponse robotError = (RobotErrorResponse) response;

         String message = robotError.getErrorMessage();

         // Substring match, so the marker may appear anywhere in the robot error message.
         if (message.indexOf("[CannotCreateSession]") != -1)
         {
            return true;
         }
      }

      return false;
   }

   // ---------------------------------------------------------------------------------------------------------------
   /**
    * The number of outstanding requests.
    */
   private AtomicInteger _outstandingRequests = new AtomicInteger(0);

   // ---------------------------------------------------------------------------------------------------------------
   public DistributableRQLEngine(
      RQLEngine engine,
      long minAvailabilityRetryTimeIncrement,
      long maxAvailabilityRetryTimeIncrement)
   {
      // Wrapped RQLEngine
      _engine = engine;

      _minAvailabilityRetryTimeIncrement = minAvailabilityRetryTimeIncrement;

      _maxAvailabilityRetryTimeIncrement = maxAvailabilityRetryTimeIncrement;

      // Initially the engine will be available
      _available = true;

      // Retry time increment is initialized to the minimum
      _retryTimeIncrement = minAvailabilityRetryTimeIncrement;
   }

   public DistributableRQLEngine(RQLEngine engine)
   {
      this(
         engine,
         _DEFAULT_MIN_AVAILABILITY_RETRY_TIME_INCREMENT,
         _DEFAULT_MAX_AVAILABILITY_RETRY_TIME_INCREMENT);
   }

   // ---------------------------------------------------------------------------------------------------------------
   /** Inherited behaviour. */
   public List request(RQLRequest request, RQLHandler handler) throws RQLException
   {
      // Counted before decorating and released in finally, so a thrown exception never leaves the
      // count raised. LoadBalancingRoundRobinDistributionPolicy reads this count to pick the least
      // loaded engine.
      _outstandingRequests.incrementAndGet();

      try
      {
         // Decorate the Handler
         final RQLHandler decoratedHandler = decorateRQLHandler(handler);

         // Issue the request to the wrapper engine
         return _engine.request(request, decoratedHandler);
      }
      finally
      {
         _outstandingRequests.decrementAndGet();
      }
   }

   public int getOutstandingRequests()
   {
      return _outstandingRequests.get();
   }

   // ---------------------------------------------------------------------------------------------------------------
   synchronized boolean isAvailable()
   {
      return _available;
   }

   void recheckAvailability()
   {
      // Does nothing until the backoff time set by markAsUnavailable has passed, so policies can
      // call this on every selection.
      if (System.currentTimeMillis() >= _retryTime)
      {
         try
         {
            // If DEBUG is turned on, log the re-check event
            if (_DEBUG.isOn())
            {
               _DEBUG.log("Re-checking availability for engine " + _engine);
            }

            // Ping the Engine
            final List responses = _engine.request(_PING_REQUEST, ExceptionAwareRQLHandler.INSTANCE);

            // Only a single busy or shutting-down response counts as failure. Any other result,
            // including an empty list, marks the engine available.
            if (responses.size() == 1)
            {
               final RQLResponse response = (RQLResponse) responses.get(0);

               if (isServerBusyResponse(response) || isServerShuttingDownResponse(response))
               {
                  // Server busy response gets handled as a failure

                  // Re-mark as unavailable (will increment the retry time)
                  markAsUnavailable();

                  return;
               }
            }

            // If this call succeeded, we know that the engine is at least
            // contactable. So we'll mark it as available again
            synchronized (this)
            {
               // Mark as available
               _available = true;

               // Reset the time increment
               _retryTimeIncrement = _minAvailabilityRetryTimeIncrement;
            }
         }
         catch (RQLException e)
         {
            // The engine is still not available

            // Re-mark as unavailable (will increment the retry time)
            markAsUnavailable();
         }
      }
   }

   /**
    * The retry time uses the current increment before it grows. Example with defaults: the first
    * call waits 10 s and sets the increment to 20 s; the next waits 20 s and sets it to 30 s. A
    * successful recheck resets the increment to the minimum.
    */
   synchronized void markAsUnavailable()
   {
      // If DEBUG is turned on, dump the error message to the log
      if (_DEBUG.isOn())
      {
         _DEBUG.log("Marking the engine " + _engine + " as unavailable. Will retry in " + _retryTimeIncrement + " ms.");
      }

      _available = false;

      _retryTime = System.currentTimeMillis() + _retryTimeIncrement;

      _retryTimeIncrement =
         Math.min(_retryTimeIncrement + _minAvailabilityRetryTimeIncrement, _maxAvailabilityRetryTimeIncrement);
   }

   // ---------------------------------------------------------------------------------------------------------------
   protected RQLHandler decorateRQLHandler(RQLHandler handler)
   {
      return new FailureAwareRQLHandler(handler);
   }

   public RQLEngine getEngine()
   {
      return _engine;
   }

   // ---------------------------------------------------------------------------------------------------------------
   /**
    * A decorator RQLHandler, used internally that so that server busy and unable to connect exceptions can be detected.
    * This handler is decorated around the client supplied RQL Handler.
    */
   protected class FailureAwareRQLHandler extends RQLHandlerDecorator
   {
      /**
       * A null handler is replaced with NullRQLHandler so super calls always have a target.
       */
      public FailureAwareRQLHandler(RQLHandler decoratedHandler)
      {
         super(decoratedHandler == null ? NullRQLHandler.INSTANCE : decoratedHandler);
      }

      // ------------------------------------------------------------------------------------------------------------
      @Override
      public void handleFatal(RQLException e) throws RQLException
      {
         // Unable-to-connect and connection losses other than read timeouts mark the engine
         // unavailable; a read timeout leaves availability unchanged.
         if (e instanceof UnableToConnectException)
         {
            markAsUnavailable();
         }
         if (e instanceof ConnectionLostException)
         {
            ConnectionLostException ex = (ConnectionLostException) e;

            if (!ex.isReadTimeout())
            {
               markAsUnavailable();
            }
         }

         // Exceptions rethrown by the decorated handler are checked by the same rules and then
         // propagated. The failure passed in, rethrown as it is, was checked above and advances
         // the backoff only once.
         try
         {
            super.handleFatal(e);
         }
         catch (ConnectionLostException e1)
         {
            if (e1 != e && !e1.isReadTimeout())
            {
               markAsUnavailable();
            }

            throw e1;
         }
         catch (UnableToConnectException e1)
         {
            if (e1 != e)
            {
               markAsUnavailable();
            }

            throw e1;
         }
      }

      // ------------------------------------------------------------------------------------------------------------
      @Override
      public void handleResponse(RQLResponse response) throws RQLException
      {
         // These responses mark the engine unavailable but are still passed on to the decorated
         // handler.
         if (isCannotCreateSessionResponse(response))
         {
            markAsUnavailable();
         }
         if (isServerBusyResponse(response))
         {
            markAsUnavailable();
         }
         if (isServerShuttingDownResponse(response))
         {
            markAsUnavailable();
         }

         super.handleResponse(response);
      }
   }
}
