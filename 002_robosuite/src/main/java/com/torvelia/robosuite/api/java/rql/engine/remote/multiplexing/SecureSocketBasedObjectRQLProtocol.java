/*
 * Entry point for RQL over an SSL socket. It builds an endpoint and hands it, together with the
 * secure pair factory, to the multiplexing implementation, then forwards every call to that
 * implementation.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;

public class SecureSocketBasedObjectRQLProtocol implements MultiplexingRQLProtocol {
    private MultiplexingRQLProtocol _protocolImpl;

    public SecureSocketBasedObjectRQLProtocol(String host, int port) {
        // The default configuration uses DEFAULT trust material with no client certificate, leaves
        // the CRL check off, and turns on host name and expiry checks.
        this(host, port, new SSLConfiguration(ServerTrustMaterial.DEFAULT, null, false, true, true));
    }

    public SecureSocketBasedObjectRQLProtocol(String host, int port, SSLConfiguration sslConfiguration) {
        StartupCheck.verifyJVM_1_5_OR_HIGHER();
        StartupCheck.verifyCOMMONS_SSL_FOUND();

        _protocolImpl = new MultiplexingRQLProtocolImpl(new RemoteEndpoint(host, port, sslConfiguration), new SecureReaderWriterPairFactory(), "SecureSocketBasedObjectRQLProtocol");
    }

    public String getHost() {
        return _protocolImpl.getHost();
    }

    public int getPort() {
        return _protocolImpl.getPort();
    }

    public void close() {
        _protocolImpl.close();
    }


    public RQLSession newRQLSession() throws RQLProtocolException {
        return _protocolImpl.newRQLSession();
    }
}
