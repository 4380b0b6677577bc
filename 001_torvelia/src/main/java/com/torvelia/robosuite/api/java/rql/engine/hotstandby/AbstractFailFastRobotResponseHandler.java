/*
 * Base handler that fails fast: lifecycle callbacks and log messages are ignored, while each error
 * callback asks the given Stoppable to stop the execution and then throws, so the failure reaches
 * whoever drives the execution. Subclasses extend it and override only the callbacks they need.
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

public abstract class AbstractFailFastRobotResponseHandler implements RobotResponseHandler {

    protected AbstractFailFastRobotResponseHandler() {
    }

    @Override
    public void requestSent(RoboServer roboServer, ExecuteRequest request) {
    }

    @Override
    public void requestAccepted(String executionId) {
    }

    @Override
    public void robotStarted(Stoppable stoppable) {
    }

    @Override
    public void robotDone(RobotDoneEvent reason) {
    }

    /**
     * Stops before rethrowing so the execution does not keep running on the server after the
     * caller gives up. The original exception is rethrown unchanged.
     */
    @Override
    public void handleError(RQLException e, Stoppable stoppable) throws RQLException {
        stoppable.stop();
        throw e;
    }

    @Override
    public void handleRobotError(RobotErrorResponse response, Stoppable stoppable)
            throws RQLException {
        // Same stop-then-throw order as handleError, but the robot error response is wrapped in a
        // new exception.
        stoppable.stop();
        throw new RobotErrorResponseException(response);
    }

    @Override
    public void handleWriteLog(RobotMessageResponse response, Stoppable stoppable)
            throws RQLException {
    }

    @Override
    public void handleServerError(ServerErrorResponse response, Stoppable stoppable)
            throws RQLException {
        stoppable.stop();
        throw new ServerErrorResponseException(response);
    }

    /**
     * Unlike the error callbacks, this never calls stop. It only turns a STOPPED or FAILED event
     * into the matching exception, and any other event passes silently.
     */
    public void handleServerExecutionEvent(ServerExecutionEventResponse response,
            Stoppable stoppable) throws RQLException {
        if (response.getExecutionEvent().equals(ExecutionEvent.STOPPED)) {
            throw new RobotStoppedException(response);
        }
        else if (response.getExecutionEvent().equals(ExecutionEvent.FAILED)) {
            throw new RobotFailedException(response);
        }
    }
}
