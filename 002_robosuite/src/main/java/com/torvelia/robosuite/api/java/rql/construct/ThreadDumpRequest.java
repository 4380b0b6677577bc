package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Reqeust to generate a RQL thread dump. <code>RQLResponse</code>,
 * the response to this request, will contain a snapshot of information
 * about the current threads as maintained by the RQL server. This is meant
 * to be used by administrators only.
 * @see ThreadDumpResponse
 */
public final class ThreadDumpRequest extends RQLRequest {

	private static final long serialVersionUID = 3897847399868662727L;
	
	/**
	 * No-arg constructor.
	 */
	public ThreadDumpRequest () {}
	
	/**
	 * Constructor.
	 * @param username the username to send along with this request.
	 * @param password the password to send along with this request.
	 */
	public ThreadDumpRequest (String username, String password) {
		// Host name and IP address are passed as null; only the credentials are set.
		super (null, null, username, password);
	}
	
	/**
	 * Determines if this thread dump request is equal to the given object.
	 */
	public boolean equals (Object obj) {
		// There are no fields of its own, so equality is the base comparison plus the type check.
		return
			super.equals(obj) && (obj instanceof ThreadDumpRequest);
	}
	
	/**
	 * Returns the hash code for this thread dump request.
	 */
	public int hashCode () {
		return super.hashCode();
	}
	
	/**
	 * Returns a human readable description of this thread dump request.
	 */
	public String toString () {
		return super.toString();
	}
}
