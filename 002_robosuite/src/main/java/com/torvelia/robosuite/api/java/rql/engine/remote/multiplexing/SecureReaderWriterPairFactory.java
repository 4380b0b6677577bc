/*
 * Creates an SSL-based object reader/writer pair for each endpoint it is given.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

public class SecureReaderWriterPairFactory implements ReaderWriterPairFactory {
    public ReaderWriterPair createReaderWriterPair(RemoteEndpoint remote) throws IOException {
        return new SecureReaderWriterPair(remote);
    }
}
