/*
 * Serializes a McVcsConfiguration into an mc-vcs-configuration response and parses one back.
 * create nests one vcs-project-configuration per configuration inside
 * vcs-project-configuration-list. Each of those gets a vcs-sync child per sync, holding file type
 * and commit id, and the server time goes on the outer element. read first runs check, so an error
 * reply becomes a RepositoryClientException, then rebuilds the configurations and their syncs from
 * the same structure.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.VcsProjectConfiguration;
import com.torvelia.robosuite.api.java.repository.construct.VcsSync;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
<mc-vcs-configuration server-time="1785272987">
  <vcs-project-configuration-list>
    <vcs-project-configuration project-name="SystemTesting3" vcs-url="..." branch="master" read-only="true">
      <vcs-sync file-type="dynamictable" commit-id="5ba4634"/>
      <vcs-sync file-type="project" commit-id="5ba4634"/>
      <vcs-sync file-type="robot" commit-id="5ba4634"/>
      <vcs-sync file-type="library" commit-id="5ba4634"/>
      <vcs-sync file-type="httpconfiguration" commit-id="5ba4634"/>
      <vcs-sync file-type="tablefile" commit-id="5ba4634"/>
      <vcs-sync file-type="config" commit-id="5ba4634"/>
      <vcs-sync file-type="tabletype" commit-id="5ba4634"/>
    </vcs-project-configuration>
  </vcs-project-configuration-list>
</mc-vcs-configuration>
 */
public class McVcsConfigurationResponseMessage implements Response<McVcsConfiguration> {

    @Override
    public Document create(McVcsConfiguration mcVcsConfiguration)
        throws RepositoryClientException {
        // The long server time becomes its decimal text through concatenation with an empty
        // string, because attr is given strings here.
        Document result = MessageDocumentBuilder.createResponse(MessageDocumentBuilder.element("mc-vcs-configuration",
                MessageDocumentBuilder.element("vcs-project-configuration-list",
                    MessageDocumentBuilder.elements(mcVcsConfiguration.getVcsProjectConfigurations(), configuration ->
                        MessageDocumentBuilder.element("vcs-project-configuration",
                            MessageDocumentBuilder.elements(configuration.getSyncs(), sync ->
                                MessageDocumentBuilder.element("vcs-sync")
                                    .attr("file-type", sync.getFileType().getType())
                                    .attr("commit-id", sync.getCommitId())))
                            .attr("project-name", configuration.getProjectName())
                            .attr("vcs-url", configuration.getVcsUrl())
                            .attr("branch", configuration.getBranch())
                            .attr("read-only", configuration.getReadOnly()))))
                .attr("server-time", mcVcsConfiguration.getServerTime() + ""));
        return result;
    }


    @Override
    public McVcsConfiguration read(Document response) throws RepositoryClientException {
        check(response, "mc-vcs-configuration");
        // check has already proved that the root's first child is mc-vcs-configuration, so the
        // list is looked up under that element rather than under the root.
        Element responseContent =
            DOMUtil.childElement(response.getDocumentElement().getFirstChild(), "vcs-project-configuration-list");

        List<VcsProjectConfiguration> configurations = new ArrayList<VcsProjectConfiguration>();
        for (Element element : DOMUtil.childElements(responseContent, "vcs-project-configuration")) {
            String projectName = element.getAttribute("project-name");
            String vcsUrl = element.getAttribute("vcs-url");
            String branch = element.getAttribute("branch");
            String readOnly = element.getAttribute("read-only");

            // read-only is carried as its raw attribute text and set apart from the constructor.
            VcsProjectConfiguration configuration = new VcsProjectConfiguration(projectName, vcsUrl, branch);
            configuration.setReadOnly(readOnly);
            for (Element syncElement : DOMUtil.childElements(element, "vcs-sync")) {
                String fileType = syncElement.getAttribute("file-type");
                String commitId = syncElement.getAttribute("commit-id");

                // File types are lower-cased with Locale.ROOT so that matching does not depend on
                // the default locale; for example "Robot" becomes "robot" before the lookup.
                RepositoryFile.Type type = RepositoryFile.Type.getByType(fileType.toLowerCase(Locale.ROOT));
                // A sync whose file type getByType does not resolve is dropped, so one unknown
                // type leaves the rest of the configuration readable.
                if (type == null) {
                    continue;
                }

                VcsSync sync = new VcsSync(type, commitId);
                configuration.getSyncs().add(sync);
            }

            configurations.add(configuration);
        }

        // The result's server time is taken from this machine's clock in milliseconds at the
        // moment of reading, not from the server-time attribute.
        return new McVcsConfiguration(configurations, System.currentTimeMillis());
    }
}
