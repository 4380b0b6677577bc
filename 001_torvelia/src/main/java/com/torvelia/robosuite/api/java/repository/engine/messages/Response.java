/*
 * Marks a Message as a response and supplies check, which readers call before parsing the body.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Response<T> extends Message<T> {
    /**
     * The root's first child must be an element. An error element throws with its content as the
     * message, and any tag other than expectedTag throws "Unexpected response" naming that tag.
     */
    default void check(Document document, String expectedTag) throws RepositoryClientException {
        Element firstElement = (Element) document.getDocumentElement().getFirstChild();
        String responseName = firstElement.getTagName();

        if ("error".equals(responseName)) {
            throw new RepositoryClientException(DOMUtil.content(firstElement));
        }

        if (!expectedTag.equals(responseName)) {
            throw new RepositoryClientException("Unexpected response: " + responseName);
        }
    }
}
