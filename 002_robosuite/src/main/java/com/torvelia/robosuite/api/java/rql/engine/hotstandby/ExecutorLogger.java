package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;

/**
 * This interface is used by the HotStandbyRQLEngineExecutor to log events.
 * 
 * @see HotStandbyRQLEngineExecutor
 *
 */
public interface ExecutorLogger {

	/**
	 * Called when there are not enough stand by RoboServers to fill in for offline
	 * primary RoboServers. DebugExecutorLogger and DefaultExecutorLogger will log a
	 * message, which can be overridden in custom implementations.
	 * 
	 * @param unavailablePrimaryServers Number of RoboServers that are currently not available.
	 * @param missingStandByServers Number of additional stand by RoboServers needed to cover the gap.
	 * 
	 * @see HotStandbyRQLEngineExecutor
	 */
	@Deprecated
	public void onNotEnoughStandbyServers(int unavailablePrimaryServers, int missingStandByServers);
	
	/**
	 * Called if a RoboServer reports a license type that does not match the cluster license.
	 * 
	 * @param roboServer The RoboServer with the invalid license
	 * @param errorMessage The reason for the failure
	 */
	public void onInvalidLicense(RoboServer roboServer, String errorMessage);
	
	/**
	 * This method is called if the defaultConfiguration is used after a shutdown.
	 * DebugExecutorLogger and DefaultExecutorLogger will log the error message,
	 * which can be overridden in custom implementations.
	 * 
	 * @param error The message to log.
	 */
	public void onShutDownNotCalled(String error);
	
	/**
	 * Called if the a RepositoryClientService throws an exception. DebugExecutorLogger and 
	 * DefaultExecutorLogger will log the error details, which can be 
	 * overridden in custom implementations.
	 * 
	 * @param e The exception thrown
	 */
	public void onRepositoryException(RepositoryClientException e);

	/**
	 * Called if a RoboServer in the cluster is taken offline due to any reason. DebugExecutorLogger
	 * and DefaultExecutorLogger will log the error details, which can be 
	 * overridden in custom implementations.
	 * 
	 * @param server The RoboServer that went offline
	 * @param offlineMessage The error details
	 */
	public void onServerOffline(RoboServer server, String offlineMessage);
}
