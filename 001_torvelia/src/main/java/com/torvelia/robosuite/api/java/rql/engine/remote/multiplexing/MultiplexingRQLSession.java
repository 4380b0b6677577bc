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

public final class MultiplexingRQLSession implements RQLSession
{

    private MultiplexingRQLProtocolImpl _protocol;

    private BlockingQueue<RQLResponse> _responseQueue;

    private String _virtualConnectionId;

    private boolean _closed;

    private RQLProtocolException _exception;

    private final Object _execptionMutex = new Object();

    private AsyncRQLHandler _handler;

    public MultiplexingRQLSession( MultiplexingRQLProtocolImpl protocol, String virtualConnectionId )
    {
        _protocol = protocol;
        _virtualConnectionId = virtualConnectionId;
        _responseQueue = new LinkedBlockingQueue<RQLResponse>();
    }

    public void init() throws RQLProtocolException
    {
        // nothing to do here
    }

    public void send( RQLRequest rqlRequest ) throws RQLProtocolException
    {
        if ( _closed )
        {
            throw new RQLProtocolException( "The session has already been closed" );
        }

        MultiplexingRQLConstruct construct = new MultiplexingRQLConstruct( _virtualConnectionId, rqlRequest );

        MultiplexingConstructNotifyingWrapper wrapper = new MultiplexingConstructNotifyingWrapper( construct );

        _protocol.sendRequest( wrapper );
    }

    public RQLResponse receive() throws RQLProtocolException
    {
        synchronized ( _execptionMutex )
        {
            if ( _exception != null )
            {
                // ok we have an exception, but we can only throw that if all of the responses have been read
                if ( _responseQueue.size() == 0 )
                {
                    throw _exception;
                }
            }
        }

        if ( _closed && _responseQueue.size() == 0 )
        {
            // closed gracefully
            return null;
        }

        try
        {
            RQLResponse response;

            // Poll in 1 second steps until a response arrives
            while (true)
            {
                response = _responseQueue.poll( 1, TimeUnit.SECONDS );

                // the session has been closed, report the error if there is one
                if ( response instanceof MultiplexingVirtualConnectionClosed )
                {
                    synchronized ( _execptionMutex )
                    {
                        if ( _exception != null )
                        {
                            throw _exception;
                        }

                        return null;
                    }
                }

                if ( response != null )
                {
                    return response;
                }
            }
        }
        catch ( InterruptedException e )
        {
            throw new RQLProtocolException( e );
        }
    }

    /**
     * Pass a response to the handler if one is set, otherwise add it to the queue of pending responses.
     *
     * @param rqlResponse the response.
     */
    public void addResponse( RQLResponse rqlResponse )
    {
        if ( _handler != null )
        {
            _handler.handleResponse( rqlResponse );
        }
        else
        {
            _responseQueue.add( rqlResponse );
        }
    }

    /**
     * Close this session. This will cause a {@link com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed}
     * message to be added to (the end of) the queue of the session.
     *
     * @throws com.torvelia.robosuite.api.java.rql.RQLProtocolException if an error occurs while trying to close the
     *          session.
     */
    public void close() throws RQLProtocolException
    {
        _closed = true;

        _responseQueue.add( new MultiplexingVirtualConnectionClosed( new Date() ) );

        if ( _handler != null )
        {
            _handler.close();
        }
    }

    void closeWithError( RQLProtocolException exception ) throws RQLProtocolException
    {
        if ( _handler != null )
        {
            _handler.handleError( exception );
        }
        else
        {
            _exception = exception;
        }

        close();
    }

    /**
     * Get the virtual connection id of this session
     *
     * @return the virtual connection id of the session
     */
    public String getVirtualConnectionId()
    {
        return _virtualConnectionId;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( "MultiplexingRQLSession" );
        sb.append( "{virtualConnectionId='" ).append( _virtualConnectionId ).append( '\'' );
        sb.append( ", closed=" ).append( _closed );
        sb.append( '}' );
        return sb.toString();
    }

    public void setHandler( AsyncRQLHandler handler )
    {
        _handler = handler;
    }
}
