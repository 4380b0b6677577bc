package com.torvelia.robosuite.api.java.rql.engine.deploy;

/**
 * Implementation of a <code>DeploymentDescriptorProvider</code> that caches
 * <code>DeploymentDescriptor</code>s provided to it by a decorated
 * <code>DeploymentDescriptorProvider</code> for no more than X seconds,
 * where X is a value specified during construction.
 */
public class CachingDeploymentDescriptorProvider implements DeploymentDescriptorProvider {
  
  private final static int DEFAULT_TIME_TO_LIVE = 300;
  
  private final DeploymentDescriptorProvider _decoratedProvider;
  private DeploymentDescriptor _cachedDescriptor;
  private int _timeToLive;
  private long _lastCached;
  
  /**
   * Constructor that creates the provider and sets the time-to-live value.
   * @param decoratedProvider the decorated provider
   * @param timeToLive the time-to-live value
   * @throws IllegalArgumentException if <code>timeToLive</code> is negative
   */
  public CachingDeploymentDescriptorProvider(DeploymentDescriptorProvider decoratedProvider,
                                             int timeToLive) {
    
    if (decoratedProvider == null) {
      throw new NullPointerException();
    }
    if (timeToLive < 0) {
      throw new IllegalArgumentException("The timeToLive parameter must be positive.");
    }
    
    _decoratedProvider = decoratedProvider;
    _timeToLive = timeToLive;
  }

  /**
   * Constructor that creates the provider with the <b>default</b> time-to-live
   * value.
   * @param decoratedProvider the decorated provider
   */
  public CachingDeploymentDescriptorProvider(DeploymentDescriptorProvider decoratedProvider) {
    this(decoratedProvider, DEFAULT_TIME_TO_LIVE);
  }

  /**
   * Gets the time-to-live value.
   * @return the time-to-live value
   */
  public int getTimeToLive () {
    return _timeToLive;
  }

  /**
   * Sets the time-to-live value.
   * @param timeToLive the time-to-live value
   */
  public void setTimeToLive (int timeToLive) {
    _timeToLive = timeToLive;
  }

  public DeploymentDescriptor getDeploymentDescriptor ()
                                        throws DeploymentException {
    if (shouldReload()) {
      _cachedDescriptor = _decoratedProvider.getDeploymentDescriptor();
      // Stamped after a successful load only, so a failing load throws and is retried on the next
      // call.
      _lastCached = System.currentTimeMillis();
    }
    return _cachedDescriptor;
  }
  
  /**
   * The first call always reloads because _lastCached starts at 0. The TTL is in seconds: 300
   * gives a 300000 ms window.
   */
  private boolean shouldReload () {
    return _decoratedProvider == null ||
           System.currentTimeMillis() > _lastCached + (_timeToLive * 1000);
  }
}
