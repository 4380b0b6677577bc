package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.Reader;

/**
 * Something that can provide a <code>Reader</code> when one
 * is needed.
 */
public interface ReaderProvider {
  
  /**
   * Gets a reader.
   * @return a reader; this is never <code>null</code>
   * @throws MissingDeploymentDescriptorException if there was a problem
   *         getting a reader
   */
  public Reader getReader () throws MissingDeploymentDescriptorException;
}
