/*
 * Singleton factory for plain-socket protocols that exchange XML; it passes no SSL configuration,
 * and shutdown disposes every protocol it cached.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

final class MultiplexingSocketXMLProtocolFactory extends AbstractMultiplexingProtocolFactory {
  private static final MultiplexingSocketXMLProtocolFactory INSTANCE = new MultiplexingSocketXMLProtocolFactory();
  
  public static MultiplexingRQLProtocol create(String host, int port) {
    return INSTANCE.createProtocol(host, port, null);
  }

  public static void shutdown() {
    INSTANCE.closeAllProtocols();
  }
  
  public ReaderWriterPair getReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
    // Each call opens a new XML reader and writer pair for the endpoint.
    return new SocketXMLReaderWriterPair(endpoint);
  }
}
