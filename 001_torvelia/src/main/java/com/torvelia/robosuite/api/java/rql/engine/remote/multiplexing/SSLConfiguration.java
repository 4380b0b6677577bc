/*
 * Immutable description of TLS settings: an optional client certificate, optional server
 * certificates and a trust-all flag. The constructors that take server certificates always set the
 * flag to false, so it can only be true through the constructors that take trustServer.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.util.Objects;

public class SSLConfiguration
{

    /**
     * Shared instance with no certificates that trusts any server.
     */
    public static final SSLConfiguration TRUST_ALL = new SSLConfiguration( true );

    private final ServerCertificates _serverCertificates;

    private final ClientCertificate _clientCertificate;

    private final boolean _trustServer;

    public SSLConfiguration( boolean trustServer )
    {
        _serverCertificates = null;
        _clientCertificate = null;
        _trustServer = trustServer;
    }

    public SSLConfiguration( ClientCertificate clientCertificate, boolean trustServer )
    {
        _serverCertificates = null;
        _clientCertificate = clientCertificate;
        _trustServer = trustServer;
    }

    public SSLConfiguration( ClientCertificate clientCertificate, ServerCertificates serverCertificates )
    {
        _serverCertificates = serverCertificates;
        _clientCertificate = clientCertificate;
        _trustServer = false;
    }

    public SSLConfiguration( ServerCertificates serverCertificates )
    {
        _serverCertificates = serverCertificates;
        _clientCertificate = null;
        _trustServer = false;
    }

    /**
     * Returns the server certificates, or null when built with a constructor that takes none.
     */
    public ServerCertificates getServerTrustMaterial()
    {
        return _serverCertificates;
    }

    public ClientCertificate getClientCertificate()
    {
        return _clientCertificate;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj ) return true;
        if ( obj == null || getClass() != obj.getClass() ) return false;

        SSLConfiguration that = (SSLConfiguration) obj;

        if ( _trustServer != that._trustServer ) return false;
        if ( !Objects.equals( _clientCertificate, that._clientCertificate ) ) return false;
        return Objects.equals( _serverCertificates, that._serverCertificates );

    }

    @Override
    public int hashCode()
    {
        // The trust flag is left out of the hash. This still agrees with equals, because equal
        // objects have equal certificates; configurations that differ only in that flag simply
        // share a hash.
        int result = _serverCertificates != null ? _serverCertificates.hashCode() : 0;
        result = 31 * result + (_clientCertificate != null ? _clientCertificate.hashCode() : 0);
        return result;
    }

    /**
     * True only when a trustServer constructor was given true.
     */
    public boolean isTrustAll()
    {
        return _trustServer;
    }

}
