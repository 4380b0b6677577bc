/*
 * Singleton factory whose protocols open SSL sockets. The two-argument create uses
 * SSLConfiguration.TRUST_ALL, and shutdown disposes every protocol this instance has cached.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.io.IOException;

final class MultiplexingSSLSocketObjectProtocolFactory extends AbstractMultiplexingProtocolFactory {
  private static final MultiplexingSSLSocketObjectProtocolFactory INSTANCE = new MultiplexingSSLSocketObjectProtocolFactory();

  public static MultiplexingRQLProtocol create(String host, int port) {
    return INSTANCE.createProtocol(host, port, SSLConfiguration.TRUST_ALL);
  }
  
  public static MultiplexingRQLProtocol create(String host, int port, SSLConfiguration sslConfiguration) {
    return INSTANCE.createProtocol(host, port, sslConfiguration);
  }

  public static void shutdown() {
    INSTANCE.closeAllProtocols();
  }
  
  public ReaderWriterPair getReaderWriterPair(RemoteEndpoint endpoint) throws IOException {
    // Passed to each protocol built by createProtocol as its source of SSL reader and writer
    // pairs.
    return new SecureReaderWriterPair(endpoint);
  }
}
