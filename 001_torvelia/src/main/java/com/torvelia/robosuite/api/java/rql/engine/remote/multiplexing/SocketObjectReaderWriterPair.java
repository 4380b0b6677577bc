/*
 * Opens a plain TCP connection to an endpoint and wraps its input and output streams in an
 * object-based RQL reader and writer. The socket is the only resource held, and close() closes it.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketObjectReaderWriterPair extends ReaderWriterPair
{
	private Socket _socket;
	private RQLReader _reader;
	private RQLWriter _writer;

	public SocketObjectReaderWriterPair(RemoteEndpoint endpoint) throws IOException
	{
		this._socket = new Socket();
		// connect blocks for at most the inherited connectTimeout, and a value of zero waits
		// without limit.
		this._socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), connectTimeout);
		this._reader = new ObjectRQLReader(this._socket.getInputStream());
		this._writer = new ObjectRQLWriter(this._socket.getOutputStream());
	}

	@Override
	public RQLReader getReader()
	{
		return this._reader;
	}

	@Override
	public RQLWriter getWriter()
	{
		return this._writer;
	}

	@Override
	public void close() throws IOException
	{
		// Closing the socket also closes the streams under the reader and the writer.
		this._socket.close();
	}

}
