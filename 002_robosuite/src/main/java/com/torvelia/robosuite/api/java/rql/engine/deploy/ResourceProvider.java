package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.InputStream;

/**
 * Something that can provide a <code>InputStream</code> given a resource
 * name.
 */
public interface ResourceProvider {
  
  /**
   * Gets a resource and returns an input stream for it.
   * @param name the name of the resource to get
   * @return the resource input stream; this is <code>null</code>
   *         if the resource could not be found
   */
  public InputStream getResourceAsStream (String name);
}
