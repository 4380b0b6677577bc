/*
 * Sets up the connection the same way as the object-stream pair, but wraps the socket streams in
 * XMLRQLReader and XMLRQLWriter instead. The socket is the only resource held, and close() closes
 * it.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketXMLReaderWriterPair extends ReaderWriterPair
{
	private Socket _socket;
	private RQLReader _reader;
	private RQLWriter _writer;

	public SocketXMLReaderWriterPair(RemoteEndpoint endpoint) throws IOException
	{
		this._socket = new Socket();
		// connect blocks for at most the inherited connectTimeout, and a value of zero waits
		// without limit.
		this._socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), connectTimeout);
		this._reader = new XMLRQLReader(this._socket.getInputStream());
		this._writer = new XMLRQLWriter(this._socket.getOutputStream());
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
		this._socket.close();
	}

}
