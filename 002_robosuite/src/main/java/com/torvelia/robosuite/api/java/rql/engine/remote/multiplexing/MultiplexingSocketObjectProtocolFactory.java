/*
 * Singleton factory for plain-socket protocols that exchange objects; it passes no SSL
 * configuration, and shutdown disposes every protocol it cached.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

final class MultiplexingSocketObjectProtocolFactory extends AbstractMultiplexingProtocolFactory {
  private static final MultiplexingSocketObjectProtocolFactory INSTANCE = new MultiplexingSocketObjectProtocolFactory();
  
  public static MultiplexingRQLProtocol create(String host, int port) {
    return INSTANCE.createProtocol(host, port, null);
  }
  
  public static void shutdown() {
    INSTANCE.closeAllProtocols();
  }
  
  public ReaderWriterPair getReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
    // Each call opens a new object reader and writer pair for the endpoint.
    return new SocketObjectReaderWriterPair(endpoint);
  }
}
