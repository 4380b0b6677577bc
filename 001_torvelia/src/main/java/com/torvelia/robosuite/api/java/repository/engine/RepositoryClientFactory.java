/*
 * Creates RepositoryClient instances: it runs a startup check, then loads the implementation class
 * by name through reflection, so this class has no compile-time dependency on it. Reflection and
 * constructor exceptions reach the caller as RepositoryClientException.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class RepositoryClientFactory {

	public static RepositoryClient createRepositoryClient(String repositoryURL, String repositoryUser,
			String repositoryPassword) throws RepositoryClientException {
		// Passes a null proxy configuration on to the four-argument form.
		return createRepositoryClient(repositoryURL, repositoryUser, repositoryPassword, null);
	}

	public static RepositoryClient createRepositoryClient(String repositoryURL, String repositoryUser,
			String repositoryPassword, ProxyServerConfiguration proxyServerConfig) throws RepositoryClientException {
		StartupCheck.verifyRepositoryRequirements();
		try {
			Class<?> cls = Class
					.forName("com.torvelia.robosuite.api.java.repository.engine.RepositoryClientImpl");
			// getConstructor finds only public constructors, so the class must publicly declare
			// one taking three Strings and a ProxyServerConfiguration.
			Constructor<?> c = cls.getConstructor(String.class, String.class, String.class,
					ProxyServerConfiguration.class);
			return (RepositoryClient) c.newInstance(repositoryURL, repositoryUser, repositoryPassword,
					proxyServerConfig);
		} catch (InvocationTargetException ite) {
			// Exceptions thrown inside the constructor arrive wrapped in
			// InvocationTargetException. A RepositoryClientException is rethrown unchanged;
			// anything else is reduced to its toString in a new message, without the cause.
			if (ite.getTargetException() instanceof RepositoryClientException) {
				throw (RepositoryClientException) ite.getTargetException();
			} else {
				throw new RepositoryClientException("Unknown Exception " + ite.getTargetException());
			}
		} catch (Exception e) {
			// Covers reflection failures such as ClassNotFoundException or NoSuchMethodException,
			// keeping only their message.
			throw new RepositoryClientException(e.getMessage());
		}
	}

	private RepositoryClientFactory(){}
}
