/*
 * Uses the same plain TCP connection as the object-based pair, but messages pass through an XML
 * RQL reader and writer built on the socket's streams.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.IOException;
import java.net.Socket;

public class SocketXMLReaderWriterPair implements ReaderWriterPair {
    private Socket _socket;
    private RQLReader _reader;
    private RQLWriter _writer;

    /**
     * Connects right away, so an unreachable host or a refused port makes the constructor fail
     * with an IOException.
     */
    public SocketXMLReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
        _socket = new Socket(endpoint.getHost(), endpoint.getPort());
        _reader = new XMLRQLReader(_socket.getInputStream());
        _writer = new XMLRQLWriter(_socket.getOutputStream());
    }

    public RQLReader getReader() {
        return _reader;
    }

    public RQLWriter getWriter() {
        return _writer;
    }

    /**
     * Closing the socket also closes both streams that the reader and writer wrap.
     */
    public void close() throws IOException {
        _socket.close();
    }
}
