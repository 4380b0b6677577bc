package com.torvelia.robosuite.api.java.rql.engine.deploy;

/**
 * Implementation of a <code>DeploymentDescriptorProvider</code> that returns
 * the same <code>DeploymentDescriptor</code> (supplied to it during
 * construction).
 */
public class SimpleDeploymentDescriptorProvider implements DeploymentDescriptorProvider {
  
  private DeploymentDescriptor _deploymentDescriptor;
  
  /**
   * Constructor that configures with the deployment descriptor
   * it should return.
   * @param descriptor the deployment descriptor to return
   */
  public SimpleDeploymentDescriptorProvider(DeploymentDescriptor descriptor) {
    // A null descriptor is rejected here and in the setter, so getDeploymentDescriptor never
    // returns null.
    if (descriptor == null) {
      throw new NullPointerException();
    }
    
    _deploymentDescriptor = descriptor;
  }

  public DeploymentDescriptor getDeploymentDescriptor ()
                                        throws DeploymentException {
    // Returns the same instance on every call until the setter replaces it.
    return _deploymentDescriptor;
  }
  
  /**
   * Sets the deployment descriptor that this provider will return.
   * @param descriptor the descriptor
   */
  public void setDeploymentDescriptor(DeploymentDescriptor descriptor) {
    if (descriptor == null) {
      throw new NullPointerException();
    }
    
    _deploymentDescriptor = descriptor;
  }
}
