/*
 * Opens an SSL socket to an endpoint through the commons-ssl client and wraps its streams in an
 * object-based RQL reader and writer. All setup happens in the constructor: it checks the
 * configuration, adds trust and optional key material, applies the three check flags, connects,
 * and then builds the wrappers. close shuts the socket.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.TrustMaterial;

public class SecureReaderWriterPair implements ReaderWriterPair {
    private Socket _socket;
    private RQLReader _reader;
    private RQLWriter _writer;

    public SecureReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
        try {
            // A configuration and its server trust material are both required, and a missing one
            // fails before any connection is attempted.
            if(endpoint.getSslConfiguration() == null) { throw new IOException("Can't create a SSL based MultiplexingRQLProtocol without a SSLConfiguration"); }
            if(endpoint.getSslConfiguration().getServerCerticicate() == null) { throw new IOException("Can't create a SSL based MultiplexingRQLProtocol with a SSLConfiguration without TrustMaterial"); }

            SSLClient client = new SSLClient();

            ServerTrustMaterial pubCert = endpoint.getSslConfiguration().getServerCerticicate();
            // toTrustMaterial returns Object, so the cast to the commons-ssl type is needed; the
            // client certificate below is cast the same way.
            TrustMaterial trustMaterial = (TrustMaterial) pubCert.toTrustMaterial();
            client.addTrustMaterial(trustMaterial);

            if(endpoint.getSslConfiguration().getClientCertificate() != null) { client.setKeyMaterial((KeyMaterial) endpoint.getSslConfiguration().getClientCertificate().toKeyMaterial()); }

            client.setCheckHostname(endpoint.getSslConfiguration().isCheckHostName());
            client.setCheckExpiry(endpoint.getSslConfiguration().isCheckExpiry());
            client.setCheckCRL(endpoint.getSslConfiguration().isCheckCRL());

            _socket = client.createSocket(endpoint.getHost(), endpoint.getPort());

        } catch(GeneralSecurityException e) {
            // Security errors are rethrown as IOException with only the message kept, so callers
            // deal with one exception type.
            throw new IOException("Error creating socket " + e.getMessage());
        }

        try {
            _reader = new ObjectRQLReader(_socket.getInputStream());
            _writer = new ObjectRQLWriter(_socket.getOutputStream());
        } catch(IOException e) {
            // If the reader or writer can't be built, the already-open socket is closed and the
            // original IOException rethrown; an error while closing is dropped.
            try { _socket.close(); } catch(IOException ignored) { }
            throw e;
        }
    }

    public RQLReader getReader() {
        return _reader;
    }

    public RQLWriter getWriter() {
        return _writer;
    }

    /**
     * Closing the socket also closes its streams, which leaves the reader and writer unusable.
     */
    public void close() throws IOException {
        _socket.close();
    }
}
