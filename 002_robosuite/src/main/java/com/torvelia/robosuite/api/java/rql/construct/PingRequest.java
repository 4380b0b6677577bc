/*
 * An RQL request with no payload that is used as a ping. All of its state, including equality,
 * hashing and text, comes from RQLRequest. equals also requires the other object to be a
 * PingRequest.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public final class PingRequest extends RQLRequest {

    private static final long serialVersionUID = 849706383269946300L;

    public PingRequest() {
    }

    PingRequest(String hostName, String ipAddress) {
        super(hostName, ipAddress);
    }

    @Deprecated
    public PingRequest(String hostName, String ipAddress, String username, String password) {
        super(hostName, ipAddress, username, password);
    }

    public boolean equals(Object obj) {
        // The instanceof test runs after the superclass check, so a different request type with
        // the same base state is still rejected.
        return super.equals(obj) && obj instanceof PingRequest;
    }

    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        return super.toString();
    }
}
