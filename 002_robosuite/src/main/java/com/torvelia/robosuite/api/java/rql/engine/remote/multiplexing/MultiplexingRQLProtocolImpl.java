/*
 * Runs many RQL sessions over one shared connection to a remote endpoint. newRQLSession opens the
 * connection lazily: it writes a handshake request, checks the reply, and starts a daemon receiver
 * thread. That thread reads multiplexed constructs and routes each one by its virtual connection
 * id to the session registered in a map. Every session sends through one fair lock, so writes
 * never interleave. When the receiver reaches end of stream or hits an error, disposeConnection
 * closes every session (passing the error if there is one) and then the connection; the next
 * newRQLSession reconnects unless close has been called.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.util.Debug;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class MultiplexingRQLProtocolImpl implements MultiplexingRQLProtocol {

    private static final Debug _debug = Debug.getDebug(MultiplexingRQLProtocolImpl.class);
    /**
     * Maps each virtual connection id to its session. Guarded by _sessionMutex, which the receiver
     * thread also takes for its lookups.
     */
    private Map<String, MultiplexingRQLSession> _sessionLookup = new HashMap<String, MultiplexingRQLSession>();
    private final Object _sessionMutex = new Object();
    /**
     * Null until the first session connects, and null again after disposal; sendRequest treats
     * null as a lost connection.
     */
    private ReaderWriterPair _readerWriterPair;
    private ReaderWriterPairFactory _factory;
    private Thread _receivingThread;
    private RemoteEndpoint _endpoint;
    private String _protocolName;
    /**
     * Set by close; after that newRQLSession refuses to run and a second close throws.
     */
    private boolean _closed = false;
    /**
     * Fair lock, so concurrent senders get the writer roughly in arrival order, and each construct
     * is written whole before the next one starts.
     */
    private Lock _senderLock = new ReentrantLock(true);

    protected MultiplexingRQLProtocolImpl(RemoteEndpoint endpoint, ReaderWriterPairFactory factory, String protocolName) {
        _endpoint = endpoint;
        _factory = factory;
        _protocolName = protocolName;
    }

    /**
     * Only to be called from within synchronized(_sessionMutex)
     * block
     *
     * @throws RQLProtocolException
     */
    private ReaderWriterPair createConnection() throws RQLProtocolException {
        ReaderWriterPair tempPair;
        RQLReader reader;
        RQLWriter writer;
        try {
            // Only the factory call can throw IOException here, so there is no pair to close yet;
            // the failure becomes UnableToConnectException.
            tempPair = _factory.createReaderWriterPair(_endpoint);
            reader = tempPair.getReader();
            writer = tempPair.getWriter();
        } catch (IOException e) {
            throw new UnableToConnectException(e);
        }
        RQLConstruct resp;
        try {
            // The handshake writes one request and reads exactly one reply on the calling thread,
            // before any receiver thread exists to compete for the reader.
            writer.write(new MultiplexingConnectionRequest());
            resp = reader.read();
        } catch (RQLException e) {
            closeQuietly(tempPair);
            throw new MultiplexingHandshakeException("Could not read/write handshake", e);
        }
        // Three outcomes: a connection response (accepted or refused), a server error, or any
        // other construct. Every failing path closes the pair before throwing.
        if (resp instanceof MultiplexingConnectionResponse) {
            MultiplexingConnectionResponse connResp = (MultiplexingConnectionResponse) resp;
            if (!connResp.isSuccess()) {
                closeQuietly(tempPair);
                throw new MultiplexingHandshakeException(connResp.getErrorMessage());
            } else {
                // The receiver thread starts only after a successful handshake and takes only the
                // reader. The writer stays in the returned pair for sendRequest.
                this._receivingThread = new ResponseReaderThread(this, reader);
                this._receivingThread.setName("Multiplexing Receiver Thread " + _endpoint);
                this._receivingThread.start();
                return tempPair;
            }
        } else if (resp instanceof ServerErrorResponse) {
            ServerErrorResponse error = (ServerErrorResponse) resp;
            closeQuietly(tempPair);
            // A server without multiplexing support answers with a format error naming the request
            // class; that exact message is turned into a clearer one.
            if (error.getErrorMessage() != null && error.getErrorMessage().equals("com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException: com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest")) {
                throw new MultiplexingHandshakeException("The RoboServer rqlService you connected to does not support multiplexing");
            } else {
                throw new MultiplexingHandshakeException(error.getErrorMessage());
            }
        } else {
            closeQuietly(tempPair);
            throw new MultiplexingHandshakeException("Server did not respond with a MultiplexingConnectionResponse, perhaps it requires a client certificate");
        }
    }

    /**
     * Close failures are only logged, so cleanup never replaces the exception that is about to be
     * thrown.
     */
    private static void closeQuietly(ReaderWriterPair pair) {
        try {
            pair.close();
        } catch (IOException e) {
            _debug.log(e);
        }
    }

    /**
     * Closes all open sessions and the underlying connection if it has been opened
     */
    public void disposeConnection(RQLProtocolException exception) {
        // The pair is read before the mutex block and closed after it.
        ReaderWriterPair oldPair = _readerWriterPair;
        synchronized (_sessionMutex) {
            _readerWriterPair = null;
            Collection<MultiplexingRQLSession> values = new ArrayList<MultiplexingRQLSession>(_sessionLookup.values());
            for (MultiplexingRQLSession session : values) {
                try {
                    // With an exception, each session records it or passes it to its handler, so
                    // blocked receivers see the failure; with null, the sessions just end.
                    if (exception != null) {
                        session.closeWithError(exception);
                    } else {
                        session.close();
                    }
                } catch (RQLProtocolException e) {
                    //Ignore
                }
            }
            _sessionLookup.clear();
        }
        if (oldPair != null) {
            closeQuietly(oldPair);
        }
    }

    public RQLSession newRQLSession() throws RQLProtocolException {
        synchronized (_sessionMutex) {
            if (_closed) {
                throw new RQLProtocolException("This protocol instance is already closed");
            }
            // Lazy connect: the first session, or the first after a disposal, opens the connection
            // and does the handshake while holding the mutex, so concurrent callers wait instead
            // of opening a second connection.
            if (_readerWriterPair == null) {
                _readerWriterPair = createConnection();
            }
            // A random UUID names the virtual connection; the receiver uses each incoming
            // construct's id to find this session in the map.
            String virtualConnectionId = UUID.randomUUID().toString();
            MultiplexingRQLSession session = new MultiplexingRQLSession(this, virtualConnectionId);
            _sessionLookup.put(virtualConnectionId, session);
            _debug.log("Session created virtual connection id: " + virtualConnectionId);
            return session;
        }
    }

    /**
     * @return number of active sessions
     */
    protected int getNumberOfOpenSessions() {
        synchronized (_sessionMutex) {
            return this._sessionLookup.size();
        }
    }

    /**
     * Called by the receiver when the server reports that a virtual connection has closed.
     */
    private void sessionClosed(MultiplexingRQLSession session) {
        synchronized (_sessionMutex) {
            _sessionLookup.remove(session.getVirtualConnectionId());
            _debug.log("Session closed MuxId: " + session.getVirtualConnectionId());
        }
    }

    public void sendRequest(MultiplexingConstructNotifyingWrapper wrapper) throws RQLProtocolException {
        ReaderWriterPair readerWriterPair;
        // The pair is captured under the mutex but written outside it, so a long write does not
        // block session creation or response routing.
        synchronized (_sessionMutex) {
            if (_readerWriterPair == null) {
                throw new ConnectionLostException("Socket was closed by another session");
            } else {
                readerWriterPair = _readerWriterPair;
            }
        }


        try {
            // A thread interrupted while waiting for the lock gets an RQLProtocolException instead
            // of sending.
            _senderLock.lockInterruptibly();
            try {
                readerWriterPair.getWriter().write(wrapper.getConstruct());
            } catch (RQLProtocolException e) {
                throw e;
            } catch (RQLException e) {
                throw new RQLProtocolException(e.getMessage(), e);
            } finally {
                _senderLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new RQLProtocolException("Thread was interrupted while sending");
        }
    }

    public String getHost() {
        return _endpoint.getHost();
    }

    public int getPort() {
        return _endpoint.getPort();
    }

    public void close() {
        synchronized (_sessionMutex) {
            if (_closed) {
                throw new IllegalStateException("Protocol has already been closed");
            }
            // Runs while the mutex is already held; disposeConnection takes it again, which Java's
            // reentrant monitors allow.
            disposeConnection(null);
            _closed = true;
        }
    }

    /**
     * Only prints a warning at collection time if close was never called; it releases nothing
     * itself.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (!_closed) {
            System.err.println("Error, you have not called shutdown on the " + _protocolName + ", this will likely cause a memory leak");
        }
    }

    /**
     * Two instances are equal when their endpoints are equal; the factory, name and connection
     * state play no part.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiplexingRQLProtocolImpl that = (MultiplexingRQLProtocolImpl) o;

        if (!_endpoint.equals(that._endpoint)) return false;

        return true;
    }

    public int hashCode() {
        return _endpoint.hashCode();
    }

    private static class ResponseReaderThread extends Thread {
        private RQLReader _reader;
        // Weak so that the reader thread does not keep the protocol alive
        private WeakReference<MultiplexingRQLProtocolImpl> _multiplexingImpl;

        private ResponseReaderThread(MultiplexingRQLProtocolImpl impl, RQLReader reader) {
            this._multiplexingImpl = new WeakReference<MultiplexingRQLProtocolImpl>(impl);
            this._reader = reader;
            // Daemon, so a read blocked on the socket does not stop the JVM from exiting.
            setDaemon(true);
        }


        MultiplexingRQLProtocolImpl getImpl() {
            return this._multiplexingImpl.get();
        }

        public void run() {
            // exitNormally marks the end-of-stream path, which has already disposed the
            // connection, so the finally block does not dispose it a second time.
            boolean exitNormally = false;
            RQLProtocolException exception = null;
            try {
                outer:
                while (true) {
                    try {
                        // A null read means the stream ended. A construct that is not multiplexed
                        // fails the cast, and the Throwable handler ends the thread with
                        // "terminated abruptly".
                        MultiplexingRQLConstruct construct = (MultiplexingRQLConstruct) _reader.read();
                        if (construct == null) {
                            disposeSocket(new ConnectionLostException("Could not read from Socket"));
                            exitNormally = true;
                            break outer;
                        } else {
                            String id = construct.getMuxId();
                            MultiplexingRQLProtocolImpl impl = getImpl();
                            // The protocol has been garbage collected, so there is nothing left to
                            // route to. The finally block then finds no protocol and disposes
                            // nothing.
                            if (impl == null) {
                                break outer;
                            } else {
                                MultiplexingRQLSession session;
                                // The lookup happens under the mutex, but delivery to the session
                                // happens outside it, so a slow handler does not block other
                                // threads.
                                synchronized (impl._sessionMutex) {
                                    session = impl._sessionLookup.get(id);
                                    _debug.log("Read response " + construct);
                                }
                                if (session != null) {
                                    RQLResponse response = (RQLResponse) construct.getConstruct();
                                    // The server's closed notice first removes the session from
                                    // the map and then closes it, so later constructs with this id
                                    // are discarded.
                                    if (response instanceof MultiplexingVirtualConnectionClosed) {
                                        impl.sessionClosed(session);
                                        session.close();
                                    } else {
                                        session.addResponse(response);
                                    }
                                } else {
                                    _debug.log("No session with id " + id + ", discarding RQLConstruct " + construct);
                                }
                            }
                        }
                    } catch (RQLMessageFormatException e) {
                        _debug.log(e);
                    }
                }
            } catch (ConnectionLostException e) {
                exception = e;
            } catch (RQLException e) {
                exception = new RQLProtocolException(e);
            } catch (Throwable t) {
                exception = new RQLProtocolException("Receiver thread terminated abruptly", t);
            } finally {
                if (!exitNormally) {
                    disposeSocket(exception);
                }
                MultiplexingRQLProtocolImpl impl = getImpl();
                if (impl != null) {
                    _debug.log("Receiver thread exit,  " + impl._endpoint);
                }
            }
        }

        private void disposeSocket(RQLProtocolException exception) {
            MultiplexingRQLProtocolImpl impl = getImpl();
            if (impl != null) {
                impl.disposeConnection(exception);
            }
        }
    }
}
