/*
 * A two-way RQL channel. The request handle uses it in this order: init, send one request, receive
 * until a null response, then close.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

public interface RQLSession {
	void init() throws RQLProtocolException;
	
	void send(RQLRequest request) throws RQLProtocolException;
	RQLResponse receive() throws RQLProtocolException;
	void close() throws RQLProtocolException;
}
