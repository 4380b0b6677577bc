/*
 * Checked RQL exception raised when no cluster is configured; its only constructor always uses the
 * fixed message below.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;

public class NoClusterFoundException extends RQLException {

	private static final long serialVersionUID = 2935542391036569083L;

    public static final String EXCEPTION_MESSAGE = 
        "No clusters have been defined. You should call Request.configureCluster(..) before you can execute any requests";	
	
	public NoClusterFoundException() {
		super(EXCEPTION_MESSAGE);
	}

    
	
}
