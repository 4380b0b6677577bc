package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

/**
 * Secure socket based protocol that connects to a remote multiplexing server.
 */
public class SecureSocketBasedObjectRQLProtocol implements MultiplexingRQLProtocol
{
	private final MultiplexingRQLProtocol _protocolImpl;

	/**
	 * Create a new secure socket based protocol to connect to the specified host and port,
	 * trusting all server certificates
	 *
	 * @param host The network hostname to connect to
	 * @param port The port number to connect on
	 */
	public SecureSocketBasedObjectRQLProtocol(String host, int port)
	{
		this(host,port,SSLConfiguration.TRUST_ALL);
	}

	/**
	 * Create a new secure socket based protocol to connect to the specified host and port using the given SSL configuration
	 *
	 * @param host The network hostname to connect to
	 * @param port The port number to connect on
	 * @param sslConfig The SSL configuration to use
	 */
	public SecureSocketBasedObjectRQLProtocol(String host, int port, SSLConfiguration sslConfig)
	{
		this._protocolImpl = new MultiplexingRQLProtocolImpl(new RemoteEndpoint(host, port, sslConfig), new SecureReaderWriterPairFactory(), "SecureSocketBasedObjectRQLProtocol");
	}

	/**
	 * Returns the hostname connected to
	 *
	 * @return The hostname
	 */
	@Override
	public String getHost()
	{
		return this._protocolImpl.getHost();
	}

	/**
	 * Returns the port connected to
	 *
	 * @return The port
	 */
	@Override
	public int getPort()
	{
		return this._protocolImpl.getPort();
	}

	/**
	 * Shuts the protocol down
	 */
	@Override
	public void close()
	{
		this._protocolImpl.close();
	}

	/**
	 * Create and return a new RQLSession
	 *
	 * @return The newly created RQLSession
	 * @throws RQLProtocolException Thrown when a session cannot be created
	 */
	@Override 
	public RQLSession newRQLSession() throws RQLProtocolException
	{
		return _protocolImpl.newRQLSession();
	}
}
