package com.torvelia.robosuite.api.java.rql.construct;

/**
 * RQL shutdown request
 */
public class ShutdownRequest extends RQLRequest {

    private static final long serialVersionUID = 6362834833512265760L;

    private ShutdownMethod _shutdownMethod;
    /**
     * -1 is the value the constructor without a timeout passes.
     */
    private int _timeout = -1;

    /**
     * The method may be null, for example when fromInt found no match.
     */
    public ShutdownRequest(ShutdownMethod argument, int timeout, String hostName, String ipAddress, String username, String password) {
        super(hostName, ipAddress, username, password);
        _shutdownMethod = argument;
        _timeout = timeout;
    }

    public ShutdownRequest(ShutdownMethod method, String hostName, String ipAddress, String username, String password) {
        this(method, -1, hostName, ipAddress, username, password);
    }

    /**
     * This uses the superclass's no-argument constructor, so no host, address or credentials are
     * passed.
     */
    public ShutdownRequest(ShutdownMethod method, int timeout) {
        _shutdownMethod = method;
        _timeout = timeout;
    }

    /**
     * @return the ShutdownMethod to be used, as enumerated by {@link ShutdownMethod}.
     */
    public ShutdownMethod getShutdownMethod() {
        return _shutdownMethod;
    }

    /**
     * @return The maximum amount of time to allow the shutdown process to take.
     */
    public int getTimeout() {
        return _timeout;
    }
}
