package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

/**
 * Implementations RQLEngineFactory should create new RQLEngine instances and close them when 
 * they are not used anymore. 
 *
 */
public interface RQLEngineFactory {
	/**
	 * Creates a new RQLEngine for a given RoboServer configuration
	 * 
	 * @param roboServer The RoboServer to connect to
	 * @param isStandByServer whether the RoboServer is a stand by server
	 * @return a RQLEngine
	 */
	public RQLEngine createEngine(RoboServer roboServer, boolean isStandByServer);

	/**
	 * Shut down all engines and remove any resources held by them
	 */
	public void shutdown();
}
