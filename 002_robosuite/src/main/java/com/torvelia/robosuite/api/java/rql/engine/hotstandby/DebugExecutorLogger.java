/*
 * Reports executor events through this class's Debug instance, so output appears only when
 * debugging is switched on for it. Each callback checks isOn() before building its message, which
 * skips the string concatenation when logging is off.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.Debug;

/**
 * Logs messages using Debug.getDebug
 * 
 *  @see Debug#getDebug
 *
 */
public class DebugExecutorLogger implements ExecutorLogger {
	private final static Debug _DEBUG = Debug.getDebug(DebugExecutorLogger.class);

	@Override
	public void onNotEnoughStandbyServers(int unavailablePrimaryServers, 
			int missingStandByServers) {
		
		if(_DEBUG.isOn()) {
			// Both counts are inserted as given; for example, 2 and 1 produce "There are currently
			// 2 offline primary server, you need 1 additional stand by servers".
			_DEBUG.log("Not enough stand by RoboServers to fill in for " +
					"offline primary servers. " +
					"There are currently " + unavailablePrimaryServers + 
					" offline primary server, you need " + missingStandByServers +
					" additional stand by servers to cover the gap.");
		}
	}

	@Override
	public void onInvalidLicense(RoboServer roboServer, String message) {
		if(_DEBUG.isOn()) {
			_DEBUG.log("Invalid license for RoboServer " + 
					"" + roboServer + ". Message: " + message);
		}
	}

	@Override
	public void onShutDownNotCalled(String error) {
		if(_DEBUG.isOn()) {
			_DEBUG.log(error);
		}
	}

	@Override
	public void onRepositoryException(RepositoryClientException e) {
		if(_DEBUG.isOn()) {
			// Only the message text is logged; the exception's type and stack trace are not.
			_DEBUG.log(e.getMessage());
		}
	}

	@Override
	public void onServerOffline(RoboServer server, String details) {
		if(_DEBUG.isOn()) {
			_DEBUG.log(server + " went offline because: " + details);
		}
	}
	

}
