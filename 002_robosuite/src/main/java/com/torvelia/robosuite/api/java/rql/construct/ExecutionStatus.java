package com.torvelia.robosuite.api.java.rql.construct;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A fixed set of status constants. Each code must equal the constant's index in STATUS_ARRAY,
 * which parsing by code relies on.
 */
public final class ExecutionStatus implements Serializable {

    private static final long serialVersionUID = 1020226785216508421L;

    /**
     * Indicates that the task has been created, but not started.
     */
    public static final ExecutionStatus PENDING = new ExecutionStatus("pending", 0);

    /**
     * Indicates that the task is running.
     */
    public static final ExecutionStatus RUNNING = new ExecutionStatus("running", 1);

    /**
     * Indicates that the task is no longer running.
     */
    public static final ExecutionStatus COMPLETED = new ExecutionStatus("completed", 2);

    /**
     * Array of enumerated execution status values.
     */
    private static final ExecutionStatus[] STATUS_ARRAY = {PENDING, RUNNING, COMPLETED};

    /**
     * List form of enumerated execution status values.
     */
    public static final List STATUS_OBJECTS = Collections.unmodifiableList(Arrays.asList(STATUS_ARRAY));

    /**
     * Parses the given status code, returning the corresponding task status value.
     *
     * @param statusCode the task status code.
     * @return the corresponding task status.
     * @throws IllegalArgumentException if the given status code is unsupported.
     */
    public static ExecutionStatus parseExecutionStatus(int statusCode) {
        // Codes outside 0..2, including negative ones, are reported as IllegalArgumentException.
        try {
            return STATUS_ARRAY[statusCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unsupported execution status code: " + statusCode);
        }
    }

    /**
     * Parses the given status description, returning the corresponding task status value. The match by description
     * is case-insensitive.
     *
     * @param statusDescription the task status description.
     * @return the corresponding task status.
     * @throws IllegalArgumentException if the given status description is unsupported.
     */
    public static ExecutionStatus parseExecutionStatus(String statusDescription) {
        // A null description throws NullPointerException from equalsIgnoreCase.
        for (int i = 0; i < STATUS_ARRAY.length; i++) {
            if (statusDescription.equalsIgnoreCase(STATUS_ARRAY[i].getDescription())) {
                return STATUS_ARRAY[i];
            }
        }
        throw new IllegalArgumentException("Unsupported execution status: " + statusDescription);
    }


    /**
     * A human-readable description of this execution status.
     */
    private final transient String _description;

    /**
     * A numeric code identifying this execution status.
     */
    private final int _statusCode;

    /**
     * Constructor.
     *
     * @param description the human-readable description of this execution status.
     * @param statusCode  the numeric code uniquely identifying this execution status.
     */
    private ExecutionStatus(String description, int statusCode) {
        _description = description;
        _statusCode = statusCode;
    }

    /**
     * Equality and hash use only the status code.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ExecutionStatus)) {
            return false;
        }

        final ExecutionStatus other = (ExecutionStatus)obj;

        return other._statusCode == _statusCode;
    }

    public int hashCode() {
        return _statusCode;
    }

    /**
     * Gets the human-readable description.
     *
     * @return the descriptive text for this execution status.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Gets the numeric execution status code.
     *
     * @return the numeric code identifying this execution status.
     */
    public int getStatusCode() {
        return _statusCode;
    }

    public String toString() {
        return _description;
    }

    /**
     * Ensures the de-serialized object is one of the pre-defined execution status values.
     *
     * @return the corresponding execution status.
     */
    public Object readResolve() throws ObjectStreamException {
        // This replaces the deserialized copy, whose transient description is null, with the
        // shared constant. An unknown code becomes InvalidObjectException.
        try {
            return parseExecutionStatus(_statusCode);
        } catch (IllegalArgumentException e) {
            throw new InvalidObjectException("Unsupported execution status code: " + _statusCode);
        }
    }

}
