/*
 * Defines the one operation a response handler uses to stop a running robot.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.rql.RQLException;

public interface Stoppable {

	/**
	 * Stops the executing robot.
	 */
	public void stop() throws RQLException;
}
