/*
 * Supplies a new SocketObjectReaderWriterPair for the given endpoint each time the protocol
 * connects, and passes any IOException up.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

public class ObjectReaderWriterPairFactory implements ReaderWriterPairFactory
{
    public ReaderWriterPair createReaderWriterPair( RemoteEndpoint endpoint ) throws IOException
    {
        return new SocketObjectReaderWriterPair( endpoint );
    }
}
