package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

/**
 * The address of a multiplexing server: host, port and, for TLS connections, the SSL
 * configuration (null for plain sockets). Two endpoints are equal when all three are equal, so
 * an endpoint can key the protocol that serves it.
 */
public final class RemoteEndpoint {
    private final String _host;
    private final int _port;
    private final SSLConfiguration _sslConfiguration;

    public RemoteEndpoint(String host, int port, SSLConfiguration sslConfiguration) {
        _host = host;
        _port = port;
        _sslConfiguration = sslConfiguration;
    }

    public String getHost() {
        return _host;
    }

    public int getPort() {
        return _port;
    }

    /**
     * @return the SSL configuration, or null for a plain socket endpoint.
     */
    public SSLConfiguration getSslConfiguration() {
        return _sslConfiguration;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteEndpoint that = (RemoteEndpoint) o;

        if (_port != that._port) return false;
        if (_host != null ? !_host.equals(that._host) : that._host != null) return false;
        if (_sslConfiguration != null ? !_sslConfiguration.equals(that._sslConfiguration) : that._sslConfiguration != null) return false;

        return true;
    }

    public int hashCode() {
        int result = _host != null ? _host.hashCode() : 0;
        result = 31 * result + _port;
        result = 31 * result + (_sslConfiguration != null ? _sslConfiguration.hashCode() : 0);
        return result;
    }

    public String toString() {
        return _host + ":" + _port + (_sslConfiguration != null ? " (SSL)" : "");
    }
}
