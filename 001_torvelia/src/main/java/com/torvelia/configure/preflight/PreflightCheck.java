/*
 * Plugs preflight checks into the Configurable flow: applying one logs its value through the
 * configuration provider and then runs the subclass check, while extracting one writes a commented
 * properties entry. The factory picks the concrete check from the element's class attribute.
 */
package com.torvelia.configure.preflight;

import com.torvelia.configure.Configurable;
import com.torvelia.configure.ConfigurationFile;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.WordUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PreflightCheck extends Configurable{
  protected PreflightCheck(ConfigurationFile configurationFile, Element e) throws IOException {
    super(configurationFile,e);
  }

  @Override
  public void applyTo(Node doc, String postfix) throws PreflightCheckExcpetion, IOException {
    // Logging comes first so the value is shown even when runCheck throws.
    _configurationProvider.log(postfix);
    runCheck(postfix);
  }
  public abstract void runCheck(String postfix) throws PreflightCheckExcpetion, IOException;

  public static Configurable create(final ConfigurationFile configurationFile, final Element e) throws ClassNotFoundException, IOException {
    // A missing attribute reads as an empty string, which matches no case and ends in
    // ClassNotFoundException.
    switch(e.getAttribute("class")){
      case "DatabasePreflightCheck" : return new DatabasePreflightCheck(configurationFile,e);
      case "LDAPPreflightCheck" : return new LDAPPreflightCheck(configurationFile,e);
    }
    throw new ClassNotFoundException("not found: " + e.getAttribute("class"));
  }

  @Override
  public void doExtractFrom(Node doc, String postfix, Writer fos) throws IOException {
    // Wraps the description at 110 columns and prefixes every continuation with "# " so all of it
    // stays a comment; lines end in CRLF.
    fos.write("# "+ WordUtils.wrap(_description,110,"\r\n# ",false) + "\r\n" );
    if(!"".equals(_defaultValue)){
      fos.write("# (default: "+_defaultExtractValue+")\r\n");
    }
    fos.write(_configurationProvider.getKey(postfix)+"="+toProperty(_defaultExtractValue)+"\r\n\r\n");
    fos.flush();
  }

}
