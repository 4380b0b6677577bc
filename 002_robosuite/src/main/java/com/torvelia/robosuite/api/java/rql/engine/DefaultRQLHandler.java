/*
 * Raises exceptions for failures, building on the type dispatch in DemultiplexingRQLHandler. Robot
 * and server error responses each throw a matching RQLException subclass, as do execution events
 * STOPPED and FAILED, and fatal errors are rethrown as given. Non-fatal errors are only logged
 * when debugging is on, and the remaining response types fall through to the empty inherited
 * hooks, so reading goes on after them.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RobotErrorResponseException;
import com.torvelia.robosuite.api.java.rql.RobotFailedException;
import com.torvelia.robosuite.api.java.rql.RobotStoppedException;
import com.torvelia.robosuite.api.java.rql.ServerErrorResponseException;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.util.Debug;

/**
 * A default implementation of RQLHandler that raises an exception on an RQL
 * error response or a stopped or failed server execution event.
 * 
 */
public class DefaultRQLHandler extends DemultiplexingRQLHandler {
	/**
	 * Its isOn check guards the log call, so nothing is logged when debugging is off.
	 */
	private static final Debug _DEBUG = Debug.getDebug(DefaultRQLHandler.class);

	/**
	 * Returning normally lets reading continue, so a non-fatal error never ends a request here.
	 */
	public void handleError(RQLException error) throws RQLException {
		if (_DEBUG.isOn()) {
			_DEBUG.log("Ignoring non-fatal error in handleError.", error);
		}
	}

	/**
	 * Rethrowing the same instance keeps its exact type and contents for the caller.
	 */
	public void handleFatal(RQLException error) throws RQLException {
		throw error;
	}

	public void handleRobotError(RobotErrorResponse response)
		throws RQLException {
		throw new RobotErrorResponseException(response);
	}

	public void handleRobotExtractedObject(RobotOutputObjectResponse response)
		throws RQLException {
	}

	public void handleRobotMessage(RobotMessageResponse response)
		throws RQLException {
	}

	public void handleServerError(ServerErrorResponse response)
		throws RQLException {
		throw new ServerErrorResponseException(response);
	}

	public void handleServerExecutionEvent(
		ServerExecutionEventResponse response)
		throws RQLException {
		// Any other execution event returns normally, so only these two end reading with an
		// exception.
		if (response.getExecutionEvent().equals(ExecutionEvent.STOPPED)) {
			throw new RobotStoppedException(response);
		} else if (response.getExecutionEvent().equals(ExecutionEvent.FAILED)) {
			throw new RobotFailedException(response);
		}
	}
}
