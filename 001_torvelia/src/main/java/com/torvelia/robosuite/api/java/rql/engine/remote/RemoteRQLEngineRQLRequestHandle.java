/*
 * Runs one RQL request over its own session from an RQLProtocol and hands the server's responses,
 * one by one, to a collecting handler that wraps the caller's handler. The constructor opens,
 * initializes and sends; failures there go to the handler as fatal and leave the handle with no
 * session, so iteration simply ends. hasNextRQLResponse reads ahead into a one-slot buffer holding
 * either the next response or an exception the handler raised. nextRQLResponse delivers and then
 * clears that slot, and close releases the session.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLRequestHandle;
import com.torvelia.robosuite.api.java.rql.engine.ResponseCollectingRQLHandler;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.util.Debug;

import java.io.InvalidClassException;
import java.io.Serializable;

@SuppressWarnings("serial")
class RemoteRQLEngineRQLRequestHandle implements RQLRequestHandle, Serializable
{
	@SuppressWarnings("unused")
    private static final long serialVersionUID = 391298172721355429L;
	private static final Debug _DEBUG = Debug.getDebug(RemoteRQLEngineRQLRequestHandle.class);

	/**
	 * Only message-format errors are treated as recoverable; see handleRQLException for the order
	 * of checks.
	 */
	private static boolean isNonFatalException(RQLException exception)
	{
		return (exception instanceof RQLMessageFormatException);
	}
	
	private final RQLRequest _request;
	private final RQLHandler _handler;
	private final RQLSession _session;
	
	// Stores unhandled response and exception (if any)
	private RQLResponse _nextResponse = null;
	/**
	 * Holds an exception the handler threw while processing a receive failure, so that it surfaces
	 * from nextRQLResponse rather than from hasNextRQLResponse.
	 */
	private RQLException _nextException = null;

	public RemoteRQLEngineRQLRequestHandle(RQLRequest rqlRequest, RQLHandler rqlHandler, RQLProtocol protocol) throws RQLException
	{
		_request = rqlRequest;
	    _handler = new ResponseCollectingRQLHandler(rqlRequest, rqlHandler);

	    RQLSession session;
	    try
        {
	        session = protocol.newRQLSession();
	        session.init();
		    try
		    {
                session.send(rqlRequest);
		    }
		    catch (RQLProtocolException pe)
		    {
		        // A send failure closes the session before rethrowing; an error from close is only
		        // logged, and only when debugging is on, so the send failure is what reaches the
		        // outer catch.
		        try
                {
		            session.close();
                }
                catch (RQLProtocolException pe2)
                {
                    if (_DEBUG.isOn())
                    {
                        _DEBUG.log(pe2);
                    }
                }
		        throw pe;
		    }
        }
        catch (RQLProtocolException e)
        {
            // If the handler rethrows, the constructor fails; if it returns, the handle is built
            // with a null session and hasNextRQLResponse reports no responses.
            handleFatal(e);
            session = null;
        }
        _session = session;
	}

	public void close()
    {
	    try
        {
	        if (_session != null)
            {
	            _session.close();
            }
        }
        catch (RQLProtocolException e)
        {
            if (_DEBUG.isOn())
            {
                _DEBUG.log(e);
            }
        }
    }

	public RQLHandler getRQLHandler()
    {
	    return _handler;
    }

	public RQLRequest getRQLRequest()
    {
	    return _request;
    }

	public boolean hasNextRQLResponse()
    {
		if (_nextResponse != null || _nextException !=null)
		{
			// Next response or an exception is available already
			return true;
		}
    	// A session that failed to open yields an empty sequence.
    	if (_session == null)
    	{
    	    return false;
    	}
    	try
    	{
	    	try
	        {
		        _nextResponse = _session.receive();
		        // A null from receive marks the end of the responses.
		        return (_nextResponse != null);
	        }
	        catch (ConnectionLostException e)
	        {
	            // The handler decides the outcome: if it returns, iteration ends with false; if it
	            // throws, the exception is buffered below and true is returned so nextRQLResponse
	            // can rethrow it.
	            handleRQLException(e);
	            return false;
	        }
	        catch (RQLProtocolException e)
	        {
	        	handleRQLException(e);
	            return false;
	        }
    	}
    	catch (RQLException e)
		{
    		// Kept for the next call of nextRQLResponse()
        	_nextException = e;
        	return true;
		}
    }

	public RQLResponse nextRQLResponse() throws RQLException
    {
        if (!hasNextRQLResponse())
        {
            throw new IllegalStateException("No more responses.");
        }
		try
        {
        	// When an exception is buffered there is no response, because the early return above
        	// guarantees _nextResponse was null before the failed receive.
        	if (_nextResponse != null)// Call callbacks only if no exception occurred
				handleResponse(_nextResponse);
	        if (_nextException != null)
			{
				throw _nextException;
			}
	        
        	return _nextResponse;
        }
        finally
        {
        	// Clearing in finally means each buffered item is handed out once, even when the
        	// handler or the rethrow leaves by exception.
        	_nextResponse = null;
        	_nextException = null;
        }
    }
	
	private void handleRQLException(RQLException exception) throws RQLException
	{
		// This check runs first, so a serialization class mismatch is fatal even when the
		// exception itself is a message-format error.
		if (exception.getCause() instanceof InvalidClassException)
		{
            handleFatal(exception);
		}
		else if (isNonFatalException(exception))
		{
			handleError(exception);
		}
		else
		{
			//Unknown error.
			handleFatal(exception);
		}			
	}

	private void handleError(RQLException exception) throws
			RQLException
	{
	    _handler.handleError(exception);
	}

	private void handleFatal(RQLException exception) throws
            RQLException
    {
	    _handler.handleFatal(exception);
    }

	private void handleResponse(RQLResponse response) throws
            RQLException
    {
	    _handler.handleResponse(response);
    }
}
