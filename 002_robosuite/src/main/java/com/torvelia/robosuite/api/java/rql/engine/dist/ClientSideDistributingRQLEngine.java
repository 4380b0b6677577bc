package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandlerDecorator;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.util.MulticastUtil;
import com.torvelia.robosuite.api.java.util.NullRQLHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the client side of the Distributed RQL Engine. It takes RQL Requests and issues them against the RQL
 * engines specified by the distribution policy.
 */
public class ClientSideDistributingRQLEngine implements RQLEngine
{
   private final DistributionPolicy _policy;

   private final boolean _retryIfConnectionLost;

   /**
    * The policy is required (null throws NullPointerException). When retryIfConnectionLost is
    * true, regular requests are re-issued whenever a connection loss is reported during an
    * attempt.
    */
   public ClientSideDistributingRQLEngine(DistributionPolicy policy, boolean retryIfConnectionLost)
   {
      if (policy == null)
      {
         throw new NullPointerException();
      }

      _policy = policy;

      _retryIfConnectionLost = retryIfConnectionLost;
   }

   public ClientSideDistributingRQLEngine(DistributionPolicy policy)
   {
      this(policy, false);
   }

   /** Inherited behaviour. */
   public List request(RQLRequest request, RQLHandler handler) throws RQLException
   {
      if (request == null)
      {
         throw new NullPointerException();
      }

      // Multicast requests ignore the retry flag and always take the multicast path.
      if (MulticastUtil.isMulticastRequest(request))
      {
         return multicastRequest(request, handler);
      }
      else if (_retryIfConnectionLost)
      {
         return regularRequestRetryIfConnectionLost(request, handler);
      }
      else
      {
         return regularRequest(request, handler);
      }
   }

   /** Helper method for handling multicast requests. Always goes to all available engines. */
   private List multicastRequest(final RQLRequest request, final RQLHandler handler)
      throws RQLException
   {
      final List availableEngines = _policy.selectAvailableRQLEngines();

      // If there are no engines available, throw the NoRQLEngineAvailableException
      if (availableEngines.isEmpty())
      {
         throw new NoRQLEngineAvailableException();
      }

      // Before we go to each engine, wrap the RQL Handler so we can count how many
      // UnableToConnectExceptions we get
      final CountUnableToConnectExceptionsRQLHandler countingHandler =
         new CountUnableToConnectExceptionsRQLHandler(handler);

      // Responses from every engine that answered are merged into one list, in the order the
      // policy listed the engines.
      final List responses = new ArrayList();

      // Go to each engine, but don't let any exceptions stop us
      for (Iterator i = availableEngines.iterator(); i.hasNext();)
      {
         // UnableToConnectExceptions passed to the handler are counted by the handler. One thrown
         // straight out of request, and not passed to the handler first, is counted here, so the
         // all-failed check below sees it too.
         final int counted = countingHandler.getNumberOfUnableToConnectExceptions();
         try
         {
            final RQLEngine engine = (RQLEngine) i.next();

            responses.addAll(engine.request(request, countingHandler));
         }
         catch (UnableToConnectException e)
         {
            // If the engine threw an unable to connect exception, we'll catch it and
            // count it
            if (countingHandler.getNumberOfUnableToConnectExceptions() == counted)
            {
               countingHandler._numberOfUnableToConnectExceptions++;
            }
         }
      }

      // If every engine threw an unable to connect exception, throw
      // NoRQLEngineAvailableException
      if (countingHandler.getNumberOfUnableToConnectExceptions() == availableEngines.size())
      {
         throw new NoRQLEngineAvailableException();
      }

      return responses;
   }

   /** Helper method for handling regular (non-multicast) requests. */
   private List regularRequest(RQLRequest request, RQLHandler handler) throws RQLException
   {
      // Catch order is required: NoRQLEngineAvailableException is a subclass of
      // UnableToConnectException, so it must be caught first. Otherwise it would fall into the
      // retry branch. Each retry asks the policy again, and recursion stops only when the policy
      // throws NoRQLEngineAvailableException or an engine answers.
      try
      {
         // Get an engine from the policy and ask it
         return _policy.nextRQLEngine().request(request, handler);
      }
      catch (NoRQLEngineAvailableException e)
      {
         // rethrow
         throw e;
      }
      catch (UnableToConnectException e)
      {
         // retry
         return regularRequest(request, handler);
      }
   }

   /**
    * Repeats the whole request while a ConnectionLostException reached the handler during the last
    * attempt. One wrapper is shared across attempts, so its flag must be reset before each one.
    */
   private List regularRequestRetryIfConnectionLost(RQLRequest request, RQLHandler handler)
      throws RQLException
   {
      final ConnectionLostAwareRQLHandler connectionLostHandler = new ConnectionLostAwareRQLHandler(handler);

      List responses;

      do
      {
         // Without this reset, a loss from an earlier attempt would force another pass even after
         // a successful one.
         connectionLostHandler.clearConnectionLostFlag();

         responses = regularRequest(request, connectionLostHandler);
      }
      while (connectionLostHandler.isConnectionLost());

      return responses;
   }

   /**
    * A decorator for an RQLHandler that allows counting the number of UnableToConnectExceptions that are being handled.
    */

   private static class CountUnableToConnectExceptionsRQLHandler extends RQLHandlerDecorator
   {
      private int _numberOfUnableToConnectExceptions = 0;

      public CountUnableToConnectExceptionsRQLHandler(RQLHandler decorated)
      {
         // A null handler is replaced with NullRQLHandler so the super calls always have a target.
         super(decorated != null ? decorated : NullRQLHandler.INSTANCE);
      }

      @Override
      public void handleError(RQLException e) throws RQLException
      {
         if (e instanceof UnableToConnectException)
         {
            _numberOfUnableToConnectExceptions++;
         }

         super.handleError(e);
      }

      @Override
      public void handleFatal(RQLException e) throws RQLException
      {
         if (e instanceof UnableToConnectException)
         {
            _numberOfUnableToConnectExceptions++;
         }

         super.handleFatal(e);
      }

      int getNumberOfUnableToConnectExceptions()
      {
         return _numberOfUnableToConnectExceptions;
      }
   }

   /**
    * Decorator that records whether a ConnectionLostException was reported. This drives the retry
    * loop in regularRequestRetryIfConnectionLost.
    */
   private static class ConnectionLostAwareRQLHandler extends RQLHandlerDecorator
   {
      private boolean _connectionLost = false;

      public ConnectionLostAwareRQLHandler(RQLHandler decorated)
      {
         super(decorated != null ? decorated : NullRQLHandler.INSTANCE);
      }

      @Override
      public void handleError(RQLException e) throws RQLException
      {
         if (e instanceof ConnectionLostException)
         {
            _connectionLost = true;
         }

         super.handleError(e);
      }

      @Override
      public void handleFatal(RQLException e) throws RQLException
      {
         // A fatal connection loss is passed on to the decorated handler as an error, not as
         // fatal; every other fatal exception is passed on unchanged.
         if (e instanceof ConnectionLostException)
         {
            _connectionLost = true;

            super.handleError(e);
         }
         else
         {
            super.handleFatal(e);
         }
      }

      boolean isConnectionLost()
      {
         return _connectionLost;
      }

      void clearConnectionLostFlag()
      {
         _connectionLost = false;
      }
   }
}
