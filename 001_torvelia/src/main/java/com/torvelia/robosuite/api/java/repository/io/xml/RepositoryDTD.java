/*
 * Describes the repository DTD versions the XML protocol accepts, from 1.2 up to 2.1. Each version
 * holds its DTD bytes, loaded once from a classpath resource, plus its system and public
 * identifiers. Two SAX entity resolvers serve these bytes to parsers. The client resolver accepts
 * only the latest DTD and must match both identifiers, while the server resolver accepts any
 * listed version matched by public ID alone. ALL lists the versions newest first, and getLatest
 * returns 2.1, the version the rest of the package re-stamps requests with.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RepositoryDTD {
  /**
   * Filled once in the constructor and only read afterwards; every stream from getInputStream
   * wraps these same bytes.
   */
  private byte[] _dtdBytes;
  private final String _systemId;
  private final String _publicId;

  /**
   * Both IDs must equal the latest DTD's; a DOCTYPE naming an older version, or lacking a public
   * ID, makes equals false and the parse fails with the SAXException.
   */
  public static final EntityResolver CLIENT_ENTITY_RESOLVER = new EntityResolver() {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
      if(getLatest().getPublicID().equals(publicId) && getLatest().getSystemID().equals(systemId)) {
        return new InputSource(getLatest().getInputStream());
      }
      throw new SAXException("Client only support dtd version "+ getLatest().getSystemID());
    }
  };

  /**
   * Only the public ID is compared, so a document whose system ID differs still resolves when its
   * public ID matches a listed version; a null public ID matches none and throws.
   */
  public static final EntityResolver SERVER_ENTITY_RESOLVER = new EntityResolver() {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
      for(RepositoryDTD dtd:ALL){
        if(dtd._publicId.equals(publicId))
          return new InputSource(dtd.getInputStream());
      }
      throw new SAXException("Unsupported dtd version, public Id: "+publicId+", system Id: "+systemId);
    }
  };
  public static final RepositoryDTD DTD_21 = new RepositoryDTD("repository_2_1.dtd", "http://www.torvelia.com/robosuite/repository_2_1.dtd", "-//Kapow Technologies//DTD Repository 2.1//EN");
  public static final RepositoryDTD DTD_20 = new RepositoryDTD("repository_2_0.dtd", "http://www.torvelia.com/robosuite/repository_2_0.dtd", "-//Kapow Technologies//DTD Repository 2.0//EN");
  public static final RepositoryDTD DTD_19 = new RepositoryDTD("repository_1_9.dtd", "http://www.torvelia.com/robosuite/repository_1_9.dtd", "-//Kapow Technologies//DTD Repository 1.9//EN");
  public static final RepositoryDTD DTD_18 = new RepositoryDTD("repository_1_8.dtd", "http://www.torvelia.com/robosuite/repository_1_8.dtd", "-//Kapow Technologies//DTD Repository 1.8//EN");
  public static final RepositoryDTD DTD_17 = new RepositoryDTD("repository_1_7.dtd", "http://www.torvelia.com/robosuite/repository_1_7.dtd", "-//Kapow Technologies//DTD Repository 1.7//EN");
  public static final RepositoryDTD DTD_16 = new RepositoryDTD("repository_1_6.dtd", "http://www.torvelia.com/robosuite/repository_1_6.dtd", "-//Kapow Technologies//DTD Repository 1.6//EN");
  public static final RepositoryDTD DTD_15 = new RepositoryDTD("repository_1_5.dtd", "http://www.torvelia.com/robosuite/repository_1_5.dtd", "-//Kapow Technologies//DTD Repository 1.5//EN");
  public static final RepositoryDTD DTD_14 = new RepositoryDTD("repository_1_4.dtd", "http://www.torvelia.com/robosuite/repository_1_4.dtd", "-//Kapow Technologies//DTD Repository 1.4//EN");
  public static final RepositoryDTD DTD_13 = new RepositoryDTD("repository_1_3.dtd", "http://www.torvelia.com/robosuite/repository_1_3.dtd", "-//Kapow Technologies//DTD Repository 1.3//EN");
  public static final RepositoryDTD DTD_12 = new RepositoryDTD("repository_1_2.dtd", "http://www.torvelia.com/robosuite/repository_1_2.dtd", "-//Kapow Technologies//DTD Repository 1.2//EN");

  /**
   * Ordered newest to oldest; the server resolver returns the first entry whose public ID matches.
   */
  public static final RepositoryDTD[] ALL = new RepositoryDTD[]{DTD_21, DTD_20, DTD_19, DTD_18, DTD_17, DTD_16, DTD_15, DTD_14, DTD_13, DTD_12};

  public static RepositoryDTD getLatest() {
    return DTD_21;
  }

  private RepositoryDTD(String name, String systemId, String publicId) {
    // The bytes are read during static initialisation, since every instance is one of the
    // constants above.
    _dtdBytes = ObjectUtil.loadResource(RepositoryDTD.this.getClass(), name);
    _systemId = systemId;
    _publicId = publicId;
  }

  public String getSystemID() {
    return _systemId;
  }

  public String getPublicID() {
    return _publicId;
  }

  /**
   * A new stream per call, so repeated or concurrent parses each read the DTD from its start.
   */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(_dtdBytes);
  }

}
