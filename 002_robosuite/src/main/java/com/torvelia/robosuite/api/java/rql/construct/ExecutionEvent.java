package com.torvelia.robosuite.api.java.rql.construct;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A fixed set of event constants. Each code must equal the constant's index in EVENT_ARRAY,
 * because parsing by code indexes the array directly.
 */
public final class ExecutionEvent implements Serializable {

    private static final long serialVersionUID = -2281888905278030099L;

    /**
     * Indicates that a request to start a task has been received.
     */
    public static final ExecutionEvent START_REQUESTED = new ExecutionEvent("start-requested", 0);

    /**
     * Indicates that the task has started.
     */
    public static final ExecutionEvent STARTED = new ExecutionEvent("started", 1);

    /**
     * Indicates that a request to stop the task has been received.
     */
    public static final ExecutionEvent STOP_REQUESTED = new ExecutionEvent("stop-requested", 2);

    /**
     * Indicates that the task was stopped.
     */
    public static final ExecutionEvent STOPPED = new ExecutionEvent("stopped", 3);

    /**
     * Indicates that the task failed.
     */
    public static final ExecutionEvent FAILED = new ExecutionEvent("failed", 4);

    /**
     * Indicates that the task has ended.
     */
    public static final ExecutionEvent ENDED = new ExecutionEvent("ended", 5);

    /**
     * This must be declared after the constants. Static fields are initialised in textual order,
     * so an earlier position would fill the array with nulls.
     */
    private static final ExecutionEvent[] EVENT_ARRAY = {
        START_REQUESTED, STARTED, STOP_REQUESTED, STOPPED, FAILED, ENDED
    };

    /**
     * Useful for iterating over the list of known execution events.
     */
    public static final List EVENT_OBJECTS = Collections.unmodifiableList(Arrays.asList(EVENT_ARRAY));

    /**
     * Parses the given event code, returning the corresponding execution event value.
     *
     * @param eventCode the execution event code.
     * @return the corresponding execution event.
     * @throws IllegalArgumentException if the given event code is unsupported.
     */
    public static ExecutionEvent parseExecutionEvent(int eventCode) {
        // Any code outside 0..5, including a negative one, hits the array bounds and is reported
        // as IllegalArgumentException.
        try {
            return EVENT_ARRAY[eventCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unsupported execution event code: " + eventCode);
        }
    }

    /**
     * Parses the given event description, returning the corresponding execution event value. The match by
     * description is case-insensitive.
     *
     * @param eventDescription the execution event description.
     * @return the corresponding execution event.
     * @throws IllegalArgumentException if the given event description is unsupported.
     */
    public static ExecutionEvent parseExecutionEvent(String eventDescription) {
        // A null description throws NullPointerException here, not IllegalArgumentException.
        for (int i = 0; i < EVENT_ARRAY.length; i++) {
            if (eventDescription.equalsIgnoreCase(EVENT_ARRAY[i].getDescription())) {
                return EVENT_ARRAY[i];
            }
        }
        throw new IllegalArgumentException("Unsupported execution event: " + eventDescription);
    }


    /**
     * A human-readable description of this execution event.
     */
    private final transient String _description;

    /**
     * A numeric code identifying this execution event.
     */
    private final int _eventCode;

    /**
     * Constructor.
     *
     * @param description the human-readable description of this execution event.
     * @param eventCode   a numeric code uniquely identifying this execution event.
     */
    private ExecutionEvent(String description, int eventCode) {
        _description = description;
        _eventCode = eventCode;
    }

    /**
     * Identity is the event code alone. The description is not compared.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ExecutionEvent)) {
            return false;
        }

        final ExecutionEvent other = (ExecutionEvent)obj;

        return other._eventCode == _eventCode;
    }

    public int hashCode() {
        return _eventCode;
    }

    /**
     * Gets the human-readable description.
     *
     * @return the descriptive text for this execution event.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Gets the numeric event code.
     *
     * @return the numeric code identifying this execution event.
     */
    public int getEventCode() {
        return _eventCode;
    }

    public String toString() {
        return _description;
    }

    /**
     * Ensures the de-serialized object is one of the pre-defined execution event values.
     *
     * @return the corresponding execution event.
     */
    public Object readResolve() throws ObjectStreamException {
        // The description is transient, so a deserialized copy has a null one. Swapping in the
        // matching constant restores it and keeps one instance per event. Unknown codes become
        // InvalidObjectException.
        try {
            return parseExecutionEvent(_eventCode);
        } catch (IllegalArgumentException e) {
            throw new InvalidObjectException("Unsupported execution event code " + _eventCode);
        }
    }
    
}
