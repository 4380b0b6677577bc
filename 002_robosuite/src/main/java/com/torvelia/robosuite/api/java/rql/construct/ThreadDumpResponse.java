package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Response containing a snapshot of thread related information maintained
 * by RQL. These are generally meant to be viewed by RQL administrators,
 * or if there is a problem. 
 */
public class ThreadDumpResponse extends ServerResponse {

	private static final long serialVersionUID = -2129927147794489104L;
	
	/**
	 * Not final, but assigned only in the constructor.
	 */
	private String _threadDump;
	
	public ThreadDumpResponse (Date date, String threadDump) {
		super(date);
		_threadDump = threadDump;
	}
	
	/**
	 * Returns a snapshot of the thread information as maintained by the RQL
	 * server.
	 * @return a snapshot of thread information.
	 */
	public String getThreadDump () {
		return _threadDump;
	}
	
	/**
	 * Returns a human readable description of this response.
	 */
	public String toString () {
		// The dump text is left out, so printing this response never includes the dump.
		return
			"ThreadDumpResponse{...}";
	}
}
