package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;

/**
 * Custom library of java.
 * Instances of this class should be immutable.
 */
public interface RobotLibrary extends Serializable {

}
