/*
 * Creates RQL sessions; callers must init each one before sending.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;

public interface RQLProtocol {
	RQLSession newRQLSession() throws RQLProtocolException;
}
