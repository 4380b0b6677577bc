package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

/**
 * Default implementation of a Stoppable.
 * 
 */
public class DefaultStoppable implements Stoppable {
	private String _executionId;
	private String _userName;
	private String _password;
	private RQLEngine _engine;
	
	/**
	 * Constructor
	 * @param executionId RobotExecution id
	 * @param userName RoboServer userName
	 * @param password RoboServer password
	 * @param engine RQLEngine
	 */
	public DefaultStoppable(String executionId, String userName, String password, RQLEngine engine) {
		_executionId = executionId;
		_userName = userName;
		_password = password;
		_engine = engine;
	}
	
	@Override
	public void stop() throws RQLException {
		// Stops the stored execution id using the stored credentials. The reply goes to a new
		// DefaultRQLHandler, and any failure is thrown to the caller as RQLException.
		_engine.request(new StopRequest(null, null, _executionId, _userName, _password), new DefaultRQLHandler());
	}

}
