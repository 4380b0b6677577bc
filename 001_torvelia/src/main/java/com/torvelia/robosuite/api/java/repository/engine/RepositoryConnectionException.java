/*
 * Checked exception for a failed repository HTTP exchange, carrying a message, a cause, or both.
 */
package com.torvelia.robosuite.api.java.repository.engine;

public class RepositoryConnectionException extends Exception {
    public RepositoryConnectionException(String s) {
        super(s);
    }

    public RepositoryConnectionException(Exception e) {
        super(e);
    }

    public RepositoryConnectionException(String s, Throwable th) {
        super(s, th);
    }
}
