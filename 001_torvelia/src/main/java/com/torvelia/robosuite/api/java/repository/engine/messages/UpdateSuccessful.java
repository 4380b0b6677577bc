/*
 * Acknowledges an update with an empty update-successful response element; reading returns NO_DATA
 * without inspecting the document, as the message has no payload.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;

public class UpdateSuccessful implements Response<Void> {

    @Override
    public Document create(Void data) throws RepositoryClientException {
        return MessageDocumentBuilder.createResponse(MessageDocumentBuilder.element("update-successful"));
    }

    @Override
    public Void read(Document document) throws RepositoryClientException {
        return NO_DATA;
    }
}
