/*
 * Abstract base for informational server responses. It adds no state, only narrowing equals so
 * that the other object must also be a ServerInfoResponse.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Abstract base class for informational messages received from the server.
 */
public abstract class ServerInfoResponse extends ServerResponse {

    ServerInfoResponse(Date date) {
        super(date);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(super.equals(obj))) {
            return false;
        }
        // After the date check passes, only the type narrows equality here.
        return (obj instanceof ServerInfoResponse);
    }

    @Override
    public int hashCode() {
        // No fields are added, so the inherited hash stays consistent with equals.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return ("ServerInfoResponse(date=" + getDate() + ")");
    }

}
