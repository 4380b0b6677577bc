/*
 * Carries an arbitrary object as an RQL response with a date that the RQLResponse superclass
 * holds. Equality and hashing combine the superclass state with the wrapped object.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

public final class InternalResponse extends RQLResponse {

    private static final long serialVersionUID = 1652904204331641869L;
    
    private final Object _responseObject;

    public InternalResponse(Object responseObject, Date date) {
        super(date);
        // No type check is made here, unlike InternalRequest, which requires a Serializable value.
        _responseObject = responseObject;
    }

    public Object getResponseObject() {
        return _responseObject;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("InternalResponse(");
        result.append("responseObject = ").append(getResponseObject());
        result.append(", date=").append(getDate());
        result.append(')');
        return result.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Superclass state, which includes whatever it compares from the date, has to match before
        // the wrapped objects are compared.
        if (!super.equals(obj)) {
            return false;
        }
        
        if (!(obj instanceof InternalResponse)) {
            return false;
        }
        
        InternalResponse other = (InternalResponse) obj;
        
        return EqualsUtil.equal(this.getResponseObject(), other.getResponseObject());
    }
    
    public int hashCode() {
        // XOR of the superclass hash and the response object's hash, so two equal responses hash
        // alike.
        return super.hashCode() ^
            HashCodeUtil.hashCode(_responseObject);
    }
}
