package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Declares nothing; implementing it only tags the library type.
 */
public interface FolderBasedRobotLibrary extends RobotLibrary {
    // This interface is used as a marker to distinguish folder-based robot libraries.
}
