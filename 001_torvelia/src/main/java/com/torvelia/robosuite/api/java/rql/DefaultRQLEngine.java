package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.deploy.CachingDeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentSupportRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.deploy.ResourceDeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.util.Debug;

import java.util.List;

/**
 * <p>
 * The default RQLEngine used when no specific engine is given.
 * </p>
 * 
 * <p>
 * This class wraps a
 * {@link com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentSupportRQLEngine}
 * configured by the deployment descriptor resource default-engine-deploy.xml,
 * loaded relative to this class. If the engine cannot be initialized, requests
 * fail with an IllegalStateException.
 * </p>
 */
final class DefaultRQLEngine implements RQLEngine
{
	/**
	 * <p>
	 * The debug object used for logging.
	 * </p>
	 */
	private static final Debug _DEBUG = Debug.getDebug(DefaultRQLEngine.class);

	/**
	 * <p>
	 * The location of the resource representing the deployment descriptor for the
	 * default engine.
	 * </p>
	 */
	private static final String DEPLOYMENT_DESCRIPTOR_RESOURCE_NAME = "default-engine-deploy.xml";

	/**
	 * <p>
	 * The length of time to cache settings from the deployment descriptor.
	 * </p>
	 */
	private static final int DEPLOYMENT_DESCRIPTOR_CACHING_TIME = 86400;

	/**
	 * <p>
	 * The shared default RQLEngine that is used if a specific RQLEngine isn't
	 * given.
	 * </p>
	 */
	private static final RQLEngine DEFAULT_RQL_ENGINE = new DefaultRQLEngine();

	/**
	 * <p>
	 * Accessor method for shared handle to the default engine that is shared
	 * between clients.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * The shared engine that should be used by clients as their default engine.
	 * </p>
	 */
	public static synchronized RQLEngine getRQLEngine()
	{
		// The instance is created once, when the class is initialised; this method only returns
		// it.
		return DEFAULT_RQL_ENGINE;
	}

	/**
	 * <p>
	 * The engine to pass through to.
	 * </p>
	 */
	private final RQLEngine _wrappedEngine;

	/**
	 * <p>
	 * Initializes the DeploymentSupportRQLEngine
	 * </p>
	 */
	private DefaultRQLEngine()
	{
		if (_DEBUG.isOn())
		{
			_DEBUG.log("Initializing default RQL engine.");
		}

		// Any Exception while building the provider or engine leaves this null instead of failing
		// class initialisation. The failure is logged only when debugging is on; otherwise it
		// first shows up at the first request.
		RQLEngine engine = null;
		try
		{
			// The descriptor is read from the named resource next to this class. It is wrapped in
			// a caching provider using DEPLOYMENT_DESCRIPTOR_CACHING_TIME.
			DeploymentDescriptorProvider provider = new CachingDeploymentDescriptorProvider(
					new ResourceDeploymentDescriptorProvider(DefaultRQLEngine.class,
							DEPLOYMENT_DESCRIPTOR_RESOURCE_NAME),
					DEPLOYMENT_DESCRIPTOR_CACHING_TIME);
			engine = new DeploymentSupportRQLEngine(provider);
		} catch (Exception e)
		{
			if (_DEBUG.isOn())
			{
				_DEBUG.log("Exception occured when initializing default engine.", e);
			}
		}

		if (_DEBUG.isOn())
		{
			_DEBUG.log("Default RQL engine set to: " + engine);
		}
		_wrappedEngine = engine;
	}

	/**
	 * <p>
	 * @see com.torvelia.robosuite.api.java.rql.engine.RQLEngine#request(com.torvelia.robosuite.api.java.rql.construct.RQLRequest,
	 *      com.torvelia.robosuite.api.java.rql.engine.RQLHandler)
	 * </p>
	 */
	@Override
	public List<RQLResponse> request(RQLRequest request, RQLHandler handler)
			throws RQLException
	{
		// This is an unchecked IllegalStateException, not an RQLException, so callers that catch
		// only RQLException will not see it.
		if (_wrappedEngine == null)
		{
			throw new IllegalStateException(
					"The default engine could not be initialized and cannot be used.");
		}
		return _wrappedEngine.request(request, handler);
	}

	/**
	 * <p>
	 * @see java.lang.Object#toString()
	 * </p>
	 */
	@Override
	public String toString()
	{
		return "DefaultRQLEngine(wrappedEngine=" + _wrappedEngine + ')';
	}
}
