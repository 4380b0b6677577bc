/*
 * Status request with no fields of its own, whose constructors only choose which host, address and
 * credential values reach RQLRequest.
 */
package com.torvelia.robosuite.api.java.rql.construct;

/**
 * RQL status request
 */
public class StatusRequest extends RQLRequest {

    private static final long serialVersionUID = 2379906664483841317L;

    /**
     * This uses RQLRequest's no-argument constructor.
     */
    public StatusRequest() {
    }

    public StatusRequest(String user, String password) {
        // This passes credentials only, with host name and IP address set to null.
        super(null, null, user, password);
    }

    public StatusRequest(String hostName, String ipAddress, String username, String password) {
        super(hostName, ipAddress, username, password);
    }

}
