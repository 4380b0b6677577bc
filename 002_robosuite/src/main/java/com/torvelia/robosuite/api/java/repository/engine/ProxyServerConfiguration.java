package com.torvelia.robosuite.api.java.repository.engine;

/**
 * Defines a proxy server configuration to use when connecting to the repository.
 */
public class ProxyServerConfiguration {
    private String _proxyHost;
    private int _proxyPort;
    
    private String _proxyUser;
    private String _proxyPassword;
        
    /**
     * Standard constructor - to use no authentication, pass in
     * null for the proxy user and password.
     * @param proxyHost The name or IP address of the proxy server.
     * @param proxyPort The port.
     * @param proxyUser The username to use for authentication.
     * @param proxyPassword The password to use for authentication.
     */
    public ProxyServerConfiguration(String proxyHost, int proxyPort,
                                    String proxyUser, String proxyPassword) {
        // Host and port are stored unchecked, so a null host or an out-of-range port is kept as
        // given.
        _proxyHost = proxyHost;
        _proxyPort = proxyPort;
        // Null user and password are stored as "", so the getters never return null and no
        // authentication shows up as empty strings.
        _proxyUser = proxyUser == null ? "" : proxyUser;
        _proxyPassword = proxyPassword == null ? "" : proxyPassword;
    }
    
    /**
     * Gets the proxy server host.
     * @return The host name or IP address of the proxy server.
     */
    public String getProxyHost() {
        return _proxyHost;
    }
    
    /**
     * Gets the proxy server port.
     * @return The port to connect to on the proxy.
     */
    public int getProxyPort() {
        return _proxyPort;
    }
    
    /**
     * Gets the proxy user.
     * @return The username to authenticate with.
     */
    public String getProxyUser() {
        return _proxyUser;
    }

    /**
     * Gets the proxy password.
     * @return The password to authenticate with.
     */
    public String getProxyPassword() {
        return _proxyPassword;
    }
}
