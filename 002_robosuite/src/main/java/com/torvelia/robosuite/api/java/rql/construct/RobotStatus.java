package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

/**
 * Status information for a robot.
 */
public final class RobotStatus implements Serializable {

    private static final long serialVersionUID = 7250561542294037578L;

    /** The URL of the running robot */
    public static final String ROBOT_URL = "RobotUrl";
    /** The library of the robot */
    public static final String ROBOT_LIBRARY = "RobotLibrary";
    /** The local (client) time at which the robot was submitted to the server */
    public static final String START_TIME_CLIENT = "StartTimeClient";
    /** The execution ID of the robot currently executing */
    public static final String EXECUTION_ID = "ExecutionId";
    /** The path to the robot executing */
    public static final String EXECUTION_PATH = "ExecutionPath";
    /** The location of where in the robot the execution currently is */
    public static final String LOCATION_CODE = "LocationCode";
    /** The time the currently executing step started at */
    public static final String STEP_EXECUTION_TIME = "StepExecutionTime";
    /** The maximum number of executed steps */
    public static final String MAX_EXECUTED_STEPS = "MaxExecutedSteps";
    /** The status */
    public static final String STATUS = "Status";
    /** The anticipated kcu cost of this robot */
    public static final String KCU_POINT_COST = "KcuPointCost";
    /** The length of time to wait between kcu requests in milliseconds */
    public static final String KCU_WAIT_MILLIS = "KcuWaitMillis";
    /** The number of bytes loaded */
    public static final String LOADED_BYTES = "LoadedBytes";
    /** The maximum objects the robot is allowed to return */
    public static final String MAX_OBJECTS_RETURNED = "MaxObjectsReturned";
    /** Maximum amount of time the robot is allowed to run for */
    public static final String MAX_RUNTIME = "MaxRuntime";
    /** The time the last object was returned to the client */
    public static final String TIME_OF_LAST_EXTRACTED_VALUE = "TimeOfLastExtractedValue";
    /** Name of the project this robot is a part of */
    public static final String PROJECT_NAME = "ProjectName";
    /** Number of emails sent */
    public static final String EMAILS_SENT = "EmailsSent";
    /** If the robot has been requested to stop */
    public static final String ROBOT_STOP_REQUESTED = "RobotStopRequested";
    /** The number of entities the robot has extracted */
    public static final String EXTRACTED_ENTITIES = "ExtractedEntities";
    /** The number of steps the robot has executed */
    public static final String EXECUTED_STEPS = "ExecutedSteps";
    /** If the robot should stop if the connection to the client is lost */
    public static final String STOP_IF_CONNECTION_LOST = "StopIfConnectionStop";
    /**
     * Properties are looked up by this exact string, so a constant's value, not its name, has to
     * match the key in the map.
     */
    public static final String STOP_ON_API_EXCEPTION = "StopOnAPIException";

    /**
     * This field is assigned only in the constructor.
     */
    private AbstractMap<String, Object> properties;

    public RobotStatus(AbstractMap<String, Object> props) {
        // The caller's map is copied, so later changes to it do not show here, and a null map
        // throws NullPointerException. Serializing this status also needs every value to be
        // Serializable.
        properties = new HashMap<String, Object>(props);
    }

    /**
     * Retrieve a property for this robot status
     * @param key - the key for the property you want the value for
     * @param <X> - the expected type of the value
     * @return the requested property or null
     */
    public <X> X get(String key) {
        //noinspection unchecked
        return (X) properties.get(key);
    }

    /** @return all the keys within the robot status */
    public Set<String> getKeys() {
        // This is the backing map's own key view, so removing a key through it also removes that
        // property from this status.
        return properties.keySet();
    }

    @Override
    public String toString() {
        // The output is the class name followed directly by the map's contents.
        return "RobotStatus" + properties.toString();
    }

    @Override
    public boolean equals(Object other) {
        if(other==null) {
            return false;
        }
        if(!(other instanceof RobotStatus)) {
            return false;
        }

        RobotStatus otherRobotStatus = (RobotStatus)other;
        // Once the sizes match, a single pass over this map's keys decides the result.
        if(otherRobotStatus.properties.size() != properties.size()) {
            return false;
        }
        for (String key : properties.keySet()) {
            Object thisValue = properties.get(key);
            Object otherValue = otherRobotStatus.properties.get(key);
            // A null value matches only null; otherwise the value's own equals decides.
            if(thisValue == null ? otherValue != null : !thisValue.equals(otherValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The cast selects the Object overload, so the whole map is hashed as one value.
        return HashCodeUtil.hashCode((Object) properties);
    }
    
}
