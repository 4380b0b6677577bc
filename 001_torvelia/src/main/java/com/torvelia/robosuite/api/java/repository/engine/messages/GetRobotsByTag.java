/*
 * Converts a project-name and tag pair to a get-robots-by-tag request document and back. create
 * writes both values as attributes of that element. read finds the element under the document root
 * and copies the two attributes into a fresh Data.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetRobotsByTag implements Request<GetRobotsByTag.Data> {
    /**
     * Mutable payload whose tag is never null once setTag has run, because a null tag is stored as
     * an empty string.
     */
    public static class Data {
        private String projectName;
        private String tag;

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag == null ? "" : tag;
        }
    }

    @Override
    public Document create(Data data) throws RepositoryClientException {
        return MessageDocumentBuilder.createRequest(
                MessageDocumentBuilder
                        .element("get-robots-by-tag")
                        .attr("project-name", data.getProjectName())
                        .attr("tag", data.getTag())
        );
    }

    @Override
    public Data read(Document document) throws RepositoryClientException {
        Data data = new Data();
        // DOM getAttribute yields an empty string for an absent attribute, so a request without a
        // tag reads back with tag "" rather than null.
        Element element = DOMUtil.childElement(document.getDocumentElement(), "get-robots-by-tag");
        data.setProjectName(element.getAttribute("project-name"));
        data.setTag(element.getAttribute("tag"));
        return data;
    }
}
