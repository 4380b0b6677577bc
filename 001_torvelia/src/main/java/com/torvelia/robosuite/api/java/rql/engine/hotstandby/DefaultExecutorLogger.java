/*
 * Executor logger that prints every hot-standby notification straight to standard output. No debug
 * switch or level is checked, so all messages always appear.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.Debug;

public class DefaultExecutorLogger implements ExecutorLogger {
    private static final Debug _DEBUG = Debug.getDebug(DefaultExecutorLogger.class);

    @Override
    public void onNotEnoughStandbyServers(int unavailablePrimaryServers,
            int missingStandByServers) {
        // Both counts are printed exactly as the caller passes them. For example, 2 and 1 yield
        // "currently 2 offline primary server, you need 1 additional stand by servers".
        System.out
                .println("Not enough stand by RoboServers to fill in for offline primary servers." +
                        " There are currently " + unavailablePrimaryServers +
                        " offline primary server, you need " + missingStandByServers +
                        " additional stand by servers to cover the gap.");

    }

    @Override
    public void onInvalidLicense(RoboServer roboServer, String message) {
        System.out
                .println("Invalid license for RoboServer " + roboServer + ". Message: " + message);
    }

    @Override
    public void onShutDownNotCalled(String error) {
        System.out.println(error);
    }

    @Override
    public void onRepositoryException(RepositoryClientException e) {
        // Only the message is printed, so the stack trace and cause chain are not shown.
        System.out.println(e.getMessage());
    }

    @Override
    public void onServerOffline(RoboServer server, String details) {
        // The details text follows the server's toString after a period and space.
        System.out.println(server + " went offline. " + details);
    }
}
