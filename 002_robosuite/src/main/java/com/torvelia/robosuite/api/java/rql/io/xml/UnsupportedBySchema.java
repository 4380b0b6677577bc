package com.torvelia.robosuite.api.java.rql.io.xml;

/**
 * Marks attributes or properties that are not supported by a certain schema version.
 * 
 */
public interface UnsupportedBySchema {
	
}
