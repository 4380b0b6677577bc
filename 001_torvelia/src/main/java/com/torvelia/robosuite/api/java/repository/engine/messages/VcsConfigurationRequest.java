/*
 * Builds the get-vcs-configuration request, an element with no attributes or children because the
 * request has no payload.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;

public class VcsConfigurationRequest implements Request<Void> {

    @Override
    public Document create(Void aVoid) throws RepositoryClientException {

        return MessageDocumentBuilder.createRequest(MessageDocumentBuilder.element("get-vcs-configuration"));
    }

    @Override
    public Void read(Document document) throws RepositoryClientException {
        // Nothing is parsed; read always returns null.
        return null;
    }
}
