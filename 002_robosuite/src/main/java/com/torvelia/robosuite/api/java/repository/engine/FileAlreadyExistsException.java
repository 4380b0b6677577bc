package com.torvelia.robosuite.api.java.repository.engine;

/**
 * A file with the specified name already exists in the repository.
 */
public class FileAlreadyExistsException extends Exception {

    /**
     * Creates a new exception with the given message.
     * @param message The exception message.
     */
    public FileAlreadyExistsException(String message) {
        // When AbstractRepositoryClient throws this, the message is the text of the repository's
        // error element.
        super(message);
    }
    
}
