/*
 * Opens a new SocketObjectReaderWriterPair for each endpoint it is given; nothing is cached
 * between calls.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

/**
 * ObjectReaderWriterPairFactory
 */
public class ObjectReaderWriterPairFactory implements ReaderWriterPairFactory {

    public ReaderWriterPair createReaderWriterPair(RemoteEndpoint endpoint) throws IOException{
        return new SocketObjectReaderWriterPair(endpoint);
    }
}
