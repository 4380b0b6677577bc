/*
 * Checked exception thrown by runCheck, wrapping a message and its cause.
 */
package com.torvelia.configure.preflight;

public class PreflightCheckExcpetion extends Exception {
  public PreflightCheckExcpetion(String message, Throwable t) {
    super(message,t);
  }
}
