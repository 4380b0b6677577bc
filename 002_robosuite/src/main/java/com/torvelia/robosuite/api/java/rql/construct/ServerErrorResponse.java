/*
 * Immutable error reported by the server itself, holding a message and the inherited date but no
 * robot fields. equals passes through ServerResponse's checks and then compares the messages with
 * EqualsUtil, which handles null. hashCode XORs the message hash into the inherited hash.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * Error message received from the server.
 */
public final class ServerErrorResponse extends ServerResponse implements ErrorResponse {

    private static final long serialVersionUID = 1148143801002785632L;

    private final String _message;

    public ServerErrorResponse(Date date, String message) {
        super(date);
        // The message is not checked for null.
        _message = message;
    }

    public String getErrorMessage() {
        return _message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(super.equals(obj))) {
            return false;
        }
        if (!(obj instanceof ServerErrorResponse)) {
            return false;
        }
        final ServerErrorResponse other = (ServerErrorResponse) obj;
        // At this point the dates have already matched through the superclass chain.
        return (EqualsUtil.equal(getErrorMessage(), other.getErrorMessage()));
    }

    @Override
    public int hashCode() {
        return (super.hashCode() ^ HashCodeUtil.hashCode(getErrorMessage()));
    }

    @Override
    public String toString() {
        // The message is quoted so that its exact bounds show in logs.
        return ("ServerErrorResponse(" + "date=" + getDate() + "," + "errorMessage=\"" + getErrorMessage() + "\")");
    }

}
