/*
 * Immutable informational server response that pairs an ExecutionEvent with the execution id it
 * belongs to. Neither value is checked for null. equals runs the ServerInfoResponse and
 * ServerResponse checks and then compares both fields with EqualsUtil, which handles null.
 * hashCode XORs both field hashes into the inherited hash.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * The server sent an {@link ExecutionEvent}.
 */
public final class ServerExecutionEventResponse extends ServerInfoResponse {

    private static final long serialVersionUID = -5767043818539957234L;

    private final ExecutionEvent _executionEvent;
    private final String _executionId;

    public ServerExecutionEventResponse(Date date, ExecutionEvent executionEvent, String executionId) {
        super(date);
        _executionEvent = executionEvent;
        _executionId = executionId;
    }

    public ExecutionEvent getExecutionEvent() {
        return _executionEvent;
    }

    public String getExecutionId() {
        return _executionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(super.equals(obj))) {
            return false;
        }
        if (!(obj instanceof ServerExecutionEventResponse)) {
            return false;
        }
        final ServerExecutionEventResponse other = (ServerExecutionEventResponse) obj;
        // Both the event and the execution id must match, so the same event reported for two
        // executions gives unequal responses.
        return (EqualsUtil.equal(getExecutionEvent(), other.getExecutionEvent()) && EqualsUtil.equal(getExecutionId(), other.getExecutionId()));
    }

    @Override
    public int hashCode() {
        // Both fields that equals compares are folded in, which keeps hashCode consistent with
        // equals.
        return (super.hashCode() ^ HashCodeUtil.hashCode(getExecutionEvent()) ^ HashCodeUtil.hashCode(getExecutionId()));
    }

    @Override
    public String toString() {
        return ("ServerExecutionEventResponse(date=" + getDate() + ", executionEvent=" + getExecutionEvent() + ", executionId=" + getExecutionId() + ')');
    }

}
