/*
 * Abstract base for responses sent by the server. It holds only the inherited date and narrows
 * equals to ServerResponse instances.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Abstract base class for responses sent by the server.
 */
public abstract class ServerResponse extends RQLResponse {

    ServerResponse(Date date) {
        super(date);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(super.equals(obj))) {
            return false;
        }
        // A robot response with the same date fails this test, so server and robot responses never
        // compare equal.
        return (obj instanceof ServerResponse);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return ("ServerResponse(date=" + getDate() + ")");
    }

}
