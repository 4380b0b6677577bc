/*
 * Resolves each configurable's value from properties under a lower-case dotted key, falling back
 * to the configurable's default, and prints an error for each required key that is absent.
 */
package com.torvelia.configure.provider;

import com.torvelia.configure.Configurable;

import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads values from a properties file loaded once, in the constructor, or from given properties.
 */
public class PropertiesConfigurationProvider extends ConfigurationProvider {
  /**
   * Private copy of the entries, so later changes to the Properties passed in are not seen.
   */
  private final Properties _properties = new Properties();
  public PropertiesConfigurationProvider(Configurable configuable, String path) throws IOException {
    super(configuable);
    // The reader is closed even when load fails; a missing file makes the constructor throw.
    try (FileReader reader = new FileReader(path)) {
      _properties.load(reader);
    }
  }

  public PropertiesConfigurationProvider(Configurable configuable, Properties properties) {
    super(configuable);
    _properties.putAll(properties);
  }

  public boolean isSet(String postfix){
    return _properties.getProperty(getKey(postfix))!=null;
  }

  /**
   * File key Web, key Port and an empty postfix give web.port; with postfix 2 it is web.port.2, so
   * keys in the file must be lower case to match.
   */
  public String getKey(String postfix){
    if(!"".equals(_configurable.getAlternativeKey())){
      return (_configurable.getAlternativeKey() + (("".equals(postfix) ? "" : "." + postfix))).toLowerCase(Locale.ROOT);
    } else {
      return (_configurable.getConfigurationFile().getKey() + "." + _configurable.getKey() + (("".equals(postfix) ? "" : "." + postfix))).toLowerCase(Locale.ROOT);
    }
  }

  public boolean doCheckRequired(String postfix){
    if(_configurable.isRequired()) {
      // A key present with an empty value counts as set.
      if(!isSet(postfix)){
        System.out.println("ERROR: "+getKey(postfix)+" must be set in the provided properties file.");
        return false;
      }
    }
    return true;
  }

  protected String getValueInt(String postfix) {
    String o = _properties.getProperty(getKey(postfix));
    if(o!=null)return o;
    return _configurable.getDefaultValue();
  }

  public void log(String postfix){
    if(!_configurable.isHidden()) {
      System.out.println((isSet(postfix) ? "[*] " : "[ ] ") + getKey(postfix) + "=" + getValue(postfix));
    }
  }

  public void logNotFound(String postfix) {
    System.out.println("WARNING: did not find configurable for "+getKey(postfix)+" in "+_configurable.getConfigurationFile().getSourceFile());
  }

  @Override
  public boolean isDocker() {
    return false;
  }
}
