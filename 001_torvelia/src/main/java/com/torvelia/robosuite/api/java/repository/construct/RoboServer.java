package com.torvelia.robosuite.api.java.repository.construct;

/**
 * POJO representing a RoboServer in a {@link Cluster}, identified by its host and port.
 * 
 * <p>
 * Two instances with the same host and port are equal, so RoboServers can be used as map keys and
 * looked up in lists.
 * </p>
 */
public class RoboServer
{
    /**
     * The host name or address of this RoboServer.
     */
    private String _host;

    /**
     * The port this RoboServer listens on.
     */
    private int _port;

    /**
     * Creates a new instance of this class.
     * 
     * @param host the host name of this RoboServer
     * @param port the port of this RoboServer
     */
    public RoboServer(String host, int port)
    {
        _host = host;
        _port = port;
    }

    /**
     * Returns the <b>host</b> value.
     * 
     * @return The host value.
     */
    public String getHost()
    {
        return _host;
    }

    /**
     * Returns the <b>port</b> value.
     * 
     * @return The port value.
     */
    public int getPort()
    {
        return _port;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RoboServer))
        {
            return false;
        }

        RoboServer roboServer = (RoboServer) o;

        if (_port != roboServer._port)
        {
            return false;
        }
        return _host != null ? _host.equals(roboServer._host) : roboServer._host == null;
    }

    @Override
    public int hashCode()
    {
        int result = _host != null ? _host.hashCode() : 0;
        result = 31 * result + _port;
        return result;
    }

    /**
     * Returns a <code>String</code> representation of this <code>RoboServer</code>, in the form
     * <code>host:port</code>.
     * 
     * @return A <code>String</code> representation of this <code>RoboServer</code>.
     */
    @Override
    public String toString()
    {
        return _host + ":" + _port;
    }
}
