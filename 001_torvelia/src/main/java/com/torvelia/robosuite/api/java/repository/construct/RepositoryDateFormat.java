/*
 * Supplies the millisecond-precision pattern for repository timestamps, both as a string and as a
 * formatter.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class RepositoryDateFormat {
	public static String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public static DateFormat getDateFormat(){
		// Builds a new SimpleDateFormat on each call, since that class is not thread-safe and
		// should not be shared.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}
	
	private RepositoryDateFormat() {}
}
