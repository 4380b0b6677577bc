/*
 * An RQL engine that runs every request over a supplied RQLProtocol. Each requestHandle call
 * creates a RemoteRQLEngineRQLRequestHandle, whose constructor opens its own session and sends the
 * request right away.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.engine.AbstractRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLRequestHandle;

public class RemoteRQLEngine extends AbstractRQLEngine {
	private final RQLProtocol _protocol;

	public RemoteRQLEngine(RQLProtocol protocol) {
		super();
		
		// Rejects a null protocol here so the failure shows at construction rather than at the
		// first request.
		if(protocol == null) throw new NullPointerException();
		
		_protocol = protocol;
	}
	
	@Override
	public RQLRequestHandle requestHandle(RQLRequest request, RQLHandler handler) throws RQLException {
		if(request == null) throw new NullPointerException();
		
		return new RemoteRQLEngineRQLRequestHandle(request, handler, _protocol);
	}
	
	public RQLProtocol getRQLProtocol() {
		return _protocol;
	}

	@Override
	public String toString() {
		return "RemoteRQLEngine(protocol=" + _protocol + ')';
	}
}
