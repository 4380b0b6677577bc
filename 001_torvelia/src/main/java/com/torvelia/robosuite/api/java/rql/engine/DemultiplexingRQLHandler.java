/*
 * Routes each incoming response to a typed callback by testing its class. Internal responses are
 * ignored, robot and server responses go to one of the empty hook methods, and any other class
 * raises IllegalStateException. Subclasses override only the hooks they need, because every hook
 * and both error callbacks do nothing by default.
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

public class DemultiplexingRQLHandler implements RQLHandler {
    
    /**
     * Does nothing with the error by default; a subclass overrides this to react to it or rethrow
     * it.
     */
    public void handleError(RQLException e) throws RQLException {
    
    }

    /**
     * Fatal errors are likewise ignored unless overridden.
     */
    public void handleFatal(RQLException e) throws RQLException {
        
    }

    public void handleResponse(RQLResponse response) throws RQLException {
        // Checked first and dropped without calling any hook.
        if (response instanceof InternalResponse) {
            return;
        }
        else if (response instanceof RobotResponse) {
            // Within each group the tests run in order, so a response that matches more than one
            // subtype goes only to the first matching hook; here the error hook comes before the
            // output and message hooks.
            if (response instanceof RobotErrorResponse) {
                handleRobotError((RobotErrorResponse)response);
            }
            else if (response instanceof RobotOutputObjectResponse) {
                handleRobotOutputObject((RobotOutputObjectResponse)response);
            }
            else if (response instanceof RobotMessageResponse) {
                handleRobotMessage((RobotMessageResponse)response);
            }
            else {
                // A robot response of none of the three known subtypes is rejected rather than
                // ignored.
                throw new IllegalStateException("Invalid response class: " + response.getClass());
            }
        }
        else if (response instanceof ServerResponse) {
            if (response instanceof ServerErrorResponse) {
                handleServerError((ServerErrorResponse)response);
            }
            else if (response instanceof ServerExecutionEventResponse) {
                handleServerExecutionEvent((ServerExecutionEventResponse)response);
            }
            else if (response instanceof PingResponse) {
                handlePingResponse((PingResponse)response);
            }
            else if (response instanceof StatusResponse) {
                handleStatusResponse((StatusResponse)response);
            }
            else if (response instanceof ThreadDumpResponse) {
                handleThreadDumpResponse((ThreadDumpResponse)response);
            }
            else {
                // Likewise, a server response outside the five known subtypes is rejected.
                throw new IllegalStateException("Invalid response class: " + response.getClass());
            }
        }
        else {
            // A null response also lands here, where calling getClass() on it throws
            // NullPointerException instead.
            throw new IllegalStateException("Invalid response class: " + response.getClass());
        }

    }

    public void handleRobotError(RobotErrorResponse response) throws RQLException {
    }

    public void handleRobotExtractedObject(RobotOutputObjectResponse response) throws RQLException {
        
    }
    
    public void handleRobotOutputObject(RobotOutputObjectResponse response) throws RQLException {
        
    }
    
    public void handleRobotMessage(RobotMessageResponse response) throws RQLException {
        
    }

    public void handleServerError(ServerErrorResponse response) throws RQLException {
    
    }

    public void handleServerExecutionEvent(ServerExecutionEventResponse response) throws RQLException {
    
    }

    public void handlePingResponse(PingResponse response) throws RQLException {
    
    }

    /**
     * Unlike the other hooks, this one and the thread dump hook declare no RQLException, so
     * overrides cannot throw that checked exception.
     */
    public void handleStatusResponse(StatusResponse response) {
    
    }

    public void handleThreadDumpResponse(ThreadDumpResponse response) {
    
    }

}
