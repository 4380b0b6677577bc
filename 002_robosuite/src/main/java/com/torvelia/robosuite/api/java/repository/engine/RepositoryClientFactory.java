package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory class for retrieving instances of implementations
 * of the {@link RepositoryClient} interface.
 */
public class RepositoryClientFactory {

    /**
     * Gets an instance of the default RepositoryClient implementation.
     *
     * @param url      The base URL of the repository.
     * @param userName The account username.
     * @param password The account password.
     * @return The implementation.
     * @throws RepositoryClientException Unable to create an
     *                                   instance of the implementation.
     */
    public static RepositoryClient createRepositoryClient(String url,
                                                          String userName, String password)
            throws RepositoryClientException {
        // Delegates with a null proxy configuration.
        return createRepositoryClient(url, userName, password, null);
    }

    /**
     * Gets an instance of the default RepositoryClient implementation.
     *
     * @param url                The base URL of the repository.
     * @param userName           The account username.
     * @param password           The account password.
     * @param proxyConfiguration The proxy configuration to be used.
     * @return The implementation.
     * @throws RepositoryClientException Unable to create an
     *                                   instance of the implementation.
     */
    public static RepositoryClient createRepositoryClient(String url,
                                                          String userName, String password,
                                                          ProxyServerConfiguration proxyConfiguration)
            throws RepositoryClientException {
        // The repository requirements check runs before the URL is looked at.
        StartupCheck.verifyRepositoryRequirements();

        if (url.toLowerCase().startsWith("https")) {
            StartupCheck.verifyCOMMONS_SSL_FOUND();
        }

        try {

            // The implementation is looked up by name at run time, so this class has no
            // compile-time reference to it. A missing class ends in the generic catch.
            Class cls = Class.forName(
                    "com.torvelia.robosuite.api.java.repository.engine.RepositoryClientImpl"
            );

            // getConstructor finds only public constructors. The implementation must declare one
            // taking exactly (String, String, String, ProxyServerConfiguration) in this order.
            Constructor c = cls.getConstructor(new Class[]{
                    String.class, String.class, String.class, ProxyServerConfiguration.class
            });
            return (RepositoryClient) c.newInstance(new Object[]{
                    url, userName, password, proxyConfiguration
            });
        } catch (InvocationTargetException e) {
            // A RepositoryClientException thrown by the constructor is passed on unchanged. Any
            // other cause is wrapped in a new exception that keeps it as its cause.
            if (e.getTargetException() instanceof RepositoryClientException) {
                throw (RepositoryClientException) e.getTargetException();
            } else {
                RepositoryClientException rce = new RepositoryClientException("Unknown Exception "
                        + e.getTargetException());
                rce.initCause(e.getTargetException());
                throw rce;
            }
        } catch (Exception e) {
            // Other failures, such as a missing constructor or a ClassCastException, are reduced
            // to their message only.
            throw new RepositoryClientException(e.getMessage());
        }
    }

    /**
     * This class cannot be instantiated.
     */
    private RepositoryClientFactory() {
    }
}
