/*
 * Holds the settings for a secure connection: which server certificates to accept, an optional
 * client certificate, and three verification switches. Instances are value objects compared field
 * by field, so two configurations built from equal material and flags are equal and hash alike.
 * SecureReaderWriterPair reads these getters when it sets up its SSL client.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

public class SSLConfiguration {
    /**
     * Shared configuration that pairs the TRUST_ALL server material with no client certificate and
     * all three checks off.
     */
    public static final SSLConfiguration TRUST_ALL = new SSLConfiguration(ServerTrustMaterial.TRUST_ALL, null);

    private ServerTrustMaterial _serverCerticicateTrustMaterial;
    private ClientCertificate _clientCertificate;

    /**
     * The three checks default to false, and only the five-argument constructor can set them.
     */
    private boolean _checkCRL = false;
    private boolean _checkHostName = false;
    private boolean _checkExpiry = false;

    /**
     * A null client certificate means no key material is set on the client, and the checks stay
     * false.
     */
    public SSLConfiguration(ServerTrustMaterial serverCerticicateTrustMaterial, ClientCertificate clientCertificate) {
        _serverCerticicateTrustMaterial = serverCerticicateTrustMaterial;
        _clientCertificate = clientCertificate;
    }

    public SSLConfiguration(ServerTrustMaterial serverCerticicateTrustMaterial, ClientCertificate clientCertificate, boolean checkCRL, boolean checkHostName, boolean checkExpiry) {
        _serverCerticicateTrustMaterial = serverCerticicateTrustMaterial;
        _clientCertificate = clientCertificate;
        _checkCRL = checkCRL;
        _checkHostName = checkHostName;
        _checkExpiry = checkExpiry;
    }

    public ServerTrustMaterial getServerCerticicate() {
        return _serverCerticicateTrustMaterial;
    }

    public ClientCertificate getClientCertificate() {
        return _clientCertificate;
    }

    public boolean isCheckCRL() {
        return _checkCRL;
    }

    public boolean isCheckHostName() {
        return _checkHostName;
    }

    public boolean isCheckExpiry() {
        return _checkExpiry;
    }

    public boolean equals(Object obj) {
        if(this == obj) { return true; }
        if(obj == null || getClass() != obj.getClass()) { return false; }

        SSLConfiguration that = (SSLConfiguration) obj;

        if(_checkCRL != that._checkCRL) { return false; }
        if(_checkExpiry != that._checkExpiry) { return false; }
        if(_checkHostName != that._checkHostName) { return false; }
        // Null-aware comparison: two nulls match, while a null against a non-null does not.
        if(_clientCertificate != null ?
                !_clientCertificate.equals(that._clientCertificate) :
                that._clientCertificate != null) { return false; }
        if(_serverCerticicateTrustMaterial != null ?
                !_serverCerticicateTrustMaterial.equals(that._serverCerticicateTrustMaterial) :
                that._serverCerticicateTrustMaterial != null) { return false; }

        return true;
    }

    /**
     * Combines the same five fields as equals using the usual multiply-by-31 scheme, so equal
     * configurations hash equally; null fields and false flags each contribute 0.
     */
    public int hashCode() {
        int result = _serverCerticicateTrustMaterial != null ? _serverCerticicateTrustMaterial.hashCode() : 0;
        result = 31 * result + (_clientCertificate != null ? _clientCertificate.hashCode() : 0);
        result = 31 * result + (_checkCRL ? 1 : 0);
        result = 31 * result + (_checkHostName ? 1 : 0);
        result = 31 * result + (_checkExpiry ? 1 : 0);
        return result;
    }
}
