/*
 * Turns every RQL error callback into an exception that ends the request, while the lifecycle
 * callbacks and log messages are no-ops that subclasses may override. For client, robot and server
 * errors it first asks the Stoppable to stop the execution and then throws, so the robot is halted
 * before the caller sees the failure. Server execution events are checked for STOPPED and FAILED,
 * which become exceptions without a stop call, and any other event passes through silently.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RobotErrorResponseException;
import com.torvelia.robosuite.api.java.rql.RobotFailedException;
import com.torvelia.robosuite.api.java.rql.RobotStoppedException;
import com.torvelia.robosuite.api.java.rql.ServerErrorResponseException;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

/**
 * This class will throw exceptions for all the RQL error responses. It expects to receive the
 * ServerExecutionEventResponse STOPPED and FAILED, and also throw exceptions for these events.
 * 
 */
public abstract class AbstractFailFastRobotResponseHandler implements RobotResponseHandler {

	protected AbstractFailFastRobotResponseHandler() {

	}

	@Override
	public void requestSent(RoboServer roboServer, ExecuteRequest request) {

	}

	@Override
	public void requestAccepted(String robotExecutionId) {
	}

	@Override
	public void robotStarted(Stoppable stoppable) {
	}

	@Override
	public void robotDone(RobotDoneEvent reason) {
	}

	@Override
	public void handleError(RQLException exception, Stoppable stoppable)
			throws RQLException {
		// Stop comes before the throw; if stop() itself throws an RQLException, that exception
		// propagates instead of the original one.
		stoppable.stop();
		throw exception;
	}

	@Override
	public void handleRobotError(RobotErrorResponse errorRes, Stoppable stoppable)
			throws RQLException {
		stoppable.stop();
		throw new RobotErrorResponseException(errorRes);
	}

	/**
	 * Robot log output is dropped here; only errors end the execution.
	 */
	@Override
	public void handleWriteLog(RobotMessageResponse messageRes, Stoppable stoppable)
			throws RQLException {

	}

	@Override
	public void handleServerError(ServerErrorResponse serverErrorRes,
			Stoppable stoppable) throws RQLException {
		stoppable.stop();
		throw new ServerErrorResponseException(serverErrorRes);
	}

	@Override
	public void handleServerExecutionEvent(
			ServerExecutionEventResponse serverExeEventRes, Stoppable stoppable)
			throws RQLException {
		// Any event other than STOPPED or FAILED returns normally, so the execution carries on.
		if(serverExeEventRes.getExecutionEvent().equals(ExecutionEvent.STOPPED)) {
			throw new RobotStoppedException(serverExeEventRes);
		} else if(serverExeEventRes.getExecutionEvent().equals(ExecutionEvent.FAILED)) {
			throw new RobotFailedException(serverExeEventRes);
		}
	}

}
