/*
 * A provider with no input source: it never reports a value as set, always passes the required
 * check, always returns the default and logs nothing, while building keys the same way as
 * PropertiesConfigurationProvider.
 */
package com.torvelia.configure.provider;

import com.torvelia.configure.Configurable;

import java.util.Locale;

public class PropertiesOutputConfigurationProvider extends ConfigurationProvider {
  public PropertiesOutputConfigurationProvider(Configurable configuable) {
    super(configuable) ;
  }

  @Override
  public boolean isSet(final String postfix) {
    return false;
  }

  @Override
  public String getKey(final String postfix) {
    if(!"".equals(_configurable.getAlternativeKey())){
      return (_configurable.getAlternativeKey() + (("".equals(postfix) ? "" : "." + postfix))).toLowerCase(Locale.ROOT);
    } else {
      return (_configurable.getConfigurationFile().getKey() + "." + _configurable.getKey() + (("".equals(postfix) ? "" : "." + postfix))).toLowerCase(Locale.ROOT);
    }
  }

  @Override
  public boolean doCheckRequired(final String postfix) {
    return true;
  }

  @Override
  protected String getValueInt(final String postfix) {
    // getValue still runs this default through password encryption when the configurable is a
    // non-file password.
    return _configurable.getDefaultValue();
  }

  @Override
  public void log(final String postfix) {
  }

  @Override
  public void logNotFound(final String postfix) {
    // Same message as the reading providers, but labelled NOTE instead of WARNING.
    System.out.println("NOTE: did not find configurable for "+getKey(postfix)+" in "+_configurable.getConfigurationFile().getSourceFile());
  }

  @Override
  public boolean isDocker() {
    return false;
  }
}
