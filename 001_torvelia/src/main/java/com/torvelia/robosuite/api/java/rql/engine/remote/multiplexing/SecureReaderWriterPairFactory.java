/*
 * Creates a new SecureReaderWriterPair on each call, so every pair owns its own TLS socket.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

public class SecureReaderWriterPairFactory implements ReaderWriterPairFactory
{

	@Override
	public ReaderWriterPair createReaderWriterPair(RemoteEndpoint endpoint) throws IOException
	{
		return new SecureReaderWriterPair(endpoint);
	}

}
