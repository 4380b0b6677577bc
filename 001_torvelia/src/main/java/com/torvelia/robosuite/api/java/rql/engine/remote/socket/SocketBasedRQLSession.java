/*
 * Manages one socket connection per session. init() connects to the protocol's host and port and
 * wraps the streams in a writer and reader that subclasses build. send() and receive() pass
 * requests and responses through them. close() tears it all down. The _initialized flag enforces
 * the order init, then any number of send/receive calls, then close. After close, init may be
 * called again on the same object.
 */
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
 * Generic socket-based implementation of the <code>RQLSession</code>
 * interface.
 */
abstract class SocketBasedRQLSession implements RQLSession {

    /**
     * Supplies host, port and socket timeout each time init() connects; it is the only field kept
     * across close/init cycles.
     */
    private SocketBasedRQLProtocol _protocol;
    private Socket _socket;
    private RQLReader _reader;
    private RQLWriter _writer;
    /**
     * True only between a successful init() and the next close(); send, receive and close all
     * check it, and a second init() is refused while it is true.
     */
    private boolean _initialized = false;

    /**
     * @param protocol enclosing protocol object
     */
    public SocketBasedRQLSession(SocketBasedRQLProtocol protocol) {
        // Only stores the protocol; no connection is made until init().
        _protocol = protocol;
    }

    public void close() throws RQLProtocolException {
        // Closing twice also lands here, because close() always clears the flag.
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }
        try {
            if (_socket != null) {
                try {
                    // Both directions are shut down before close; the finally makes sure close()
                    // runs even if a shutdown call throws.
                    _socket.shutdownInput();
                    _socket.shutdownOutput();
                } finally {
                    _socket.close();
                }
            }
        } catch (IOException e) {
            throw new RQLProtocolException("Unable to close socket connection to " +
                    _protocol.getHost() + ':' + _protocol.getPort(), e);
        } finally {
            // Runs even when closing failed, so the session always ends uninitialized and can be
            // re-initialized.
            _socket = null;
            _reader = null;
            _writer = null;
            _initialized = false;
        }
    }

    public void init() throws RQLProtocolException {
        if (_initialized) {
            throw new IllegalStateException("This session object has already been initialized. " +
                    "It must be closed before it can be initialized again.");
        }
        try {
            // The Socket constructor connects immediately and blocks until the connection is made
            // or refused.
            _socket = new Socket(_protocol.getHost(), _protocol.getPort());
            _socket.setSoTimeout(_protocol.getSocketTimeout());
            // A timeout of 0 means reads wait forever, so TCP keep-alive is turned on only then,
            // letting the platform probe an idle peer.
            if (_protocol.getSocketTimeout() == 0) {
                _socket.setKeepAlive(true);
            }
            _writer = newRQLWriter(_socket.getOutputStream());
            _reader = newRQLReader(_socket.getInputStream());
            // Set last, so an IOException from any earlier step leaves the session uninitialized.
            _initialized = true;
        } catch (ConnectException e) {
            throw new UnableToConnectException("Unable to establish a socket connection to " +
                    _protocol.getHost() + ':' + _protocol.getPort() +
                    ". RoboServer may not be listening on this port, or it may be too busy to accept the connection.", e);
        } catch (IOException e) {
            throw new UnableToConnectException("Unable to establish socket connection to " +
                    _protocol.getHost() + ':' + _protocol.getPort(), e);
        }
    }

    public RQLResponse receive() throws RQLProtocolException {
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }
        // A null from the reader passes through the cast unchanged; ObjectRQLReader returns null
        // at end of stream.
        return (RQLResponse) _reader.read();
    }

    public void send(RQLRequest request) throws RQLProtocolException {
        if (!_initialized) {
            throw new IllegalStateException("The session has not been initialized.");
        }
        try {
            _writer.write(request);
        } catch (RQLException e) {
            // The writer's cause is checked for a lost connection first. Protocol exceptions are
            // then rethrown as they are, and any other RQLException is wrapped.
            if (SocketUtil.isConnectionLostException((IOException) e.getCause())) {
                throw new ConnectionLostException(e);
            }
            if (e instanceof RQLProtocolException) {
                throw (RQLProtocolException) e;
            }
            throw new RQLProtocolException(e);
        }
    }

    /**
     * Returns a new <code>RQLReader</code> reference.
     *
     * @param in the input stream to read from.
     *
     * @throws RQLProtocolException if an error occurs.
     */
    protected abstract RQLReader newRQLReader(InputStream in) throws RQLProtocolException;

    /**
     * Returns a new <code>RQLWriter</code> reference.
     *
     * @param out the output stream to write to.
     *
     * @throws RQLProtocolException if an error occurs.
     */
    protected abstract RQLWriter newRQLWriter(OutputStream out) throws RQLProtocolException;

}
