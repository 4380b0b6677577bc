/*
 * Wraps one engine so a distribution policy can see how many requests are in flight on it and
 * whether it is usable. Every request passes through a decorating handler that marks the engine
 * unavailable on connection failures other than read timeouts, and on busy, shutting-down or
 * cannot-create-session replies. Marking unavailable sets a retry time and lengthens the next wait
 * by a fixed step up to a cap. Policies call isAvailable and then recheckAvailability, which pings
 * the engine once the retry time has passed and, on success, makes it available again with the
 * wait reset to the minimum.
 */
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
 * Wraps an engine and keeps track of its availability and outstanding requests.
 */
class DistributableRQLEngine implements RQLEngine {

    private static final Debug _DEBUG = Debug.getDebug(DistributableRQLEngine.class);

    /**
     * A single ping request is reused for every availability probe from every instance.
     */
    private static final PingRequest _PING_REQUEST = new PingRequest();

    /**
     * Milliseconds: the backoff starts at 10 seconds and grows by that much after each failure, up
     * to 10 minutes.
     */
    private static final long _DEFAULT_MIN_AVAILABILITY_RETRY_TIME_INCREMENT = 10 * 1000L;
    private static final long _DEFAULT_MAX_AVAILABILITY_RETRY_TIME_INCREMENT = 10 * 60 * 1000L;

    private final RQLEngine _engine;
    private final long _minAvailabilityRetryTimeIncrement;
    private final long _maxAvailabilityRetryTimeIncrement;

    /**
     * _available and _retryTimeIncrement are read and written under this object's lock; _retryTime
     * is volatile because recheckAvailability reads it without the lock.
     */
    private boolean _available;
    private long _retryTimeIncrement;
    private volatile long _retryTime;

    /**
     * Matches only the exact, case-sensitive message; equals is called on the literal, so a null
     * message gives false.
     */
    private static boolean isServerBusyResponse(RQLResponse response) {
        if (response instanceof ServerErrorResponse) {
            ServerErrorResponse serverError = (ServerErrorResponse) response;
            String message = serverError.getErrorMessage();
            return "Server busy.".equals(message);
        } else {
            return false;
        }
    }

    private static boolean isServerShuttingDownResponse(RQLResponse response) {
        if (response instanceof ServerErrorResponse) {
            ServerErrorResponse serverError = (ServerErrorResponse) response;
            String message = serverError.getErrorMessage();
            return "RoboServer is shutting down.".equals(message);
        } else {
            return false;
        }
    }

    /**
     * Unlike the two server checks, this matches the marker anywhere in the robot error message.
     */
    private static boolean isCannotCreateSessionResponse(RQLResponse response) {
        if (response instanceof RobotErrorResponse) {
            RobotErrorResponse robotError = (RobotErrorResponse) response;
            String message = robotError.getErrorMessage();
            if (message.indexOf("[CannotCreateSession]") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raised and lowered around each call to request; the load-balancing policy reads it to prefer
     * the least busy engines.
     */
    private AtomicInteger _outstandingRequests = new AtomicInteger(0);

    /**
     * Creates a new distributable engine.
     */
    public DistributableRQLEngine(RQLEngine engine,
                                  long minAvailabilityRetryTimeIncrement,
                                  long maxAvailabilityRetryTimeIncrement) {
        _engine = engine;
        _minAvailabilityRetryTimeIncrement = minAvailabilityRetryTimeIncrement;
        _maxAvailabilityRetryTimeIncrement = maxAvailabilityRetryTimeIncrement;
        // A new engine counts as available without a ping, and its retry time starts at zero.
        _available = true;
        _retryTimeIncrement = minAvailabilityRetryTimeIncrement;
    }

    /**
     * Equivalent to calling
     * {@link #DistributableRQLEngine(RQLEngine, long, long)}
     * with default min/max availability retry time increments.
     */
    public DistributableRQLEngine(RQLEngine engine) {
        this(engine,
             _DEFAULT_MIN_AVAILABILITY_RETRY_TIME_INCREMENT,
             _DEFAULT_MAX_AVAILABILITY_RETRY_TIME_INCREMENT);
    }

    /** {@inheritDoc} */
    @Override
    public List<RQLResponse> request(RQLRequest request, RQLHandler handler)
        throws RQLException {
        // The decrement sits in finally, so a request that throws still leaves the count, and the
        // count covers only calls that are still running.
        _outstandingRequests.incrementAndGet();
        try {
            return _engine.request(request, decorateRQLHandler(handler));
        } finally {
            _outstandingRequests.decrementAndGet();
        }
    }

    /**
     * Retrieve the number of oustanding requests that are still being processed.
     * @return the number of outstanding requests.
     */
    public int getOutstandingRequests() {
        return _outstandingRequests.get();
    }

    /**
     * Check if the engine is available. The availability can be determined through requesting the
     * ping from the engine.
     */
    synchronized boolean isAvailable() {
        return _available;
    }

    /**
     * Request the ping from the engine to determine if it is available.
     */
    void recheckAvailability() {
        // Before the retry time nothing is sent and the engine stays unavailable; the check is not
        // locked, so concurrent callers may each send a ping.
        if (System.currentTimeMillis() >= _retryTime) {
            try {
                if (_DEBUG.isOn()) {
                    _DEBUG.log("Re-checking availability for engine " + _engine);
                }
                // Any RQLException from the ping falls into the catch below and lengthens the
                // backoff.
                List<RQLResponse> responses =
                    _engine.request(_PING_REQUEST, ExceptionAwareRQLHandler.INSTANCE);
                // Only a single-response reply is inspected; a busy or shutting-down answer counts
                // as a failure, while any other reply, including an empty list, counts as success.
                if (responses.size() == 1) {
                    RQLResponse response = responses.get(0);
                    if (isServerBusyResponse(response) || isServerShuttingDownResponse(response)) {
                        // To prevent a tight loop, make sure we increase the interval before we
                        // re-request availability. We do this through simulating a failure to
                        // communicate with the engine
                        markAsUnavailable();
                        return;
                    }
                }
                // Success returns the wait to the minimum, so the next failure starts the backoff
                // over.
                synchronized (this) {
                    _available = true;
                    _retryTimeIncrement = _minAvailabilityRetryTimeIncrement;
                }
            } catch (RQLException e) {
                markAsUnavailable();
            }
        }
    }

    synchronized void markAsUnavailable() {
        if (_DEBUG.isOn()) {
            _DEBUG.log("Marking the engine " +
                       _engine +
                       " as unavailable. Will retry in " +
                       _retryTimeIncrement +
                       " ms.");
        }
        _available = false;
        // With the defaults, the first failure waits 10 s and raises the step to 20 s, the next
        // waits 20 s, and so on; from the 60th failure in a row each wait is 600000 ms.
        _retryTime = (System.currentTimeMillis() + _retryTimeIncrement);
        _retryTimeIncrement = Math.min(_retryTimeIncrement + _minAvailabilityRetryTimeIncrement,
                                       _maxAvailabilityRetryTimeIncrement);
    }

    protected RQLHandler decorateRQLHandler(RQLHandler handler) {
        return new FailureAwareRQLHandler(handler);
    }

    public RQLEngine getEngine() {
        return _engine;
    }

    /**
     * Watches errors and responses on the way to the caller's handler; a null handler is replaced
     * by NullRQLHandler.INSTANCE.
     */
    protected class FailureAwareRQLHandler extends RQLHandlerDecorator {

        public FailureAwareRQLHandler(RQLHandler decoratedHandler) {
            super(decoratedHandler != null ? decoratedHandler : NullRQLHandler.INSTANCE);
        }

        @Override
        public void handleFatal(RQLException e) throws RQLException {
            // A ConnectionLostException caused by a read timeout leaves availability as it is; any
            // other lost connection or failure to connect marks the engine.
            if (e instanceof UnableToConnectException) {
                markAsUnavailable();
            }
            if (e instanceof ConnectionLostException) {
                ConnectionLostException ex = (ConnectionLostException) e;
                if (!ex.isReadTimeout()) {
                    markAsUnavailable();
                }
            }

            // The decorated handler may throw a different exception than it was given; the e1 != e
            // checks mark the engine only for such new exceptions, since the exception passed in
            // was already handled above.
            try {
                super.handleFatal(e);
            } catch (ConnectionLostException e1) {
                // A lost connection marks the engine as unavailable unless it was caused
                // by a read timeout
                if (e1 != e && !e1.isReadTimeout()) {
                    markAsUnavailable();
                }
                throw e1;
            } catch (UnableToConnectException e1) {
                if (e1 != e) {
                    markAsUnavailable();
                }
                throw e1;
            }
        }

        @Override
        public void handleResponse(RQLResponse response)
            throws RQLException {
            // Each of these replies marks the engine, but the response is still passed on to the
            // decorated handler.
            if (isCannotCreateSessionResponse(response)) {
                markAsUnavailable();
            }
            if (isServerBusyResponse(response)) {
                markAsUnavailable();
            }
            if (isServerShuttingDownResponse(response)) {
                markAsUnavailable();
            }

            super.handleResponse(response);
        }
    }
}
