/*
 * Checked RQL exception for an attempt to define a cluster name that already exists; the name is
 * formatted into the message and kept for getClusterName.
 */
package com.torvelia.robosuite.api.java.rql;

/**
 * This exception is thrown when redefining an already defined cluster.
 */
public class ClusterAlreadyDefinedException extends RQLException {

    private static final long serialVersionUID = -6444881828399619054L;
    public static final String EXCEPTION_FORMAT = "The cluster '%s' already exists.";

    private String _clusterName;

    public ClusterAlreadyDefinedException(String clusterName) {
        // A null name is formatted as the text null.
        super(String.format(EXCEPTION_FORMAT, clusterName));
        _clusterName = clusterName;
    }

    public String getClusterName() {
        return _clusterName;
    }

}
