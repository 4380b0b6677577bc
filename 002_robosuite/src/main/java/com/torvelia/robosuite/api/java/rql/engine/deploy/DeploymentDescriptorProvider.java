package com.torvelia.robosuite.api.java.rql.engine.deploy;

/**
 * A provider of <code>DeploymentDescriptor</code>s.
 */
public interface DeploymentDescriptorProvider {
  
  /**
   * Gets the current deployment descriptor.
   * @return the deployment descriptor; this is never <code>null</code>
   * @throws DeploymentException if there was a problem getting the
   *         deployment descriptor
   */
  public DeploymentDescriptor getDeploymentDescriptor ()
                                   throws DeploymentException;
}
