/*
 * Turns the demultiplexed RQL responses for one robot execution into calls on a
 * RobotResponseHandler. requestSent must come first: it stores the server info and the request's
 * credentials. When the START_REQUESTED event arrives, those values and the execution id build a
 * DefaultStoppable. Every later callback receives that stoppable; earlier ones receive a no-op.
 * Exceptions from the handler's robot error, output and message callbacks are rethrown unchanged
 * when stopOnApiException is true, and otherwise wrapped in an IllegalStateException.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.ResponseFilteringRQLHandler;

class RobotResponseHandlerAdaptor extends DemultiplexingRQLHandler implements ResponseFilteringRQLHandler {
	
	/**
	 * Handed to callbacks that arrive before START_REQUESTED, when no execution id exists yet, so
	 * calling stop() on it has no effect.
	 */
	private static final Stoppable _NOOP_STOPPABLE = new Stoppable() {

		public void stop() throws RQLException {
			// No execution to stop yet.
		}
		
	};
	
	RobotResponseHandler _handler;
	
	private final boolean _stopOnAPIException;
	
	/**
	 * Replaced exactly once per START_REQUESTED event, so callbacks before and after that event
	 * can see different stoppables.
	 */
	Stoppable _stoppable = _NOOP_STOPPABLE;
	String _userName;
	String _password;
	
	RSInfo _rsInfo;
	
	public RobotResponseHandlerAdaptor(RobotResponseHandler handler, boolean stopOnApiException) {
		_handler = handler;
		
		_stopOnAPIException = stopOnApiException;
	}
	
	
	/**
	 * Accepts every response type; the demultiplexing superclass then picks the handle method.
	 */
	public boolean filterResponse(RQLResponse response) {
		return true;
	}
	
	/**
	 * The stored source supplies the rqlEngine that handleServerExecutionEvent uses for the
	 * DefaultStoppable. If this has not been called before START_REQUESTED, _rsInfo is null and
	 * that step throws.
	 */
	public void requestSent(RSInfo source, ExecuteRequest req) {
		_rsInfo = source;
		
		_userName = req.getUsername();
		_password = req.getPassword();
		
		_handler.requestSent(source.roboServer, req);
	}
	
	@Override
	public void handleError(RQLException e) throws RQLException {
		_handler.handleError(e, _stoppable);
	}
	
	@Override
	public void handleFatal(RQLException e) throws RQLException {
		// Fatal errors go to the same handleError callback as non-fatal ones, so the handler
		// cannot tell them apart.
		_handler.handleError(e, _stoppable);
	}


	@Override
	public void handleRobotError(RobotErrorResponse resp) throws RQLException {
		try {
			_handler.handleRobotError(resp, _stoppable);
		}
		catch(RQLException e) {
			// With stopOnApiException false, the RQLException is wrapped in an unchecked
			// IllegalStateException instead of being rethrown as is. The message states that the
			// robot keeps running on the server but no further events reach the handler.
			if (!_stopOnAPIException) {
				throw new IllegalStateException(
						"You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution."
						,e);
			}
			throw e;
		}
	}

	@Override
	public void handleRobotOutputObject(RobotOutputObjectResponse resp) throws RQLException {
		try {
			_handler.handleReturnedValue(resp, _stoppable);
		}
		catch(RQLException e) {
			if (!_stopOnAPIException) {
				throw new IllegalStateException(
						"You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution."
						,e);
			}
			throw e;
		}
	}

	@Override
	public void handleRobotMessage(RobotMessageResponse resp) throws RQLException {
		try {
			_handler.handleWriteLog(resp, _stoppable);
		}
		catch(RQLException e) {
			if (!_stopOnAPIException) {
				throw new IllegalStateException(
						"You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution."
						,e);
			}
			throw e;
		}
	}

	/**
	 * Server errors are passed straight through; unlike the robot callbacks, exceptions from the
	 * handler are not wrapped.
	 */
	@Override
	public void handleServerError(ServerErrorResponse resp) throws RQLException {
		_handler.handleServerError(resp, _stoppable);
	}

	@Override
	public void handleServerExecutionEvent(ServerExecutionEventResponse resp) throws RQLException {
		// Maps execution events to handler calls; any event not listed here is ignored. The three
		// end states all go to robotDone, each with its own RobotDoneEvent value.
		if(resp.getExecutionEvent() == ExecutionEvent.START_REQUESTED) {
			// Built before requestAccepted is called, so the handler can already use a working
			// stoppable from then on.
			_stoppable = new DefaultStoppable(resp.getExecutionId(), _userName, _password, _rsInfo.rqlEngine);
			_handler.requestAccepted(resp.getExecutionId());
		}
		else if(resp.getExecutionEvent() == ExecutionEvent.STARTED) {
			_handler.robotStarted(_stoppable);
		}
		else if(resp.getExecutionEvent() == ExecutionEvent.ENDED) {
			_handler.robotDone(RobotDoneEvent.COMPLETED);
		}
		else if(resp.getExecutionEvent() == ExecutionEvent.FAILED) {
			_handler.robotDone(RobotDoneEvent.FAILED);
		}
		else if(resp.getExecutionEvent() == ExecutionEvent.STOPPED) {
			_handler.robotDone(RobotDoneEvent.STOPPED);
		}
	}
	
}
