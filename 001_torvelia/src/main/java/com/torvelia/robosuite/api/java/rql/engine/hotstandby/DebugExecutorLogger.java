/*
 * Executor logger that writes each hot-standby notification to this class's debug channel, only
 * while that channel is on. With debug off, every callback does nothing. The messages match
 * DefaultExecutorLogger, except that the offline message joins the details with "because".
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.Debug;

public class DebugExecutorLogger implements ExecutorLogger {
    private static final Debug _DEBUG = Debug.getDebug(DebugExecutorLogger.class);

    @Override
    public void onNotEnoughStandbyServers(int unavailablePrimaryServers, int missingStandByServers) {
        // Checking isOn first avoids building the concatenated message when debug output is
        // disabled.
        if (_DEBUG.isOn()) {
            _DEBUG.log("Not enough stand by RoboServers to fill in for offline primary servers." +
                    " There are currently " + unavailablePrimaryServers +
                    " offline primary server, you need " + missingStandByServers +
                    " additional stand by servers to cover the gap.");

        }
    }

    @Override
    public void onInvalidLicense(RoboServer roboServer, String message) {
        if (_DEBUG.isOn()) {
            _DEBUG.log("Invalid license for RoboServer " + roboServer + ". Message: " + message);

        }
    }

    @Override
    public void onShutDownNotCalled(String error) {
        if (_DEBUG.isOn()) {
            _DEBUG.log(error);
        }
    }

    @Override
    public void onRepositoryException(RepositoryClientException e) {
        // Only the exception message is logged, so the stack trace and cause chain are lost.
        if (_DEBUG.isOn()) {
            _DEBUG.log(e.getMessage());
        }
    }

    @Override
    public void onServerOffline(RoboServer server, String details) {
        if (_DEBUG.isOn()) {
            // The server is rendered through its toString, followed by the caller's details text.
            _DEBUG.log(server + " went offline because: " + details);
        }
    }
}
