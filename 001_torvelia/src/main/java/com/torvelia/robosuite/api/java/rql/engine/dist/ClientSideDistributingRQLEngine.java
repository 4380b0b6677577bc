package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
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
 * Provides a mechanism for distributing RQL requests across multiple {@link RQLEngine engines}.
 */
public class ClientSideDistributingRQLEngine implements RQLEngine {

    /**
     * Decides which engine serves each request; must not be null, as the constructor checks.
     */
    private final DistributionPolicy _policy;
    private final boolean _retryIfConnectionLost;

    /**
     * Builds a new distributing RQLEngine that uses the specified {@link DistributionPolicy}.
     * @param policy the distribution policy to use. Cannot be null.
     * @param retryIfConnectionLost if true the request will be retried if the connection is
     * lost/renewed before the completion of the request.
     */
    public ClientSideDistributingRQLEngine(DistributionPolicy policy,
                                           boolean retryIfConnectionLost) {
        if (policy == null) {
            throw new NullPointerException();
        }
        _policy = policy;
        _retryIfConnectionLost = retryIfConnectionLost;
    }

    /**
     * Equivalent to calling {@link #ClientSideDistributingRQLEngine(DistributionPolicy, boolean)}
     * and specifying <code>retryIfConnectionLost</code> as false.
     * @param policy the distribution policy to use. Cannot be null.
     */
    public ClientSideDistributingRQLEngine(DistributionPolicy policy) {
        this(policy, false);
    }

    /** {@inheritDoc} */
    @Override
    public List<RQLResponse> request(RQLRequest request, RQLHandler handler)
        throws RQLException {
        if (request == null) {
            throw new NullPointerException();
        }
        // Multicast requests go to every available engine. The connection-lost retry applies only
        // to single-engine requests.
        if (MulticastUtil.isMulticastRequest(request)) {
            return multicastRequest(request, handler);
        } else if (_retryIfConnectionLost) {
            return regularRequestRetryIfConnectionLost(request, handler);
        } else {
            return regularRequest(request, handler);
        }
    }

    private List<RQLResponse> multicastRequest(RQLRequest request, RQLHandler handler)
        throws RQLException {
        // This is a snapshot of the engines at this moment, and an engine may go down before it is
        // reached.
        List<RQLEngine> availableEngines = _policy.selectAvailableRQLEngines();
        if (availableEngines.isEmpty()) {
            throw new NoRQLEngineAvailableException();
        }
        // Wraps the caller's handler so that every UnableToConnectException reported through it is
        // counted across all engines.
        CountUnableToConnectExceptionsRQLHandler countingHandler =
            new CountUnableToConnectExceptionsRQLHandler(handler);
        List<RQLResponse> responses = new ArrayList<RQLResponse>();
        for (Iterator<RQLEngine> i = availableEngines.iterator(); i.hasNext(); ) {
            final int counted = countingHandler.getNumberOfUnableToConnectExceptions();
            try {
                responses.addAll(i.next().request(request, countingHandler));
            } catch (UnableToConnectException e) {
                // Can happen if a node goes down shortly after we ask the policy for a list of
                // available engines. It is counted unless the handler already counted it.
                if (countingHandler.getNumberOfUnableToConnectExceptions() == counted) {
                    countingHandler._numberOfUnableToConnectExceptions++;
                }
            }
        }
        // With three engines and two counted failures, the responses from the third engine are
        // returned rather than an error.
        if (countingHandler.getNumberOfUnableToConnectExceptions() == availableEngines.size()) {
            // On all engines we received an UnableToConnectException, so we treat this as no
            // RQLEngine being available
            throw new NoRQLEngineAvailableException();
        } else {
            return responses;
        }
    }

    private List<RQLResponse> regularRequest(RQLRequest request, RQLHandler handler)
        throws RQLException {
        try {
            // Retries recursively until some engine completes the request or the policy throws
            // NoRQLEngineAvailableException.
            return _policy.nextRQLEngine().request(request, handler);
        } catch (NoRQLEngineAvailableException e) {
            // Caught before UnableToConnectException so that running out of engines ends the
            // request instead of starting another attempt.
            throw e;
        } catch (UnableToConnectException e) {
            // The server went down after we asked the policy for the next engine to use,
            // therefore we retry with another engine
            return regularRequest(request, handler);
        }
    }

    private List<RQLResponse> regularRequestRetryIfConnectionLost(RQLRequest request,
                                                                  RQLHandler handler)
        throws RQLException {
        // One handler is reused across all attempts and records whether any
        // ConnectionLostException was reported.
        ConnectionLostAwareRQLHandler connectionLostHandler =
            new ConnectionLostAwareRQLHandler(handler);
        List<RQLResponse> responses;
        do {
            // Reset before each attempt so that only a loss during the latest attempt causes
            // another round. Responses from a lost attempt are discarded.
            connectionLostHandler.clearConnectionLostFlag();
            responses = regularRequest(request, connectionLostHandler);
        } while (connectionLostHandler.isConnectionLost());
        return responses;
    }

    /**
     * Counts UnableToConnectException reports from both the error and fatal paths, then forwards
     * them unchanged. A null caller handler is replaced by NullRQLHandler.INSTANCE.
     */
    private static class CountUnableToConnectExceptionsRQLHandler extends RQLHandlerDecorator {

        private int _numberOfUnableToConnectExceptions = 0;

        public CountUnableToConnectExceptionsRQLHandler(RQLHandler decorated) {
            super(decorated != null ? decorated : NullRQLHandler.INSTANCE);
        }

        @Override
        public void handleError(RQLException e) throws RQLException {
            if (e instanceof UnableToConnectException) {
                _numberOfUnableToConnectExceptions++;
            }
            super.handleError(e);
        }

        @Override
        public void handleFatal(RQLException e) throws RQLException {
            if (e instanceof UnableToConnectException) {
                _numberOfUnableToConnectExceptions++;
            }
            super.handleFatal(e);
        }

        int getNumberOfUnableToConnectExceptions() {
            return _numberOfUnableToConnectExceptions;
        }
    }

    /**
     * Records a ConnectionLostException so the surrounding loop repeats the request. A null caller
     * handler is replaced by NullRQLHandler.INSTANCE.
     */
    private static class ConnectionLostAwareRQLHandler extends RQLHandlerDecorator {

        private boolean _connectionLost = false;

        public ConnectionLostAwareRQLHandler(RQLHandler decorated) {
            super(decorated != null ? decorated : NullRQLHandler.INSTANCE);
        }

        @Override
        public void handleError(RQLException e) throws RQLException {
            if (e instanceof ConnectionLostException) {
                _connectionLost = true;
            }
            super.handleError(e);
        }

        @Override
        public void handleFatal(RQLException e) throws RQLException {
            // A lost connection is reported through handleError instead of handleFatal, so it
            // reaches the caller as a non-fatal error while the request is repeated.
            if (e instanceof ConnectionLostException) {
                _connectionLost = true;
                super.handleError(e);
            } else {
                super.handleFatal(e);
            }
        }

        boolean isConnectionLost() {
            return _connectionLost;
        }

        void clearConnectionLostFlag() {
            _connectionLost = false;
        }
    }
}
