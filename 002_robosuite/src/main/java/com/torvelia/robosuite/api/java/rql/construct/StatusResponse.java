/*
 * Status reply from the server that holds one RobotStatus per robot and exposes the list as a
 * read-only view.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Status information about the server.
 */
public class StatusResponse extends ServerResponse {

    private final List<RobotStatus> _robotStatuses;

    public StatusResponse(List<RobotStatus> robotStatus, Date date) {
        super(date);
        // The list is wrapped, not copied, so later changes to the caller's list show through
        // here. A null list throws NullPointerException.
        _robotStatuses = Collections.unmodifiableList(robotStatus);
    }

    public List<RobotStatus> getRobotStatuses() {
        // Callers get the read-only view, and any attempt to change it throws
        // UnsupportedOperationException.
        return _robotStatuses;
    }

    @Override
    public String toString() {
        return "StatusResponse{" +
                "_robotStatuses=" + _robotStatuses +
                '}';
    }
}
