/*
 * Base for factories that share one multiplexing protocol per remote endpoint. createProtocol
 * looks the endpoint up in a map guarded by a private lock and builds a protocol only on a miss,
 * handing it getReaderWriterPair so each subclass chooses how connections are opened.
 * closeAllProtocols disposes and forgets every cached protocol, while close only drops one
 * mapping.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbstractMultiplexingProtocolFactory {
  private static final Debug _debug = Debug.getDebug(AbstractMultiplexingProtocolFactory.class);
  /**
   * Maps each RemoteEndpoint to its protocol; it is read and changed only while holding _MUTEX.
   */
  private Map _END_POINTS = new HashMap();
  private final Object _MUTEX = new Object();

  protected AbstractMultiplexingProtocolFactory() {
  }

  /**
   * If a protocol already exists for the settings given then this instance will be returned.
   * Otherwise a new instance will be parameterized with the given settings and by this factory.
   */
  MultiplexingRQLProtocol createProtocol(String host, int port, SSLConfiguration sslConfiguration) {
    // Runs before any lookup, so an unsupported JVM fails even when a protocol is already cached.
    StartupCheck.verifyJVM_1_5_OR_HIGHER();
    RemoteEndpoint endpoint = new RemoteEndpoint(host, port, sslConfiguration);
    // Lookup and insert happen under one lock, so two threads asking for the same endpoint receive
    // the same instance.
    synchronized (_MUTEX) {
      MultiplexingRQLProtocolImpl protocol = (MultiplexingRQLProtocolImpl) _END_POINTS.get(endpoint);
      if (protocol == null) {
        protocol = new MultiplexingRQLProtocolImpl(endpoint, this::getReaderWriterPair, getClass().getSimpleName());
        _END_POINTS.put(endpoint, protocol);
        if (_debug.isOn()) {
          _debug.log("creating endpoint " + endpoint);
        }
      }
      return protocol;
    }
  }

  void closeAllProtocols() {
    synchronized (_MUTEX) {
      ArrayList arrayList = new ArrayList(_END_POINTS.values()); // avoid modification exception
      Iterator itr = arrayList.iterator();
      while (itr.hasNext()) {
        MultiplexingRQLProtocolImpl multiplexRQLProtocol = (MultiplexingRQLProtocolImpl) itr.next();
        multiplexRQLProtocol.disposeConnection(null);
        // Removing through values() deletes the entry whose value is this protocol.
        _END_POINTS.values().remove(multiplexRQLProtocol);
      }
    }
  }

  void close(RemoteEndpoint endpoint) {
    synchronized (_MUTEX) {
      // Only forgets the mapping without disposing the protocol; the next createProtocol for this
      // endpoint builds a new one.
      _END_POINTS.remove(endpoint);
    }
  }
  
  public abstract ReaderWriterPair getReaderWriterPair(RemoteEndpoint endpoint) throws IOException;
}
