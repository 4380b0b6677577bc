package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The context used while reading a deployment descriptor.
 */ 
class DeploymentDescriptorReaderContext {
  
  public DeploymentDescriptorReaderContext () {
  }
  
  /**
   * Gets a stream from a URL string.
   * @param url the URL string
   * @return the stream
   * @throws IOException if anything goes wrong
   */
  public InputStream streamFromURL (String url)
                               throws IOException {
    // A string that cannot be parsed as a URL throws MalformedURLException, which is an
    // IOException.
    return new URL(url).openStream();
  }
}
