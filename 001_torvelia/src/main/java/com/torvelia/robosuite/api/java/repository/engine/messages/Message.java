/*
 * Two-way contract: create turns a payload into a DOM document, and read turns such a document
 * back into the payload.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;

import org.w3c.dom.Document;

public interface Message<T> {
    Void NO_DATA = null;

    Document create(T data) throws RepositoryClientException;

    T read(Document document) throws RepositoryClientException;
}
