package com.torvelia.robosuite.api.java.rql.engine.deploy;

/**
 * Something that reads <code>DeploymentDescriptor</code>s in response
 * to an XML input source.
 */
interface DeploymentDescriptorReader {
  
  /**
   * Does the reading.
   * @return the descriptor that was read
   * @throws DeploymentException if there was a problem reading the descriptor
   */
  public DeploymentDescriptor read () throws DeploymentException;
}
