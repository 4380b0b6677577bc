/*
 * Reports the same executor events as the Debug-based logger, but writes each one unconditionally
 * to standard output with System.out.println. The messages match the Debug variant except for the
 * offline notice, whose wording differs.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.Debug;

/**
 * Logs messages with System.out.println
 * 
 */
public class DefaultExecutorLogger implements ExecutorLogger {
	private final static Debug _DEBUG = Debug.getDebug(DefaultExecutorLogger.class);

	@Override
	public void onNotEnoughStandbyServers(int unavailablePrimaryServers, 
			int missingStandByServers) {
		System.out.println("Not enough stand by RoboServers to fill in for " +
				"offline primary servers. " +
				"There are currently " + unavailablePrimaryServers + 
				" offline primary server, you need " + missingStandByServers +
				" additional stand by servers to cover the gap.");
	}

	@Override
	public void onInvalidLicense(RoboServer roboServer, String message) {
		System.out.println("Invalid license for RoboServer " + 
				"" + roboServer + ". Message: " + message);
	}

	@Override
	public void onShutDownNotCalled(String error) {
		System.out.println(error);
	}

	@Override
	public void onRepositoryException(RepositoryClientException e) {
		// Only getMessage() is printed, so the exception type and stack trace are lost.
		System.out.println(e.getMessage());
	}

	@Override
	public void onServerOffline(RoboServer server, String details) {
		// The details follow the server's string form and the fixed text " went offline. ".
		System.out.println(server + " went offline. " + details);
	}

}
