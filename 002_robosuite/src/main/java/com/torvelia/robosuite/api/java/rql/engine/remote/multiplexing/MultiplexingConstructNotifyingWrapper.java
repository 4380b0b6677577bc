/*
 * Pairs an outgoing multiplexed construct with a semaphore that starts at zero permits, plus an
 * optional exception slot, so one thread can block in waitForSignal until another calls signal.
 * Each signal releases one waiter. A signal given before the wait is kept as a permit, so the wait
 * then returns at once.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;

import java.util.concurrent.Semaphore;

/**
 * MultiplexingConstructNotifyingWrapper
 */
public final  class MultiplexingConstructNotifyingWrapper {
  private MultiplexingRQLConstruct _construct;
  private Semaphore _semaphore;
  private RQLProtocolException _exception=null;
  public MultiplexingConstructNotifyingWrapper(MultiplexingRQLConstruct construct) {
          _construct = construct;
          _semaphore = new Semaphore(0);
  }

  public void waitForSignal() throws InterruptedException{
    _semaphore.acquire();
  }

  public void signal() {
    _semaphore.release();
  }

  public MultiplexingRQLConstruct getConstruct(){
    return _construct;
  }

  public RQLProtocolException getException() {
    return _exception;
  }

  /**
   * Set this before calling signal: the semaphore's release and acquire pair is what makes the
   * write visible to the waiting thread.
   */
  public void setException(RQLProtocolException exception) {
    this._exception = exception;
  }


}
