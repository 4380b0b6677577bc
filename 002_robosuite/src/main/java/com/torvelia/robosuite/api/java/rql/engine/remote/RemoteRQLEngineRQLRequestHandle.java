/*
 * Drives one request over its own session. The constructor opens the session, inits it and sends
 * the request. hasNextRQLResponse reads ahead into a one-slot buffer, holding either a response or
 * an exception. nextRQLResponse passes a buffered response to the handler, rethrows a buffered
 * exception, and clears the buffer. If setup fails, the handler's fatal path runs and the session
 * stays null, so no responses are reported.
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

class RemoteRQLEngineRQLRequestHandle implements RQLRequestHandle, Serializable {
	private static final long serialVersionUID = 391298172721355429L;
	
	private static final Debug _DEBUG = Debug.getDebug(RemoteRQLEngineRQLRequestHandle.class);
	
	private final RQLRequest _request;
	private final RQLHandler _handler;
	private final RQLSession _session;
	
	/**
	 * Only message-format errors count as recoverable; every other RQLException is treated as
	 * fatal.
	 */
	private static boolean isNonFatalException(RQLException e) {
		if(e instanceof RQLMessageFormatException) {
			return true;
		}
		return false;
	}
	
	/**
	 * Look-ahead buffer filled by hasNextRQLResponse and cleared by nextRQLResponse, so repeated
	 * hasNext calls never read from the session twice.
	 */
	private RQLResponse _nextResponse = null;
	private RQLException _nextException = null;
	
	public RemoteRQLEngineRQLRequestHandle(final RQLRequest request, final RQLHandler handler, final RQLProtocol protocol) throws RQLException {
		_request = request;
		// The collecting wrapper is what receives every response and error; the caller's handler
		// is reached only through it.
		_handler = new ResponseCollectingRQLHandler(request, handler);
		
		RQLSession session;
		try {
			session = protocol.newRQLSession();
			session.init();
			try {
				session.send(request);
			}
			catch(RQLProtocolException e) {
				// Close the session before rethrowing the send failure;
				// a failure while closing is only logged.
				try {
					session.close();
				}
				catch(RQLProtocolException ee) {
					if(_DEBUG.isOn()) {
						_DEBUG.log(ee);
					}
				}
				throw e;
			}
		}
		catch(RQLProtocolException e) {
			// If the fatal handler throws, construction fails and no handle is returned. If it
			// returns normally, the handle exists with a null session and reports no responses.
			handleFatal(e);
			session = null;
		}
		_session = session;
	}

	public void close() {
		try {
			if(_session != null) _session.close();
		}
		catch(RQLProtocolException e) {
			if(_DEBUG.isOn()) {
				_DEBUG.log(e);
			}
		}
	}
	
	public RQLHandler getRQLHandler() {
		return _handler;
	}

	public RQLRequest getRQLRequest() {
		return _request;
	}

	public boolean hasNextRQLResponse() {
		if(_nextResponse != null || _nextException != null) return true;
	
		// A null session means setup failed or the stream has been exhausted of buffered items, so
		// nothing more is read.
		if(_session == null) return false;
		
		try {
			try {
				_nextResponse = _session.receive();
				// A null from receive marks the end of the stream.
				return _nextResponse != null;
			}
			catch(ConnectionLostException e) {
				// If the handler swallows the error, iteration simply ends. If it throws, the
				// outer catch buffers that exception and returns true, so nextRQLResponse rethrows
				// it once.
				handleRQLException(e);
				return false;
			}
			catch(RQLProtocolException e) {
				handleRQLException(e);
				return false;
			}
		}
		catch(RQLException e) {
			_nextException = e;
			return true;
		}
	}

	public RQLResponse nextRQLResponse() throws RQLException {
		if(!hasNextRQLResponse()) {
			throw new IllegalStateException("No more responses.");
		}
		
		try{
			// A response is handed to the handler before it is returned to the caller.
			if (_nextResponse != null)
				handleResponse(_nextResponse);
			
			if (_nextException != null)
				throw _nextException;
		
			return _nextResponse;
		}
		finally {
			// The buffer is cleared in finally so a rethrown exception, or an exception from the
			// handler, is not delivered twice.
			_nextResponse = null;
			_nextException = null;
		}
	}

	private void handleRQLException(RQLException e) throws RQLException {
		// Checked first, so an InvalidClassException cause is fatal even when the outer exception
		// is a message-format error that would otherwise be non-fatal.
		if(e.getCause() instanceof InvalidClassException) {
			handleFatal(e);
		}
		else if(isNonFatalException(e)) {
			handleError(e);
		}
		else {
			handleFatal(e);
		}
	}
	
	private void handleError(RQLException e) throws RQLException {
		_handler.handleError(e);
	}
	
	private void handleFatal(RQLException e) throws RQLException {
		_handler.handleFatal(e);
	}
	
	private void handleResponse(RQLResponse response) throws RQLException {
		_handler.handleResponse(response);
	}
}
