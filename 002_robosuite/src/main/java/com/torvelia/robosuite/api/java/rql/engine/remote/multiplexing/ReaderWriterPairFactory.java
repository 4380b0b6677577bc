/*
 * Opens a reader/writer pair for a remote endpoint, throwing IOException on failure.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

public interface ReaderWriterPairFactory {
    public ReaderWriterPair createReaderWriterPair(RemoteEndpoint remote) throws IOException;
}
