/*
 * Builds and parses a get-vcs-files request whose only payload is the project name, carried as the
 * project-name attribute; read returns that attribute from the element under the root.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetVcsFilesRequest implements Request<String> {

    @Override
    public Document create(String projectName) throws RepositoryClientException {
        return MessageDocumentBuilder.createRequest(MessageDocumentBuilder
                .element("get-vcs-files")
                .attr("project-name", projectName));
    }

    @Override
    public String read(Document document) throws RepositoryClientException {
        // A document lacking the attribute reads back as an empty project name, not null.
        Element element = DOMUtil.childElement(document.getDocumentElement(), "get-vcs-files");
        return element.getAttribute("project-name");
    }
}
