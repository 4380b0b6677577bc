/*
 * Static factory methods that build request objects by passing their arguments straight to the
 * request constructors, plus two shared constants. The private constructor keeps the class from
 * being instantiated.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public final class RQLRequestFactory {

    /**
     * A single shared RQLObjects that holds zero objects.
     */
    public static final RQLObjects EMPTY_RQL_OBJECTS = new RQLObjects();

    public static final DefaultRobotLibrary DEFAULT_ROBOT_LIBRARY = new DefaultRobotLibrary();

    public static PingRequest createPingRequest(final String hostName, final String ipAddress) {
        return new PingRequest(hostName, ipAddress);
    }

    public static ExecuteRequest createExecuteRequest(final String robotURL, final RobotLibrary robotLibrary,
                                                      final Environments environments,
                                                      final String hostName, final String ipAddress, final String username,
                                                      final String password, final String projectName, final String executionId) {
        return new ExecuteRequest(robotURL, robotLibrary, environments, hostName, ipAddress, username, password, projectName, executionId);
    }    
    
    public static StopRequest createStopRequest(final String executionId, final String hostName, final String ipAddress) {
        return new StopRequest(executionId, hostName, ipAddress);
    }

    /**
     * Creates a StopRequest carrying credentials.
     * @param executionId the execution you want to stop
     * @param hostName client host name
     * @param ipAddress client ip address
     * @param username optional username for credentials
     * @param password optional password for credentials
     * @see StopRequest
     */
    public static StopRequest createStopRequest(final String executionId, final String hostName,
							    			 final String ipAddress, final String username, final String password) {
	    // The arguments go in a different order than in the three-argument overload: here the host
	    // name and IP address come before the execution id.
	    return new StopRequest(hostName, ipAddress, executionId, username, password);
    }

    public static InternalRequest createInternalRequest(final Object requestObject, final String hostName, final String ipAddress) {
        return new InternalRequest(requestObject, hostName, ipAddress);
    }

    private RQLRequestFactory() {
    }
}
