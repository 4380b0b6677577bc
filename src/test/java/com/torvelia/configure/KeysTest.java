/*
 * Checks the names under which each provider looks a setting up. parseConfigurationFiles builds
 * the Management Console definitions with the given provider factory, and key() picks one
 * configurable and asks its provider for the full name with a directory number. The environment
 * form is upper case joined by underscores; the properties form is lower case joined by dots.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.file;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvelia.configure.provider.ConfigurationProviderFactory;
import com.torvelia.configure.provider.EnvironmentConfigurationProvider;
import com.torvelia.configure.provider.PropertiesConfigurationProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The names of a setting: file key, key and the number of its directory, as an environment variable
 * and as a properties key.
 */
class KeysTest {
	@TempDir
	Path dir;

	@Test
	void environmentAndPropertiesKeysJoinFileKeyKeyAndNumber() throws Exception {
		final List<ConfigurationFile> environment = managementConsole(configurable -> new EnvironmentConfigurationProvider(configurable));
		assertEquals("MC_RESOURCE_URL", key(environment.get(0), "resource.url", ""));
		// Worked example: prefix mc, key ldap.directory.serverURL and number 2 give
		// MC_LDAP_DIRECTORY_SERVERURL_2, with the mixed-case URL folded to upper case.
		assertEquals("MC_LDAP_DIRECTORY_SERVERURL_2", key(environment.get(1), "ldap.directory.serverURL", "2"));

		// An empty file is enough, since only key names are examined here.
		final Path empty = file(dir, "empty.properties");
		final List<ConfigurationFile> properties = managementConsole(configurable -> new PropertiesConfigurationProvider(configurable, empty.toString()));
		assertEquals("mc.resource.url", key(properties.get(0), "resource.url", ""));
		assertEquals("mc.ldap.directory.serverurl.2", key(properties.get(1), "ldap.directory.serverURL", "2"));
	}

	private static List<ConfigurationFile> managementConsole(final ConfigurationProviderFactory factory) throws Exception {
		return ConfigurationFile.parseConfigurationFiles("", ManagementConsoleConfigurator.DEFINITIONS_FILE, false, factory,
				Map.of("warfile", "mc.war"));
	}

	private static String key(final ConfigurationFile configurationFile, final String key, final String postfix) {
		// An empty postfix yields the bare name, as for resource.url.
		return configurationFile.getConfigurable(key).getConfigurationProvider().getKey(postfix);
	}
}
