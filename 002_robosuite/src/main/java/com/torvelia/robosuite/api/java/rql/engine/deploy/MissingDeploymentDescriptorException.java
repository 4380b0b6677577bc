package com.torvelia.robosuite.api.java.rql.engine.deploy;

/**
 * Exception indicating that a deployment descriptor was not
 * found where it was expected.
 */
public class MissingDeploymentDescriptorException extends DeploymentException {
  
  private final String _name;
  private final DeploymentDescriptorProvider _provider;
  
  public MissingDeploymentDescriptorException (String name,
                                               DeploymentDescriptorProvider provider) {
    // The message quotes the name, e.g. Deployment descriptor "x.xml" not found.
    super("Deployment descriptor \"" + name + "\" not found.");
    _name = name;
    _provider = provider;
  }
  
  public MissingDeploymentDescriptorException (String name) {
    this(name, (DeploymentDescriptorProvider) null);
  }
  
  /**
   * This form keeps the cause but never records a provider, so getProvider() returns null.
   */
  public MissingDeploymentDescriptorException (String name, Throwable cause) {
    super("Deployment descriptor \"" + name + "\" not found.", cause);
    _name = name;
    _provider = null;
  }
  
  /**
   * Gets the name of the missing deployment descriptor.
   * @return the name
   */
  public String getName () {
    return _name;
  }
  
  /**
   * Gets the provider of the missing deployment descriptor.
   * @return the provider
   */
  public DeploymentDescriptorProvider getProvider () {
    return _provider;
  }
}
