/*
 * Base for sources of configuration values: subclasses look up the raw value and the key for a
 * postfix, and this class layers password encryption, file reading and recursive required-checks
 * over them.
 */
package com.torvelia.configure.provider;

import com.torvelia.configure.Configurable;
import com.torvelia.configure.PasswordUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class ConfigurationProvider {
  protected final Configurable _configurable;

  protected ConfigurationProvider(Configurable configuable){
    _configurable = configuable;
  }

  public abstract boolean isSet(String postfix);

  public abstract String getKey(String postfix);

  /**
   * Passwords given as file paths are not encrypted here; getActualValue encrypts the file content
   * instead.
   */
  public String getValue(String postfix){
      final String value = getValueInt(postfix);
      if(_configurable.isPassword() && !_configurable.isFile()){
          return PasswordUtil.encryptPassword(value);
      }
      return value;
  }

  public final boolean checkRequired(String postfix){
    boolean ok = doCheckRequired(postfix);
    // Every child is checked against each child postfix; putting the recursive call before && ok
    // keeps checking after a failure, so every missing key gets reported.
    for(String c : _configurable.getChildPostfixes(postfix)){
      for(Configurable child : _configurable.getChildren()) {
        ok =child.getConfigurationProvider().checkRequired(c) && ok;
      }
    }
    return ok;
  }

  public abstract boolean doCheckRequired(String postfix);

  protected abstract String getValueInt(String postfix);

  public abstract void log(String postfix);

  public abstract void logNotFound(String postfix);

  public String getActualValue(String postfix) throws IOException {
    String value = getValue(postfix);
    if(_configurable.isFile()) {
      if ("".equals(value)) {
        return null;
      }
      // For example a file containing secret followed by a newline yields secret; a missing file
      // throws IOException.
      final String content = new String(Files.readAllBytes(Paths.get(value)), "UTF-8").replace('\n',' ').trim();
      if (_configurable.isPassword()) {
        return PasswordUtil.encryptPassword(content);
      }
      return content;
    }
    return value;
  }

  public abstract boolean isDocker();
}
