/*
 * Carries a project's VCS change set in either direction. The same class writes it under a
 * repository-request or a repository-response root, chosen by the factory used. create emits a
 * vcs-changes element with project, commit and sync-time attributes and one change-entry per
 * ChangeEntry, each with optional file-bytes and vcs-fields children. read runs check and rebuilds
 * a VcsChangeData from those elements.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.construct.ChangeEntry;
import com.torvelia.robosuite.api.java.repository.construct.ChangeType;
import com.torvelia.robosuite.api.java.repository.construct.VcsChangeData;
import com.torvelia.robosuite.api.java.repository.construct.VcsFields;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.Base64Decoder;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VcsChanges implements Response<VcsChangeData>, Request<VcsChangeData> {
    /**
     * Root element name used by create; it is set once by the private constructor and not changed
     * after that.
     */
    private String tag;

    /**
     * Instances come only from request and response, so tag is always one of the two root names.
     */
    public static VcsChanges request() {
        return new VcsChanges(false);
    }

    public static VcsChanges response() {
        return new VcsChanges(true);
    }


    private VcsChanges(boolean isResponse) {
        this.tag = isResponse ? "repository-response" : "repository-request";
    }


    @Override
    public Document create(VcsChangeData data) throws RepositoryClientException {
        // The root name comes from tag, so the same element tree is written for both directions.
        return MessageDocumentBuilder.create(this.tag,
                MessageDocumentBuilder
                        .element("vcs-changes",
                                MessageDocumentBuilder.elements(data.getChangeEntries(),
                                        entry ->
                                                MessageDocumentBuilder.element("change-entry",
                                                    MessageDocumentBuilder.element("file-bytes").skipIfNoData().cdataSection(entry.getFileBytes()),
                                                    MessageDocumentBuilder.element("vcs-fields").attr("author", entry.getVcsFields().getAuthor())
                                                        .attr("author-email", entry.getVcsFields().getAuthorEmail())
                                                        .attr("comment", entry.getVcsFields().getComment())
                                                        .attr("revision", entry.getVcsFields().getRevision()))
                                                    .attr("path", entry.getPath())
                                                    .attr("file-type", entry.getFileType())
                                                    .attr("change-type", entry.getChangeType().toString())))
                        .attr("project-name", data.getProjectName())
                        .attr("commit-id", data.getCommitId())
                        .attr("sync-time", data.getSyncTime())
        );
    }

    @Override
    public VcsChangeData read(Document document) throws RepositoryClientException {
        // check expects vcs-changes as the root's first child and throws on an error element,
        // whichever root name the document has.
        check(document, "vcs-changes");

        Element element = DOMUtil.childElement(document.getDocumentElement(), "vcs-changes");

        VcsChangeData data = new VcsChangeData();
        data.setProjectName(element.getAttribute("project-name"));
        data.setCommitId(element.getAttribute("commit-id"));
        data.setSyncTime(element.getAttribute("sync-time"));

        for (Element changeElement : DOMUtil.childElements(element, "change-entry")) {

            ChangeEntry changeEntry = new ChangeEntry();
            // The change-type text is mapped back with ChangeType.valueOf, so it must be the same
            // text that create writes through toString.
            changeEntry.setChangeType(ChangeType.valueOf(changeElement.getAttribute("change-type")));
            changeEntry.setFileType(changeElement.getAttribute("file-type"));
            changeEntry.setPath(changeElement.getAttribute("path"));

            Element vcsFieldsElement = DOMUtil.childElement(changeElement, "vcs-fields");
            // Entries without a vcs-fields child are added without their vcs fields being set.
            if (vcsFieldsElement != null) {
                VcsFields vcsFields = new VcsFields();
                vcsFields.setAuthor(vcsFieldsElement.getAttribute("author"));
                vcsFields.setAuthorEmail(vcsFieldsElement.getAttribute("author-email"));
                vcsFields.setComment(vcsFieldsElement.getAttribute("comment"));
                vcsFields.setRevision(vcsFieldsElement.getAttribute("revision"));

                changeEntry.setVcsFields(vcsFields);
            }

            Element fileBytesElement = DOMUtil.childElement(changeElement, "file-bytes");
            // Entries without a file-bytes element are left without bytes; when the element is
            // present, its text is treated as Base64 and decoded into the entry's bytes.
            if (fileBytesElement != null) {
                String bytesString = DOMUtil.childElementContent(changeElement, "file-bytes", "");
                byte[] fileBytes = Base64Decoder.decode(bytesString);
                changeEntry.setFileBytes(fileBytes);
            }

            // Entries are appended in document order to the list that VcsChangeData supplies.
            data.getChangeEntries().add(changeEntry);
        }

        return data;
    }
}
