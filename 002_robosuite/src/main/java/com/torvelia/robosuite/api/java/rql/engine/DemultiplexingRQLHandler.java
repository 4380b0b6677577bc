/*
 * Routes each response to a hook method chosen by its runtime class. Internal responses are
 * dropped; robot responses go to the error, output-object or message hook; server responses go to
 * the error, execution-event, ping, status or thread-dump hook. Every hook and both error methods
 * do nothing here, so a subclass overrides only what it needs. A response of any other class
 * throws IllegalStateException.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.InternalResponse;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerResponse;
import com.torvelia.robosuite.api.java.rql.construct.StatusResponse;
import com.torvelia.robosuite.api.java.rql.construct.ThreadDumpResponse;

/**
 * Implementation of RQLHandler that calls different handler methods for each
 * type of RQL response.
 * 
 */
public class DemultiplexingRQLHandler implements RQLHandler {
	public void handleError(RQLException error) throws RQLException {
	}

	public void handleFatal(RQLException error) throws RQLException {
	}

	public void handleResponse(RQLResponse response) throws RQLException {
		// Tested first, so an internal response reaches no hook even if it also extends one of the
		// later types.
		if (response instanceof InternalResponse) {
			// Ignore
			return;
		} else if (response instanceof RobotResponse) {
			// The first instanceof that matches wins, so a class extending two of these response
			// types goes only to the earlier hook.
			if (response instanceof RobotErrorResponse) {
				handleRobotError((RobotErrorResponse) response);
			} else if (response instanceof RobotOutputObjectResponse) {
				handleRobotOutputObject((RobotOutputObjectResponse) response);
			} else if (response instanceof RobotMessageResponse) {
				handleRobotMessage((RobotMessageResponse) response);
			} else {
				// Reached for a RobotResponse subclass that none of the three branches knows;
				// IllegalStateException is unchecked, so it escapes outside the declared
				// RQLException.
				throw new IllegalStateException(
					"Invalid response class: " + response.getClass());
			}
		} else if (response instanceof ServerResponse) {
			if (response instanceof ServerErrorResponse) {
				handleServerError((ServerErrorResponse) response);
			} else if (response instanceof ServerExecutionEventResponse) {
				handleServerExecutionEvent(
					(ServerExecutionEventResponse) response);
			} else if (response instanceof PingResponse) {
				handlePingResponse((PingResponse) response);
			} else if (response instanceof StatusResponse) {
				handleStatusResponse((StatusResponse) response);
			} else if (response instanceof ThreadDumpResponse) {
				handleThreadDumpResponse((ThreadDumpResponse) response);
			} else {
				throw new IllegalStateException(
					"Invalid response class: " + response.getClass());
			}
		} else {
			// Also reached by a null response, which then fails with NullPointerException from
			// getClass().
			throw new IllegalStateException(
				"Invalid response class: " + response.getClass());
		}
	}

	public void handleRobotError(RobotErrorResponse response)
		throws RQLException {
	}

	public void handleRobotExtractedObject(RobotOutputObjectResponse response)
		throws RQLException {
	}

	/**
	 * handleResponse sends every RobotOutputObjectResponse here, so this is the hook to override
	 * for output objects.
	 */
	public void handleRobotOutputObject(RobotOutputObjectResponse response)
		throws RQLException {
	}

	public void handleRobotMessage(RobotMessageResponse response)
		throws RQLException {
	}

	public void handleServerError(ServerErrorResponse response)
		throws RQLException {
	}

	public void handleServerExecutionEvent(
		ServerExecutionEventResponse response)
		throws RQLException {
	}

	public void handlePingResponse(PingResponse response)
		throws RQLException {
	}

	/**
	 * Declares no RQLException, so an override of this or the thread-dump hook cannot throw a
	 * checked exception.
	 */
	public void handleStatusResponse(StatusResponse response) {
	}

	public void handleThreadDumpResponse(ThreadDumpResponse response) {
	}
}
