/*
 * Describes the supported versions of the repository message DTD, each with a system ID, a public
 * ID and the DTD text loaded as a class resource, and builds two SAX entity resolvers on them. The
 * client resolver accepts only the latest version. The server resolver accepts any version listed
 * in ALL, so older messages can still be parsed and then handed to an upgrader. Each resolution
 * gets a fresh stream over the stored bytes.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RepositoryDTD {

    public static final EntityResolver CLIENT_ENTITY_RESOLVER =
    //make sure that we only support the last version to the client.
        new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                // Both IDs must equal DTD_14's exactly; a null or older public ID fails the equals
                // check and ends in the SAXException below, which rejects the document.
                if (getLatest().getPublicID().equals(publicId) && getLatest().getSystemID().equals(systemId)) { 
                        return new InputSource(getLatest().getInputStream());
                } else {
                    throw new SAXException("Client only support dtd version " + getLatest().getSystemID());
                }
            }
        };

    public static final EntityResolver SERVER_ENTITY_RESOLVER =
        new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                // Only the public ID is compared, and ALL is scanned in order, so a document
                // naming a listed public ID resolves to that version's DTD whatever its system ID.
                for (RepositoryDTD repositoryDTD : ALL) {
                    if (repositoryDTD._publicId.equals(publicId)) {
                        return new InputSource(repositoryDTD.getInputStream());
                    }
                }
                throw new SAXException("Unsupported dtd version, public Id: " + publicId + ", system Id: " + systemId);
            }
        };

    public static final RepositoryDTD DTD_14 = new RepositoryDTD(
            "repository_1_4.dtd",
            "http://www.torvelia.com/robosuite/repository_1_4.dtd",
            "-//Kapow Technologies//DTD Repository 1.4//EN"
        );

    public static final RepositoryDTD DTD_13 = new RepositoryDTD(
            "repository_1_3.dtd",
            "http://www.torvelia.com/robosuite/repository_1_3.dtd",
            "-//Kapow Technologies//DTD Repository 1.3//EN"
        );

    public static final RepositoryDTD DTD_12 = new RepositoryDTD(
        "repository_1_2.dtd",
        "http://www.torvelia.com/robosuite/repository_1_2.dtd",
        "-//Kapow Technologies//DTD Repository 1.2//EN"
    );

    /**
     * Only versions listed here can be resolved by SERVER_ENTITY_RESOLVER.
     */
    public static final RepositoryDTD[] ALL = {
        DTD_14,
        DTD_13,
        DTD_12,
    };

    private byte[] _dtdBytes;
    private final String _systemId;
    private final String _publicId;

    public static RepositoryDTD getLatest() {
        return DTD_14;
    }

    private RepositoryDTD(String name, String systemId, String publicId)
    {
        _dtdBytes = ObjectUtil.loadResource(RepositoryDTD.class, name);
        _systemId = systemId;
        _publicId = publicId;
    }

    public String getSystemID()
    {
        return _systemId;
    }

    public String getPublicID()
    {
        return _publicId;
    }

    public InputStream getInputStream()
    {
        // A new stream on each call, so every parse reads the DTD from its start, even when the
        // same version is resolved many times.
        return new ByteArrayInputStream(_dtdBytes);
    }

}
