/*
 * Creates the ConfigurationProvider that supplies values for a given Configurable.
 */
package com.torvelia.configure.provider;

import com.torvelia.configure.Configurable;

import java.io.IOException;

public interface ConfigurationProviderFactory {
  ConfigurationProvider create(Configurable configurable)throws IOException;
}
