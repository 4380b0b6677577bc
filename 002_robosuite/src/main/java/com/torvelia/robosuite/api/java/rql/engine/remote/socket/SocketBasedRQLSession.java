package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * a socket-based RQL session that encapsulates the standard functions for communicating with
 * RoboServer over TCP
 * 
 */
abstract class SocketBasedRQLSession implements RQLSession {
    private SocketBasedRQLProtocol _protocol;
    private Socket _socket;
    private RQLReader _reader;
    private RQLWriter _writer;
    private boolean _initialized = false;

    public SocketBasedRQLSession(final SocketBasedRQLProtocol protocol) {
        _protocol = protocol;
    }

    public void close() throws RQLProtocolException {
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }

        try {
            if (_socket != null) {
                try {
                    _socket.shutdownInput();
                    _socket.shutdownOutput();
                }
                finally {
                    _socket.close();
                }
            }
        }
        catch (final IOException e) {
            throw new RQLProtocolException("Unable to close socket connection to " + _protocol.getHost() + ':'
                    + _protocol.getPort(), e);
        }
        finally {
            _socket = null;
            _reader = null;
            _writer = null;
            _initialized = false;
        }
    }

    public void init() throws RQLProtocolException {
        if (_initialized) {
            throw new IllegalStateException(
                    "This session object has already been initialized. It must be closed before it can be initialized again.");
        }

        try {
            _socket = new Socket(_protocol.getHost(), _protocol.getPort());
            _socket.setSoTimeout(_protocol.getSocketTimeout());
            if (_protocol.getSocketTimeout() == 0) {
                // Keep Alive is only enabled when the socket never times out
                _socket.setKeepAlive(true);
            }
            _writer = newRQLWriter(_socket.getOutputStream());
            _reader = newRQLReader(_socket.getInputStream());
            _initialized = true;
        }
        catch (final ConnectException e) {
            throw new UnableToConnectException("Unable to establish a socket connection to " + _protocol.getHost()
                    + ':' + _protocol.getPort() + ". RoboServer may not be "
                    + "listening on this port, or it may be too busy to accept the connection.", e);
        }
        catch (final IOException e) {
            throw new UnableToConnectException("Unable to establish socket connection to " + _protocol.getHost() + ':'
                    + _protocol.getPort(), e);
        }
        finally {
            if (!_initialized && _socket != null) {
                try {
                    _socket.close();
                }
                catch (final IOException e) {
                    // the original failure is the one reported
                }
                _socket = null;
                _writer = null;
            }
        }
    }

    public RQLResponse receive() throws RQLProtocolException {
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }

        return (RQLResponse)_reader.read();
    }

    public void send(final RQLRequest request) throws RQLProtocolException {
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }

        try {
            _writer.write(request);
        }
        catch (final RQLException e) {
            if (SocketUtil.isConnectionLostException((IOException) e.getCause())) {
                // connection lost
                throw new ConnectionLostException(e);
            }
            else if (e instanceof RQLProtocolException) {
                // RQL Format error
                throw (RQLProtocolException)e;
            }
            else {
                // Unknown IO Exception
                throw new RQLProtocolException(e);
            }
        }
    }

    /**
     * function to instantiate the RQL construct reader to be used by this RQL session; allows
     * sub-classes to return the correct reader for the RQL serialization format that they use
     * 
     * @param in
     *            the input stream that will provide the RQL information
     * @return an RQL construct reader to be used by this session to read RQL constructs from its
     *         internal input stream
     * @throws RQLProtocolException
     *             if an attempt to instantiate the appropriate reader fails
     */
    protected abstract RQLReader newRQLReader(InputStream in) throws RQLProtocolException;

    /**
     * function to instantiate the RQL construct writer to be used by this RQL session; allows
     * sub-classes to return the correct writer for the RQL serialization format that they use
     * 
     * @param out
     *            the output stream that will receive the RQL information
     * @return an RQL construct writer to be used by this session to write RQL constructs to its
     *         internal output stream
     * @throws RQLProtocolException
     *             if an attempt to instantiate the appropriate writer fails
     */
    protected abstract RQLWriter newRQLWriter(OutputStream out) throws RQLProtocolException;
}
