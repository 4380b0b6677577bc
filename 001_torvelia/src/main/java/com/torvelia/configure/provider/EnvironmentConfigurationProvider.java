/*
 * Supplies configuration values from environment variables, falling back to the configurable's
 * default when a variable is absent, and reports itself as the Docker source.
 */
package com.torvelia.configure.provider;

import com.torvelia.configure.Configurable;

import java.util.Locale;

public class EnvironmentConfigurationProvider extends ConfigurationProvider {
  public EnvironmentConfigurationProvider(Configurable configuable) {
    super(configuable);
  }

  /**
   * File key db, key url and postfix main give DB_URL_MAIN; dots become underscores, and an empty
   * postfix adds no separator.
   */
  public String getKey(String postfix){
    if(!"".equals(_configurable.getAlternativeKey())){
      return (_configurable.getAlternativeKey() + (("".equals(postfix) ? "" : "_" + postfix))).replace(".","_").toUpperCase(Locale.ROOT);
    } else {
      return (_configurable.getConfigurationFile().getKey() + "_" + _configurable.getKey() + (("".equals(postfix) ? "" : "_" + postfix))).replace(".","_").toUpperCase(Locale.ROOT);
    }
  }


  public boolean doCheckRequired(String postfix){
    if(_configurable.isRequired()) {
      // Only a missing variable fails; one set to an empty string passes.
      String o = System.getenv(getKey(postfix));
      if (o == null) {
        System.out.println("ERROR: " + getKey(postfix) + " must be set in the environment.");
        return false;
      }
    }
    return true;
  }

  public boolean isSet(String postfix) {
    return System.getenv(getKey(postfix))!=null;
  }

  protected String getValueInt(String postfix) {
    String o = System.getenv(getKey(postfix));
    if(o!=null)return o;
    // An empty variable is returned as empty rather than replaced by the default.
    return _configurable.getDefaultValue();
  }

  public void log(String postfix){
    if(!_configurable.isHidden()) {
      // [*] marks a value taken from the environment, [ ] one taken from the default; hidden
      // configurables are never printed.
      System.out.println((isSet(postfix) ? "[*] " : "[ ] ") + getKey(postfix) + "=" + getValue(postfix));
    }
  }

  public void logNotFound(String postfix) {
    System.out.println("WARNING: did not find configurable for "+getKey(postfix)+" in "+_configurable.getConfigurationFile().getSourceFile());
  }

  @Override
  public boolean isDocker() {
    return true;
  }
}
