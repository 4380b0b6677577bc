/*
 * Decorates another descriptor provider and reuses its last result until a time-to-live, given in
 * seconds, has passed; after that it fetches again.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

public class CachingDeploymentDescriptorProvider 
implements DeploymentDescriptorProvider {

    private static final int DEFAULT_TIME_TO_LIVE = 300; // 5 minutes
    
    private final DeploymentDescriptorProvider _decoratedProvider;
    private DeploymentDescriptor _cachedDescriptor;
    private int _timeToLive;
    /**
     * Starts at 0, so the first call loads.
     */
    private long _lastCached;
    
    public CachingDeploymentDescriptorProvider(DeploymentDescriptorProvider decoratedProvider,
                                               int timeToLive) {
        if (decoratedProvider == null) {
            throw new NullPointerException();
        }
        // Zero is accepted; it makes a call reload once the clock has moved past the previous load
        // time.
        if (timeToLive < 0) {
            throw new IllegalArgumentException("The timeToLive parameter must be positive.");
        }
        _decoratedProvider = decoratedProvider;
        _timeToLive = timeToLive;
    }
    
    public CachingDeploymentDescriptorProvider(DeploymentDescriptorProvider decoratedProvider) {
        this(decoratedProvider, DEFAULT_TIME_TO_LIVE);
    }
    
    public int getTimeToLive() {
        return _timeToLive;
    }

    /**
     * The setter performs no range check, unlike the constructor.
     */
    public void setTimeToLive(int timeToLive) {
        _timeToLive = timeToLive;
    }
    
    /* (non-Javadoc)
     * @see com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentDescriptorProvider#getDeploymentDescriptor()
     */
    public DeploymentDescriptor getDeploymentDescriptor() throws DeploymentException {
        if (shouldReload()) {
            _cachedDescriptor = _decoratedProvider.getDeploymentDescriptor();
            _lastCached = System.currentTimeMillis();
        }
        return _cachedDescriptor;
    }
    
    private boolean shouldReload() {
        // With the default of 300 seconds and a load at time T milliseconds, reloading starts once
        // the clock exceeds T + 300000.
        return _decoratedProvider == null || System.currentTimeMillis() > _lastCached + _timeToLive * 1000;
    }
}
