/*
 * Checked RQL exception for a reference to an undefined cluster. The constructor formats the name
 * into a message telling the caller to configure the cluster first, and keeps the name for
 * getClusterName.
 */
package com.torvelia.robosuite.api.java.rql;

/**
 * This exception is thrown when a reference to a non-existant cluster is made.
 */
public class ClusterNotFoundException extends RQLException {

    private static final long serialVersionUID = 293559991036569083L;

    private String _clusterName;
    public static final String EXCEPTION_FORMAT = "The cluster '%s' has not been "+
            "defined. You should call Request.configureCluster(..) before you can execute any requests";

    public ClusterNotFoundException(String clusterName) {
        super(String.format(EXCEPTION_FORMAT, clusterName));
        _clusterName = clusterName;
    }

    public String getClusterName() {
        return _clusterName;
    }

}
