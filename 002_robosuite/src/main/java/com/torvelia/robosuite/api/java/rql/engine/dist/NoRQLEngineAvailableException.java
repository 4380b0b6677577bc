package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;

/**
 * An exception indicating that there was no remote RQL engine available to handle the request.
 */
public class NoRQLEngineAvailableException extends UnableToConnectException
{
   /**
    * Subclass of UnableToConnectException, so code catching that also catches this one.
    */
   public NoRQLEngineAvailableException()
   {
      super("The client-side distribution policy was unable to find an available RoboServer.");
   }
}
