/*
 * Public entry point for a plain object-stream multiplexing connection. It builds a
 * MultiplexingRQLProtocolImpl for the host and port, using a RemoteEndpoint whose third argument
 * is null and an ObjectReaderWriterPairFactory, and forwards every call to it.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

public class MultiplexingSocketObjectProtocol implements MultiplexingRQLProtocol
{
    private MultiplexingRQLProtocol _protocolImpl;

    public MultiplexingSocketObjectProtocol( String host, int port )
    {
        _protocolImpl = new MultiplexingRQLProtocolImpl( new RemoteEndpoint( host, port, null ), new ObjectReaderWriterPairFactory(), "MultiplexingSocketObjectProtocol" );
    }

    public String getHost()
    {
        return _protocolImpl.getHost();
    }

    public int getPort()
    {
        return _protocolImpl.getPort();
    }

    public RQLSession newRQLSession() throws RQLProtocolException
    {
        return _protocolImpl.newRQLSession();
    }

    public void close()
    {
        _protocolImpl.close();
    }
}
