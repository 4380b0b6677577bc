package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.deploy.CachingDeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentSupportRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.deploy.ResourceDeploymentDescriptorProvider;
import com.torvelia.robosuite.api.java.util.Debug;

import java.util.List;

/**
 * The default RQL engine. This class defines a default RQL engine to use
 * when a custom engine is not supplied. This engine will use the deployment
 * descriptor in the resource <code>default-engine-deploy.xml</code>, loaded
 * relative to this class.
 */
final class DefaultRQLEngine implements RQLEngine {

    private static final Debug _DEBUG = Debug.getDebug(DefaultRQLEngine.class);
    /**
     * Loaded relative to this class, so the resource must sit in this class's package.
     */
    private static final String DEPLOYMENT_DESCRIPTOR_RESOURCE_NAME =
            "default-engine-deploy.xml";
    private static final int DEPLOYMENT_DESCRIPTOR_CACHING_TIME = 86400;
    
    /**
     * Built eagerly when the class loads; an initialization failure only surfaces later, in
     * request(..).
     */
    private static final RQLEngine DEFAULT_RQL_ENGINE = new DefaultRQLEngine();
    
    public synchronized static RQLEngine getRQLEngine() {
        return DEFAULT_RQL_ENGINE;
    }
    
    private final RQLEngine _wrappedEngine;
    
    /**
     * Creates a new DefaultRQLEngine using the deployment descriptor in the
     * resource <code>default-engine-deploy.xml</code>. If the engine cannot
     * be initialized, no exception will be thrown, but the wrapped engine
     * will be null. Any calls to request(..) will then throw an exception.
     */
    private DefaultRQLEngine() {
        if (_DEBUG.isOn()) {
            _DEBUG.log("Initializing default RQL engine.");
        }
        
        RQLEngine engine = null;
        try {
            DeploymentDescriptorProvider provider =
                    new CachingDeploymentDescriptorProvider(
                    new ResourceDeploymentDescriptorProvider(DefaultRQLEngine.class, DEPLOYMENT_DESCRIPTOR_RESOURCE_NAME),
                    DEPLOYMENT_DESCRIPTOR_CACHING_TIME
            );
            engine = new DeploymentSupportRQLEngine(provider);
            
        } catch (Exception e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log("Exception occured when initializing default " +
                        "engine.", e);
            }
        }
        
        if (_DEBUG.isOn()) {
            _DEBUG.log("Default RQL engine set to: " + engine);
        }
        _wrappedEngine = engine;
    }
    
    public List request(RQLRequest request, RQLHandler handler)
    throws RQLException {
        // Unchecked, so callers catching RQLException will not catch this.
        if (_wrappedEngine == null) {
            throw new IllegalStateException("The default engine could not be " +
                    "initialized and cannot be used.");
        }
        return _wrappedEngine.request(request, handler);
    }
    
    /**
     * Returns a human readable string representation of this instance.
     */
    @Override
    public String toString() {
        return "DefaultRQLEngine(wrappedEngine=" +
                _wrappedEngine + ')';
    }
    
}
