package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.rql.RQLException;

/**
 * Exception indicating that a deployment descriptor could not be
 * read or did not describe a valid deployment.
 */
public class DeploymentException extends RQLException {

  public DeploymentException (String message) {
    super(message);
  }

  public DeploymentException (String message, Throwable cause) {
    super(message, cause);
  }

  public DeploymentException (Throwable cause) {
    super(cause);
  }
}
