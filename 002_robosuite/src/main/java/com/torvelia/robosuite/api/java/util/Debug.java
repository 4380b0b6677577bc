package com.torvelia.robosuite.api.java.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A utility class for logging messages for particular classes, used
 * during debugging.
 * <p>
 * In order to use this class, an instance must be created via a call to
 * {@link #getDebug(Class)} for a particular class.  Messages can then be
 * logged via calls to {@link #log(String)} and {@link #log(Throwable)}.
 * <p>
 * The actual logging of messages is controlled by the system property
 * <code>DEBUG_ON</code>, whose value should be a comma-separated list of
 * prefixes of the fully-qualified names of classes which will have logged
 * messages and their stack-traces logged as well.  A package name can
 * also be given to turn on logging for all of the classes within that
 * package.  The value <code>ALL</code> turns on logging for every class.
 * <p>
 * For example:<br/>
 * DEBUG_ON=com.robotics.messaging,java.lang.String<br/>
 * Will turn on logging for all classes within the <code>com.robotics.messaging</code>
 * package.  However, only the <code>java.lang.String</code> class's logging will
 * be on within the <code>java.lang</code> package.
 */
public final class Debug {

	/**
	 * The name of the system property used to control logging.
	 */
	public static final String DEBUG_SYSTEM_PROPERTY_NAME = "DEBUG_ON";
	
	/**
	 * All of the logging calls write to <code>System.out</code>.
	 */
	private static final PrintStream _OUT = System.out;
	
	/**
	 * Maps fully-qualified class names to Boolean states for those classes.
	 */
	private static final Map _LOGGING_MAP = new HashMap();
	
	/**
	 * Flag which indicates if all of the logging is on for all classes.
	 */
	private static final boolean _IS_ALL_ON;
	
	/**
	 * Static initialization of this Class.
	 */
	static {
		// The property is read once, at class load. Changing it later does not affect Debug
		// instances created afterwards.
		String debugOn = System.getProperty(DEBUG_SYSTEM_PROPERTY_NAME);
		if (debugOn != null) {
			debugOn = debugOn.trim();
		}
		// After trimming, only the exact text "ALL" enables every class; "all" does not.
		_IS_ALL_ON = "ALL".equals(debugOn);
		
		if (debugOn != null && !_IS_ALL_ON) {
			StringTokenizer st = new StringTokenizer(debugOn, ",");
			while (st.hasMoreTokens()) {
				// Tokens are not trimmed, so "a, b" registers " b", which matches no class name.
				String token = st.nextToken();
				_LOGGING_MAP.put(token, Boolean.TRUE);
			}
		}
	}
	
	/**
	 * Constructs a new <code>Debug</code> for a particular {@link Class}.
	 * 
	 * @param clazz The {@link Class} for which debugging messages should be logged.
	 * 
	 * @return The <code>Debug</code> used to log the debugging messages.
	 */
	public static Debug getDebug(Class clazz) {
		// For com.robotics.messaging.Foo, the lookup tries the full name first, then
		// "com.robotics.messaging", then "com.robotics". The most specific entry wins.
		if (_IS_ALL_ON) {
			return new Debug(true, clazz);
		} else {
			String className = clazz.getName();
			int dot = className.lastIndexOf('.');
			
			// walk up the enclosing package prefixes
			while (dot != -1) {
				Boolean on = (Boolean) _LOGGING_MAP.get(className);
				if (on != null) {
					return new Debug(on.booleanValue(), clazz);
				}
				className = className.substring(0, dot);
				dot = className.lastIndexOf('.');
			}
			
			// The loop stops before testing the final segment, which has no dot ("com" in the
			// example), so it is checked here.
			Boolean on = (Boolean) _LOGGING_MAP.get(className);
			if (on != null) {
				return new Debug(on.booleanValue(), clazz);
			} else {
				return new Debug(false, clazz);
			}
		}
	}
	
	/**
	 * The flag as to whether or not this instance of <code>Debug</code> will log
	 * debug messages when they are called.
	 */
	private final boolean _on;
	
	/**
	 * The {@link Class} whose messages are being debugged.
	 */
	private final Class _class;

	
	/**
	 * Private constructor which should only be called by the factory method
	 * {@link #getDebug(Class)}, since that method will determine the correct
	 * value for the <em>_on</em> flag based on the value of the {@link #DEBUG_SYSTEM_PROPERTY_NAME}
	 * system property.
	 * 
	 * @param on Whether messages are logged.
	 * @param c The {@link Class} whose messages are logged.
	 */
	private Debug(boolean on, Class c) {
		_on = on;
		_class = c;
	}
	
	/**
	 * Logs a debug message and/or {@link Throwable}.
	 * 
	 * @param message The debug message to log.
	 * @param throwable The {@link Throwable} to log.
	 */
	public void log(String message, Throwable throwable) {
		// Disabled instances return before any formatting. Callers still test isOn() so they can
		// avoid building the message at all.
		if (!_on)
			return;
		
		StringWriter stringWriter = new StringWriter();
		PrintWriter out = new PrintWriter(stringWriter);
		
		out.print("<debug> <");
		// SimpleDateFormat is not thread-safe, so a fresh instance is made per call. Times are in
		// the default time zone.
		out.print((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date())); // YYYY-MM-DD HH:MM:SS.MS
		out.print("> <");
		out.print(_class.getName());
		out.print(">");
		
		if (message != null) {
			out.println();
			out.print(message);
		}
		
		if (throwable != null) {
			out.println();
			throwable.printStackTrace(out);
		}
		
		out.println();
		out.flush();
		
		// The whole entry is assembled first and then printed with a single call.
		_OUT.print(stringWriter.toString());
	}
	
	/**
	 * Logs a debug message.
	 * 
	 * @param message The debug message to log.
	 */
	public void log(String message) {
		log(message, null);
	}
	
	/**
	 * Logs a {@link Throwable}.
	 * 
	 * @param throwable The {@link Throwable} to log.
	 */
	public void log(Throwable throwable) {
		log(null, throwable);
	}
	
	/**
	 * @return <code>true</code> if this <code>Debug</code> instance will be logging
	 * messages as they occur.
	 */
	public boolean isOn() {
		return _on;
	}
}
