package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.InputStream;

/**
 * Something that can provide an <code>InputStream</code> when one
 * is needed.
 */
public interface InputStreamProvider {
  
  /**
   * Gets an input stream.
   * @return an input stream; this is never <code>null</code>
   * @throws MissingDeploymentDescriptorException if there was a problem
   *         getting an input stream
   */
  public InputStream getInputStream () throws MissingDeploymentDescriptorException;
}
