/*
 * Builds and parses a reset-vcs-sync request that names one project in its project-name attribute;
 * read finds the element under the document root and returns that attribute.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResetVcsSyncRequest implements Request<String> {

    @Override
    public Document create(String projectName) throws RepositoryClientException {
        return MessageDocumentBuilder.createRequest(
            MessageDocumentBuilder.element("reset-vcs-sync").attr("project-name", projectName)
        );
    }

    @Override
    public String read(Document document) throws RepositoryClientException {
        // An absent project-name attribute yields an empty string, as DOM getAttribute does.
        Element element = DOMUtil.childElement(document.getDocumentElement(), "reset-vcs-sync");
        return element.getAttribute("project-name");
    }
}
