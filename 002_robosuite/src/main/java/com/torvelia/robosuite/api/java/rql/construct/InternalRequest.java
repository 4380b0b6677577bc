/*
 * Carries an arbitrary Serializable object as an RQL request. It has optional host, IP and
 * credentials, which are held by the RQLRequest superclass. Equality needs the superclass to agree
 * and the wrapped objects to be equal. The hash uses only the wrapped object.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

public final class InternalRequest extends RQLRequest {

    private static final long serialVersionUID = -6265062254611314941L;
    
    private final Object _requestObject;

    public InternalRequest(Object requestObject) {
        // A null argument fails instanceof too, so null is rejected with IllegalArgumentException,
        // not NullPointerException.
        if (!(requestObject instanceof Serializable)) {
            throw new IllegalArgumentException("Request object must be Serializable.");
        }
        _requestObject = requestObject;
    }

    public InternalRequest(Object requestObject, String hostName, String ipAddress) {
        super(hostName, ipAddress);
        if (!(requestObject instanceof Serializable)) {
            throw new IllegalArgumentException("Request object must be Serializable.");
        }
        _requestObject = requestObject;
    }

    /**
     * Takes its arguments in a different order from the other constructors, with the request
     * object last.
     */
    public InternalRequest(String hostName, String ipAddress, String username, String password, Object requestObject) {
        super(hostName, ipAddress, username, password);
        if (!(requestObject instanceof Serializable)) {
            throw new IllegalArgumentException("Request object must be Serializable.");
        }
        _requestObject = requestObject;
    }

    public Object getRequestObject() {
        return _requestObject;
    }

    public String toString() {
        // Credentials are not included in the text.
        return "InternalRequest(" +
            "requestObject=" + getRequestObject() +
            ", ipAddress=" + getIPAddress() +
            ", hostName=" + getHostName() +
            ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!super.equals(obj)) {
            return false;
        }
        
        if (!(obj instanceof InternalRequest)) {
            return false;
        }
        
        InternalRequest other = (InternalRequest) obj;
        
        return EqualsUtil.equal(this.getRequestObject(), other.getRequestObject());
    }
    
    public int hashCode() {
        // Hashes only the wrapped object. This stays consistent with equals, because equal
        // instances must have equal request objects.
        return HashCodeUtil.hashCode(_requestObject);
    }
}
