/*
 * Manages one shared connection to a remote endpoint that carries many virtual sessions, each
 * tagged with a random UUID string. The first newRQLSession call, or the first after a disposal,
 * opens the connection through the factory and sends a MultiplexingConnectionRequest; once the
 * handshake succeeds it starts a daemon reader thread. Sessions send through sendRequest, which
 * serializes writes with a fair lock. The reader thread looks up each incoming construct's id in
 * the shared session map and hands the response to that session. _sessionMutex guards the map, the
 * current pair and the closed flag, and disposeConnection closes every session and the pair when
 * the link fails or close is called.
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

    private static final Debug _debug = Debug.getDebug( MultiplexingRQLProtocolImpl.class );

    /**
     * Maps each virtual connection id to its session. The reader thread reads this map to route
     * responses, so every access is under _sessionMutex. Entries are added in newRQLSession and
     * removed when the server reports a virtual connection closed or when the connection is
     * disposed.
     */
    private Map<String, MultiplexingRQLSession> _sessionLookup = new HashMap<String, MultiplexingRQLSession>();

    private final Object _sessionMutex = new Object(); // for session lookup and session closing

    /**
     * The live connection, or null before the first session and after disposeConnection. Null is
     * what makes newRQLSession reconnect and sendRequest fail with ConnectionLostException.
     */
    private ReaderWriterPair _readerWriterPair;

    private ReaderWriterPairFactory _factory;

    /**
     * Replaced each time a connection is created; the thread holds only a weak reference back to
     * this object.
     */
    private Thread _receivingThread;

    private RemoteEndpoint _endpoint;

    private String _protocolName;

    /**
     * Set once by close. After that, newRQLSession refuses to open sessions and a second close
     * throws.
     */
    private boolean _closed = false;

    /**
     * Fair lock, so threads waiting to write are served in arrival order. It is separate from
     * _sessionMutex so that a slow write does not block the reader thread's session lookups.
     */
    private Lock _senderLock = new ReentrantLock( true );


    protected MultiplexingRQLProtocolImpl( RemoteEndpoint endpoint, ReaderWriterPairFactory factory, String protocolName )
    {
        _endpoint = endpoint;
        _factory = factory;
        _protocolName = protocolName;
    }

    /**
     * Open the connection, perform the multiplexing handshake and start the receiving thread
     */
    private ReaderWriterPair createConnection() throws RQLProtocolException
    {
        RQLWriter writer;
        RQLReader reader;
        ReaderWriterPair tempPair;

        try
        {
            tempPair = _factory.createReaderWriterPair( _endpoint );

            reader = tempPair.getReader();
            writer = tempPair.getWriter();
        }
        catch ( IOException e )
        {
            // A failure to open the endpoint leaves no pair to close, so it is reported as
            // UnableToConnectException rather than as a handshake error.
            throw new UnableToConnectException( e );
        }

        RQLConstruct resp;
        try
        {
            // The handshake is one request and one reply, read on the calling thread before the
            // reader thread exists, so nothing else competes for the reader.
            writer.write( new MultiplexingConnectionRequest() );

            resp = reader.read();
        }
        catch ( RQLException e )
        {
            // Every failure after the pair exists closes it before throwing, so a failed handshake
            // leaves no open connection behind.
            closeQuietly( tempPair );
            throw new MultiplexingHandshakeException( "Could not read/write handshake", e );
        }

        if( resp instanceof MultiplexingConnectionResponse )
        {
            MultiplexingConnectionResponse connResp = (MultiplexingConnectionResponse) resp;
            if( connResp.isSuccess() )
            {
                // The reader thread starts only after the server accepts the handshake. It takes
                // the reader directly and keeps just a weak reference to this object.
                _receivingThread = new ResponseReaderThread( this, reader );
                _receivingThread.setName( "Multiplexing Receiver Thread " + _endpoint );

                // start the receiving thread
                _receivingThread.start();

                return tempPair;
            }
            closeQuietly( tempPair );
            throw new MultiplexingHandshakeException( connResp.getErrorMessage() );
        }
        else if( resp instanceof ServerErrorResponse )
        {
            ServerErrorResponse error = (ServerErrorResponse) resp;
            closeQuietly( tempPair );

            // The server's error text is matched against one exact message, which is taken to mean
            // the server could not parse the multiplexing request. Any other text is passed on
            // unchanged, and a null message skips the match.
            if ( error.getErrorMessage() != null && error.getErrorMessage().equals( "com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException: com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest" ) )
            {
                throw new MultiplexingHandshakeException( "The RoboServer rqlService you connected to does not support multiplexing" );
            }

            throw new MultiplexingHandshakeException( error.getErrorMessage() );

        }
        else
        {
            closeQuietly( tempPair );
            // Any other reply type lands here, including null, since instanceof is false for null.
            throw new MultiplexingHandshakeException( "Server did not respond with a MultiplexingConnectionResponse, perhaps it requires a client certificate" );
        }
    }

    /**
     * Used after a failed handshake. A close failure is only logged, so the caller sees the
     * handshake exception that follows.
     */
    private void closeQuietly( ReaderWriterPair pair )
    {
        try
        {
            pair.close();
        }
        catch ( IOException e )
        {
            _debug.log( e );
        }
    }

    /**
     * Called by close with null and by the reader thread with the failure that ended it. Sessions
     * get closeWithError when there is an exception and a plain close otherwise. Failures from
     * either are swallowed so the remaining sessions still get closed. The pair itself is closed
     * after the mutex is released.
     */
    public void disposeConnection( RQLProtocolException exception )
    {
        // We stash _readerWriterPair as when we set it to null and exit the lock block, we might be replaced by another thread
        ReaderWriterPair oldPair = _readerWriterPair;

        synchronized ( _sessionMutex )
        {
            _readerWriterPair = null;

            // Close all open sessions, passing on the error if there is one
            Collection<MultiplexingRQLSession> values = new ArrayList<MultiplexingRQLSession>( _sessionLookup.values() );
            for ( MultiplexingRQLSession session : values )
            {
                try
                {
                    if( exception != null )
                    {
                        session.closeWithError( exception );
                    }
                    else
                    {
                        session.close();
                    }
                }
                catch ( RQLProtocolException e )
                {
                    // ignore, nothing useful can be done here
                }
            }
            _sessionLookup.clear();
        }

        try
        {
            // The field is already null when a second disposal follows the first; then there is
            // nothing to close.
            if( oldPair != null )
            {
                oldPair.close();
            }
        }
        catch ( IOException e )
        {
            _debug.log( e );
        }

    }


    /**
     * Connects lazily. The connection is created while holding _sessionMutex, so concurrent
     * callers wait for one handshake instead of opening several connections. A handshake failure
     * propagates to the caller with no session registered.
     */
    public RQLSession newRQLSession() throws RQLProtocolException
    {
        MultiplexingRQLSession session;

        synchronized ( _sessionMutex )
        {
            // needs to be synchronized otherwise a thread could come in an get access to a closed pair
            if( _closed )
            {
                throw new RQLProtocolException( "This protocol instance is already closed" );
            }
            if( _readerWriterPair == null )
            {
                _readerWriterPair = createConnection();
            }

            // The random UUID string becomes the mux id that the reader thread uses to route
            // replies back to this session.
            String virtualConnectionId = UUID.randomUUID().toString();

            session = new MultiplexingRQLSession( this, virtualConnectionId );
            _sessionLookup.put( virtualConnectionId, session );

            _debug.log( "Session created virtual connection id: " + virtualConnectionId );

        }

        return session;
    }

    protected int getNumberOfOpenSessions()
    {
        synchronized ( _sessionMutex )
        {
            // synchronized for safe access to the session lookup
            return _sessionLookup.size();
        }
    }

    /**
     * Called by the reader thread when the server reports that a virtual connection closed. After
     * removal, later constructs carrying that id are logged and discarded.
     */
    private void sessionClosed( MultiplexingRQLSession session )
    {
        synchronized ( _sessionMutex )
        {
            _sessionLookup.remove( session.getVirtualConnectionId() );

            _debug.log( "Session closed MuxId: " + session.getVirtualConnectionId() );

        }
    }

    /**
     * Send a request to the server side via the RQLProtocol. Writes are serialized by the sender lock.
     *
     * @param wrapper the construct to send.
     * @throws RQLProtocolException if there was a problem communicating with the server.
     */
    public void sendRequest( MultiplexingConstructNotifyingWrapper wrapper ) throws RQLProtocolException
    {
        ReaderWriterPair readerWriterPair;

        synchronized ( _sessionMutex ) // important for locking _readerWrierPair
        {
            if ( _readerWriterPair == null )
            {
                throw new ConnectionLostException( "Socket was closed by another session" );
            }
            // create a local reference, so if _readerWriterPair is set to null and exit synchronized, the object still exists
            readerWriterPair = _readerWriterPair;
        }

        try
        {
            // Interruptible, so a thread waiting behind another writer can be interrupted. That
            // case surfaces as RQLProtocolException without the lock ever being held, which is why
            // unlock sits only in the inner finally.
            _senderLock.lockInterruptibly();

            try
            {
                readerWriterPair.getWriter().write( wrapper.getConstruct() );
            }
            catch ( RQLProtocolException e )
            {
                // Protocol exceptions pass through unchanged; other RQL exceptions are wrapped so
                // callers only ever see RQLProtocolException.
                throw e;
            }
            catch ( RQLException e )
            {
                throw new RQLProtocolException( e.getMessage(), e );
            }
            finally
            {
                _senderLock.unlock();
            }
        }
        catch ( InterruptedException e )
        {
            throw new RQLProtocolException( "Thread was interrupted while sending" );
        }
    }

    public String getHost()
    {
        return _endpoint.getHost();
    }

    public int getPort()
    {
        return _endpoint.getPort();
    }

    /**
     * Close all sessions and the underlying connection. May only be called once.
     */
    public void close()
    {
        // disposeConnection runs inside this same monitor, and Java monitors are reentrant, so its
        // own synchronized block does not deadlock. _closed is set before the monitor is released,
        // so a waiting newRQLSession sees it and throws.
        synchronized ( _sessionMutex ) // so after going in, we are closed
        {
            if ( _closed )
            {
                throw new IllegalStateException( "Protocol has already been closed" );
            }

            disposeConnection( null );

            _closed = true;
        }

    }

    /**
     * Warns on stderr if the object is reclaimed without close having been called.
     */
    @Override
    protected void finalize () throws Throwable
    {
        super.finalize();
        if( !_closed )
        {
            System.err.println( "Error, you have not called shutdown on the " + _protocolName + ", this will likely cause a memory leak" );
        }
    }

    /**
     * Equality depends only on the endpoint, matching hashCode below. Two instances for one
     * endpoint compare equal even though each owns its own connection and sessions.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        MultiplexingRQLProtocolImpl that = (MultiplexingRQLProtocolImpl) o;

        if ( !_endpoint.equals( that._endpoint ) ) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return _endpoint.hashCode();
    }

    /**
     * The thread that is running the receiving methods
     * <p/>
     * Once the server shuts down, the reader returns null, which we use to know that we need to dispose of our connection
     */
    private static class ResponseReaderThread extends Thread
    {
        // note, this thread needs to not hold onto a strong reference
        private RQLReader _reader;

        /**
         * Weak, so the running daemon thread does not keep the protocol reachable. Once the
         * protocol is collected, getImpl returns null and the loop ends at the next construct.
         */
        private WeakReference<MultiplexingRQLProtocolImpl> _multiplexingImpl;

        private ResponseReaderThread( MultiplexingRQLProtocolImpl impl, RQLReader reader )
        {
            // set the references
            _multiplexingImpl = new WeakReference<MultiplexingRQLProtocolImpl>( impl );
            _reader = reader;

            // Daemon, so a blocked read does not keep the JVM from exiting.
            setDaemon( true );
        }

        MultiplexingRQLProtocolImpl getImpl()
        {
            return _multiplexingImpl.get();
        }

        /**
         * The main method of this thread; Receive responses from RoboServer and pass them on to the
         * corresponding session.
         */
        public void run()
        {
            boolean exitNormally = false;
            RQLProtocolException exception = null;
            try
            {
                while (true)
                {
                    try
                    {
                        // A construct of any other type raises ClassCastException, which the
                        // Throwable branch below turns into a disposal.
                        final MultiplexingRQLConstruct construct = (MultiplexingRQLConstruct) _reader.read();

                        // server or network died
                        if ( construct == null )
                        {
                            disposeSocket( new ConnectionLostException( "Could not read from Socket" ) );
                            // exitNormally stops the finally block from disposing a second time.
                            exitNormally = true;
                            return;
                        }

                        String id = construct.getMuxId();

                        MultiplexingRQLSession session;

                        MultiplexingRQLProtocolImpl impl = getImpl();
                        if ( impl == null )
                        {
                            // Leaving here with exitNormally false sends finally to disposeSocket,
                            // which does nothing because the protocol is gone.
                            return;
                        }

                        // Only the lookup is under the mutex. Delivery happens after release, so a
                        // slow handler does not block other threads that use the map.
                        synchronized ( impl._sessionMutex ) // ensure safe access to the Session objects
                        {
                            session = impl._sessionLookup.get( id );

                            _debug.log( "Read response " + construct );
                        }

                        if ( session == null )
                        {
                            _debug.log( "No session with id " + id + ", discarding RQLConstruct " + construct );
                        }
                        else
                        {
                            final RQLResponse response = (RQLResponse) construct.getConstruct();

                            if ( response instanceof MultiplexingVirtualConnectionClosed )
                            {
                                // The session is removed from the map before it is closed, so any
                                // later construct with this id is discarded rather than delivered
                                // after the closed marker.
                                impl.sessionClosed( session );
                                session.close();
                            }
                            else
                            {
                                session.addResponse( response );
                            }
                        }

                    }
                    catch ( RQLMessageFormatException e )
                    {
                        // A malformed message is logged and skipped and the loop keeps reading;
                        // only other failures end the thread.
                        _debug.log( e );
                    }
                }
            }
            catch ( ConnectionLostException e )
            {
                // just close this down
                exception = e;
            }
            catch ( RQLException e )
            {
                // assume that we need to close the connection down, we don't know what's gone wrong
                exception = new RQLProtocolException( e );
            }
            catch ( Throwable t )
            {
                // assume that we need to close the connection down, we don't know what's gone wrong
                exception = new RQLProtocolException( "Receiver thread terminated abruptly", t );
            }
            finally
            {
                // Every exit other than the null-read path disposes the connection here and passes
                // any failure on to all sessions.
                if ( !exitNormally )
                {
                    disposeSocket( exception );
                }

                MultiplexingRQLProtocolImpl impl = getImpl();
                if ( impl != null )
                {
                    _debug.log( "Receiver thread exit, " + " " + impl._endpoint );
                }
            }
        }

        private void disposeSocket( RQLProtocolException exception )
        {
            MultiplexingRQLProtocolImpl impl = getImpl();
            if ( impl != null )
            {
                impl.disposeConnection( exception );
            }
        }
    }


}
