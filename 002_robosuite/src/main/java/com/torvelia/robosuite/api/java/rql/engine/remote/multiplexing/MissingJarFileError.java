/*
 * An Error subclass that only carries a message; being an Error, callers need not declare or catch
 * it.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

/**
 * MissingJarFileError
 */
public class MissingJarFileError extends Error {
      public MissingJarFileError(String message) {
        super(message);
      }
}
