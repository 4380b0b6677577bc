package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Specifies the operational context for robot
 * information requests.
 */
public interface RobotInfoEnvironment extends Environment {}
