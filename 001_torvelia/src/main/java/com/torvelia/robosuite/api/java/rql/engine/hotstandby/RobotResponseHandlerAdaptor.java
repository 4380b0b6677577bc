/*
 * Adapts the demultiplexed RQL callbacks for one robot execution onto a RobotResponseHandler,
 * passing each callback a Stoppable for the run. requestSent must come first: it records the
 * RoboServer info and the request's credentials. The START_REQUESTED event later uses those to
 * build a DefaultStoppable that replaces the no-op one. Execution events then drive
 * requestAccepted, robotStarted and robotDone. Exceptions the handler throws from the robot
 * callbacks are rethrown unchanged when stopping on API exceptions is enabled, and otherwise
 * wrapped in an IllegalStateException.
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

class RobotResponseHandlerAdaptor extends DemultiplexingRQLHandler implements ResponseFilteringRQLHandler
{
	/**
	 * Handed to the handler until START_REQUESTED arrives, so callbacks before that point get a
	 * Stoppable whose stop does nothing rather than null.
	 */
	private static final Stoppable _NOOP_STOPPABLE = new Stoppable()
	{
		@Override
		public void stop() throws RQLException {}
	};

	RobotResponseHandler _handler;
	private final boolean _stopOnAPIException;
	/**
	 * Replaced on each START_REQUESTED event; callbacks after it receive the execution-specific
	 * stopper.
	 */
	Stoppable _stoppable = _NOOP_STOPPABLE;
	String _userName;
	String _password;
	RSInfo _rsInfo;

	public RobotResponseHandlerAdaptor(RobotResponseHandler handler, boolean stopOnAPIException)
	{
        super();
        _handler = handler;
        _stopOnAPIException = stopOnAPIException;
	}

	@Override
	public boolean filterResponse(RQLResponse response)
	{
	    // Every response type is accepted, so all of them reach the demultiplexing callbacks
	    // below.
	    return true;
	}

	public void requestSent(RSInfo info, ExecuteRequest request)
	{
		_rsInfo = info;
		_userName = request.getUsername();
		_password = request.getPassword();
		_handler.requestSent(info.roboServer, request);
	}

	@Override
	public void handleError(RQLException exception) throws RQLException
    {
	    _handler.handleError(exception, _stoppable);
    }

	@Override
	public void handleFatal(RQLException exception) throws RQLException
    {
	    // Fatal errors go to the same handleError callback as ordinary ones, so the handler cannot
	    // tell the two apart.
	    _handler.handleError(exception, _stoppable);
    }

	@Override
	public void handleRobotError(RobotErrorResponse error) throws RQLException
	{
		try
        {
			_handler.handleRobotError(error, _stoppable);
        }
		catch (RQLException e)
        {
			// With stopOnAPIException false, the handler's RQLException is wrapped in an unchecked
			// IllegalStateException whose message warns that the robot keeps running but no
			// further events will arrive; with it true, the original exception propagates. The two
			// robot callbacks below follow the same rule.
			if (!_stopOnAPIException)
            {
				throw new IllegalStateException("You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution.", e);
            }
			throw e;
        }
	}

	@Override
	public void handleRobotOutputObject(RobotOutputObjectResponse response) throws RQLException
	{
        try
        {
            _handler.handleReturnedValue(response, _stoppable);
        }
        catch (RQLException e)
        {
            if (!_stopOnAPIException)
            {
                throw new IllegalStateException("You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution.", e);
            }
            throw e;
        }
	}

	@Override
	public void handleRobotMessage(RobotMessageResponse response) throws RQLException
	{
        try
        {
            _handler.handleWriteLog(response, _stoppable);
        }
        catch (RQLException e)
        {
            if (!_stopOnAPIException)
            {
                throw new IllegalStateException("You RobotResponseHandler has thrown an exception but the Request was configured with setStopRobotOnApiException(false), this means that the robot will continue to execute on RoboServer but your RobotResponseHandler will NOT receive any more events about this robot execution.", e);
            }
            throw e;
        }
	}

	@Override
	public void handleServerError(ServerErrorResponse response) throws RQLException
	{
	    // Unlike robot errors, server errors pass handler exceptions through without wrapping.
	    _handler.handleServerError(response, _stoppable);
	}

	@Override
	public void handleServerExecutionEvent(ServerExecutionEventResponse response) throws RQLException
	{
		// Only these five events are acted on; any other execution event is ignored.
		if (response.getExecutionEvent() == ExecutionEvent.START_REQUESTED)
		{
		    // Relies on requestSent having stored _rsInfo and the credentials; if it has not run,
		    // _rsInfo is null here and this line throws a NullPointerException.
		    _stoppable = new DefaultStoppable(response.getExecutionId(), _userName, _password, _rsInfo.rqlEngine);
		    _handler.requestAccepted(response.getExecutionId());
		}
		else if (response.getExecutionEvent() == ExecutionEvent.STARTED)
		{
		    _handler.robotStarted(_stoppable);
		}
		else if (response.getExecutionEvent() == ExecutionEvent.ENDED)
		{
			// ENDED, FAILED and STOPPED each end in one robotDone call that differs only in its
			// RobotDoneEvent.
			_handler.robotDone(RobotDoneEvent.COMPLETED);
		}
        else if (response.getExecutionEvent() == ExecutionEvent.FAILED)
        {
        	_handler.robotDone(RobotDoneEvent.FAILED);
        }
        else if (response.getExecutionEvent() == ExecutionEvent.STOPPED)
        {
        	_handler.robotDone(RobotDoneEvent.STOPPED);
        }
	}
}
