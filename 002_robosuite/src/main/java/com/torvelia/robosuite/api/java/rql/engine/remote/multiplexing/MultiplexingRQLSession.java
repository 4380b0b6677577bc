/*
 * One virtual connection inside a shared multiplexed connection. send wraps each request with this
 * session's id and hands it to the protocol. Replies come from the receiver thread through
 * addResponse, either into a queue that receive reads or straight to an AsyncRQLHandler if one is
 * set. Closing queues a closed marker, so a blocked receive wakes up and returns null, or throws
 * the recorded error after closeWithError.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MultiplexingRQLSession implements RQLSession {
    private MultiplexingRQLProtocolImpl _protocol;
    /**
     * Holds responses and, after close, a MultiplexingVirtualConnectionClosed marker that ends
     * receive.
     */
    private BlockingQueue _responseQueue;
    private String _virtualConnectionId;
    private boolean _closed;
    private RQLProtocolException _exception;
    private final Object _execptionMutex = new Object();
    private AsyncRQLHandler _handler;

    public MultiplexingRQLSession(MultiplexingRQLProtocolImpl protocol, String virtualConnectionId) {
        this._protocol = protocol;
        this._virtualConnectionId = virtualConnectionId;
        this._responseQueue = new LinkedBlockingQueue();
    }

    public void init() throws RQLProtocolException {

    }

    public void send(RQLRequest rqlRequest) throws RQLProtocolException {
        if (_closed) {
            throw new RQLProtocolException("The session has already been closed");
        }
        final MultiplexingRQLConstruct construct = new MultiplexingRQLConstruct(_virtualConnectionId, rqlRequest);
        MultiplexingConstructNotifyingWrapper wrapper = new MultiplexingConstructNotifyingWrapper(construct);
        this._protocol.sendRequest(wrapper);
    }

    public RQLResponse receive() throws RQLProtocolException {
        RQLResponse response;
        // A recorded error with nothing queued is thrown at once. If responses are still queued,
        // they are returned first, and the error is thrown when the marker is reached.
        synchronized (_execptionMutex){
            if(_exception!=null){
                if(_responseQueue.size()==0) {
                    throw _exception;
                }
            }
        }
        // Closed without an error and nothing queued: returns null, meaning the session has ended.
        if (_closed && _responseQueue.size()==0) {
           return null;
        } else {
            try {
                do {
                    // Polls in one-second steps and loops while nothing arrives, so it waits until
                    // a response or the marker comes; there is no overall timeout.
                    response = (RQLResponse) _responseQueue.poll(1, TimeUnit.SECONDS);
                    if (response instanceof MultiplexingVirtualConnectionClosed) {
                        synchronized (_execptionMutex) {
                            if (_exception != null) {
                                throw _exception;
                            }
                            return null;
                        }
                    }

                } while (response == null);

                return response;
            } catch (InterruptedException e) {
                throw new RQLProtocolException(e);
            }
        }
    }

    public void addResponse(RQLResponse rqlResponse) {
        // With a handler set, responses skip the queue, so receive never sees them.
        if (_handler != null) {
            _handler.handleResponse(rqlResponse);
        } else {
            _responseQueue.add(rqlResponse);
        }
    }

    public void close() throws RQLProtocolException {
       this._closed=true;
        _responseQueue.add(new MultiplexingVirtualConnectionClosed(new Date()));
        if (_handler != null) {
            _handler.close();
        }
    }

     void closeWithError(RQLProtocolException e) throws RQLProtocolException {
        // With a handler, the error goes only to the handler and _exception stays null, so receive
        // then returns null instead of throwing.
        if(_handler!=null) {
            _handler.handleError(e);
        } else {
            this._exception = e;
        }
         this.close();
    }

    public String getVirtualConnectionId() {
        return _virtualConnectionId;

    }

    public String toString() {
        return "MultiplexingRQLSession{" +
                "virtualConnectionId='" + _virtualConnectionId + '\'' +
                ", closed=" + _closed +
                '}';
    }

    /**
     * Responses that arrived before this call stay in the queue and are not replayed to the
     * handler.
     */
    public void setHandler(AsyncRQLHandler handler) {
        this._handler = handler;
    }
}
