/*
 * Unchecked error thrown when the running JVM lacks Java 1.5 classes.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

public class IncompatibleJavaVersionError extends Error {

  public IncompatibleJavaVersionError(String message) {
    super(message);
  }

}
