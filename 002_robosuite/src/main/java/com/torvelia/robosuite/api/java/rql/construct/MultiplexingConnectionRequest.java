/*
 * A connection-level RQL construct with no state of its own beyond its serial version.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public class MultiplexingConnectionRequest extends RQLConstruct {

    private static final long serialVersionUID = 6463001931470242425L;
    
}
