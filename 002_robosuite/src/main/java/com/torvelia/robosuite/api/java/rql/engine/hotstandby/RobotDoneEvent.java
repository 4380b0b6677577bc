package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

/**
 * System enum describing why a Robot has terminated.
 *
 */
public class RobotDoneEvent {
    /** Robot completed successfully **/
    public static final RobotDoneEvent COMPLETED = new RobotDoneEvent("Completed");
    /** Robot failed **/
    public static final RobotDoneEvent FAILED = new RobotDoneEvent("Failed");
    /** Robot was stopped by calling the stop method on the {@link Stoppable} instance.**/
    public static final RobotDoneEvent STOPPED = new RobotDoneEvent("Stopped");

    private String _reason;

    /**
     * Private constructor: the three constants are the only instances, so they can be compared
     * with ==.
     */
    private RobotDoneEvent(String reason) {
        _reason = reason;
    }

    public String toString() {
        return "RobotDoneReason{"+_reason+"}";
    }

}
