/*
 * Supplies the current repository DTD: its public and system identifiers, the XML header, and the
 * DTD bytes read once from a class-path resource beside this class. A lazily created single
 * instance holds the bytes, and getInputStream wraps them in a fresh stream on each call, so every
 * reader starts at the beginning. validatePublicId accepts only the current public identifier and
 * picks an error message that tells older known identifiers apart from unknown ones.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LatestDTD {
  
  /**
   * Public identifiers of earlier DTD releases, used only to choose the error message in
   * validatePublicId.
   */
  private static final List PREVIOUS_PUBLIC_IDS = Arrays.asList(new String[] {
      "-//Kapow Technologies//DTD Repository 1.0//EN",
      "-//Kapow Technologies//DTD Repository 1.1//EN",
      "-//Kapow Technologies//DTD Repository 1.2//EN"
  });

  private static LatestDTD INSTANCE = null;
  
  public static LatestDTD getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new LatestDTD();
    }
    return INSTANCE;
  }
  
  private byte[] _dtdBytes;
  
  private LatestDTD() {
    super();
    _dtdBytes = ObjectUtil.loadResource(this.getClass(), "repository_1_3.dtd");
  }
  
  public String getXMLHeader() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  }
  
  public String getSystemID() {
    return "http://www.dtd-host.example/robosuite/repository_1_3.dtd";
  }
  
  public String getPublicID() {
    return "-//Kapow Technologies//DTD Repository 1.3//EN";
  }
  
  public InputStream getInputStream() {
    return new ByteArrayInputStream(_dtdBytes);
  }
  
  public static void validatePublicId(String publicID) throws InvalidPublicIdException {
    // A null identifier matches neither here nor in the loop below, so it is reported as unknown.
    if (!getInstance().getPublicID().equals(publicID)) {
      Iterator itr = PREVIOUS_PUBLIC_IDS.iterator();
      while (itr.hasNext()) {
        String id = (String)itr.next();
        if (id.equals(publicID)) {
          throw new InvalidPublicIdException("The DTD public id '"+publicID+"' is from a previous version. "+
              "You must ensure that the Client and the server is running the same version of the repository API");
        }
      }
      throw new InvalidPublicIdException("Unknown DTD public id '"+publicID+"'. "+
      "You must ensure that the Client and the server is running the same version of the repository API");
    }
  }
  
}
