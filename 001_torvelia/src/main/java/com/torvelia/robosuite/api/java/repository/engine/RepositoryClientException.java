package com.torvelia.robosuite.api.java.repository.engine;

/**
 * Checked exception thrown by {@link RepositoryClient} operations when a request cannot be built,
 * sent or answered, or when the repository replies with an error.
 */
public class RepositoryClientException extends Exception {

    private static final long serialVersionUID = 2906323520364618574L;

    /**
     * Creates a new exception with the given message, for example the text of the repository's
     * error element.
     * @param message The exception message.
     */
    public RepositoryClientException(String message) {
        super(message);
    }

    /**
     * Creates a new exception with the given message and cause.
     * @param message The exception message.
     * @param cause The underlying failure.
     */
    public RepositoryClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception wrapping the given cause. The message is taken from the cause.
     * @param cause The underlying failure.
     */
    public RepositoryClientException(Throwable cause) {
        super(cause);
    }
}
