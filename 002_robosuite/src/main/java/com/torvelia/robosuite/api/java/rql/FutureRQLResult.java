package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.ExecutionStatus;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.util.Debug;

/**
 * <p>This class is a wrapper around an {@link RQLResult}, which becomes
 * available once the RQLRequest has been executed.</p>
 *
 * <p>The RQLResult can be accessed by a call to {@link #get()}.</p>
 *
 * <p>To check the status of the RQLRequest one can poll or await the
 * status.</p>
 *
 * <p>To ensure that the current execution status of the RQLResult's
 * RQLRequest meets a certain status, one can poll for that status by
 * calling {@link #isReady()} or {@link #getExecutionStatus()}. That poll
 * returns immediately.</p>
 *
 * <p>To await a certain execution status, one can use the following blocking
 * method calls:</p>
 *
 * <ul>
 *
 * <li>{@link #waitUntilReady(long)}</li>
 * <li>{@link #waitUntilReady()}</li>
 * <li>{@link #waitForStatus(com.torvelia.robosuite.api.java.rql.construct.ExecutionStatus)}
 * , waits for the server thread executing the RQLRequest to reach
 * at least the given status.</li>
 *
 * </ul>
 */
@Deprecated
public final class FutureRQLResult {

    private static final Debug _DEBUG = Debug.getDebug(FutureRQLResult.class);

    //Guarded by this
    private RQLResult _result;
    private RQLException _rqlException;
    private RuntimeException _runtimeException;
    /**
     * Volatile as well, although every access shown here also holds the lock.
     */
    private volatile boolean _ready;
    private final RQLRequest _request;
    private final RQLEngine _engine;
    private ExecutionStatus _executionStatus = null;
    private String _executionId;
    /**
     * A stop can be asked for before the execution id is known; the flag keeps it pending until
     * setExecutionId(..) arrives.
     */
    private boolean _stopFlag;
    private boolean _stopRequestSent;

    FutureRQLResult(RQLRequest request, RQLEngine engine) {
        if (request == null || engine == null) {
            throw new NullPointerException();
        }
        this._request = request;
        this._engine = engine;
    }

    /**
     * The current execution status. This method will return immediately.
     * @return true means that the RQLRequest is resolved and this FutureRQLResult
     * contains the RQLResult of the RQLRequest. This RQLRequest might have
     * resulted in an exception, so in any case there is a result.
     */
    public synchronized boolean isReady() {
        return _ready;
    }

    /**
     * Stops the execution of the RQLRequest.
     */
    public synchronized void stop() {
        // Only sends the stop once the execution id is known; before that, the flag alone records
        // it.
        _stopFlag = true;
        tryStopRequest();
    }

    /**
     * Blocks until the result is ready (see {@link #isReady()}).
     * @return the RQLResult
     * @throws RQLException if an RQLException has occured.
     * @throws RuntimeException if an unexpected error occured.
     */
    public synchronized RQLResult get() throws RQLException {
        // If interrupted, the flag is restored and the method goes on without waiting further, so
        // the result may still be null.
        try {
            waitUntilReady();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // A stored RQLException wins over a RuntimeException, and either one wins over the result.
        if (_rqlException != null) {
            throw _rqlException;
        }

        if (_runtimeException != null) {
            throw _runtimeException;
        }

        // After fatalError(..) the throwable is stored as an exception and thrown above.
        return _result;
    }

    /**
     * Waits until the RQLResult is ready until the timeout expires. If the 
     * current thread receives an interruption
     * signal while waiting an InterruptedExeption is thrown. This exception
     * should properly be handled by the caller.
     * @param timeout the timeout specified in milliseconds
     * @throws InterruptedException when the thread has been signalled to 
     * interrupt itself while waiting for the result.
     */
    public synchronized void waitUntilReady(long timeout)
    throws InterruptedException {
        // Zero means wait without limit; a negative timeout returns at once.
        if (timeout == 0) {
            while (!_ready) {
                wait();
            }
        } else {
            // Wakeups may come early from status changes, so the wait time used so far is
            // subtracted and waiting goes on; 500 ms with a wakeup after 200 ms leaves 300 ms. A
            // timeout returns quietly, so callers must check isReady().
            while (!_ready && timeout > 0) {
                long startwaiting = System.currentTimeMillis();
                wait(timeout);

                long elapsed = System.currentTimeMillis() - startwaiting;
                timeout -= elapsed;
            }
        }
    }

    /**
     * Waits until the result is ready (see {@link #isReady()}).
     * @throws InterruptedException if the current thread is interrupted while
     * waiting.
     */
    public synchronized void waitUntilReady() throws InterruptedException {
        waitUntilReady(0);
    }
    /**
     * Gets the execution status of the thread executing this request
     * @return The {@link ExecutionStatus}
     */
    public synchronized ExecutionStatus getExecutionStatus() {
        return _executionStatus;
    }

    /**
     * Gets the execution id of this execution
     * @return The execution-id
     */
    public synchronized String getExecutionId() {
        return _executionId;
    }

    synchronized void setExecutionId(String executionId) {
        this._executionId = executionId;
        // Sends the stop now if stop() was called before the id was known.
        tryStopRequest();
    }

    synchronized void setExecutionStatus(ExecutionStatus executionStatus) {
        this._executionStatus = executionStatus;
        // Wakes waitForStatus(..) callers, which check the new status code.
        notifyAll();
    }

    synchronized void setRQLException(RQLException rqlException) {
        this._rqlException = rqlException;
        setReady();
    }

    synchronized void setRuntimeException(RuntimeException runtimeException) {
        this._runtimeException = runtimeException;
        setReady();
    }

    synchronized void set(RQLResult result) {
        this._result = result;
        setReady();
    }

    /**
     * Stores the throwable as an exception and marks the future ready, so waiters do not block forever.
     */
    synchronized void fatalError(Throwable t) {
        if (t instanceof RQLException) {
            setRQLException((RQLException) t);
        } else if (t instanceof RuntimeException) {
            setRuntimeException((RuntimeException) t);
        } else {
            setRuntimeException(new RuntimeException(t));
        }
    }

    /**
     * Every path that finishes the request goes through here, waking all waiters at once.
     */
    private synchronized void setReady() {
        _ready = true;
        notifyAll();
    }

    private synchronized void tryStopRequest() {
        // Sends at most one StopRequest, and only once both a stop has been asked for and the
        // execution id is known.
        if (_stopFlag && !_stopRequestSent && _executionId != null) {
            try {
                // Runs while holding this object's lock, so other calls on this future block until
                // the engine returns.
                _engine.request(new StopRequest(_executionId), null);
            } catch (Exception e) {
                if (_DEBUG.isOn()) {
                    _DEBUG.log("Ignoring exception from StopRequest", e);
                }
            }
            // Marked as sent even if the request failed, so it is never retried.
            _stopRequestSent = true;
        }
    }

    /**
     * The RQLRequest connected with this FutureRQLResult
     * @return the request
     */
    public RQLRequest getRQLRequest() {
        return _request;
    }

    /**
     * Wait until the RQLRequest's execution process's status meets the given
     * status. This can lead to threads waiting if the given status cannot be
     * met, or if the result of the RQLRequest is to be received before the
     * status can be met.
     * @param status The status to which the property
     * {@link #getExecutionStatus()} must be updated before being able to return.
     * @throws InterruptedException if the current thread is interrupted while
     * waiting.
     */
    public synchronized void waitForStatus(ExecutionStatus status)
    throws InterruptedException {
        if (status == null) {
            throw new NullPointerException();
        }
        // Returns once the result is ready or the status code reaches the requested one; this
        // depends on status codes growing as execution moves on.
        while (!_ready && (_executionStatus == null
                || _executionStatus.getStatusCode() < status.getStatusCode())) {

            wait();
        }
    }

}
