/*
 * Opens a plain TCP socket to an endpoint and wraps its streams in an object-based RQL reader and
 * writer. close shuts the socket, which ends both streams.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.IOException;
import java.net.Socket;

public class SocketObjectReaderWriterPair implements ReaderWriterPair {
    private Socket _socket;
    private RQLReader _reader;
    private RQLWriter _writer;

    public SocketObjectReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
        // The endpoint's SSL configuration is not read here. Connecting happens in the
        // constructor, so an unreachable host makes construction fail with an IOException.
        _socket = new Socket(endpoint.getHost(), endpoint.getPort());
        _reader = new ObjectRQLReader(_socket.getInputStream());
        _writer = new ObjectRQLWriter(_socket.getOutputStream());
    }

    public RQLReader getReader() {
        return _reader;
    }

    public RQLWriter getWriter() {
        return _writer;
    }

    public void close() throws IOException {
        _socket.close();
    }
}
