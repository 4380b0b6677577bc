/*
 * Round-trips repository messages along the client's own path: createDocument builds a DOM, write
 * turns it into text with its DOCTYPE, clientParse validates that text against the latest DTD, and
 * parseDocument turns it back into data. The helpers are static and keep no state, and roundTrip
 * chains them so each test only supplies a message and its data. One test puts a
 * RepositoryMessageReader and a RepositoryMessageWriter in between to play the server side, with
 * the writer taking its upgrader from the reader that read the request. Error and mismatched
 * answers are written by hand with response, so Response.check sees a result other than the one
 * the message expects.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvelia.robosuite.api.java.repository.construct.ChangeEntry;
import com.torvelia.robosuite.api.java.repository.construct.ChangeType;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.construct.VcsChangeData;
import com.torvelia.robosuite.api.java.repository.construct.VcsFields;
import com.torvelia.robosuite.api.java.repository.construct.VcsProjectConfiguration;
import com.torvelia.robosuite.api.java.repository.construct.VcsSync;
import com.torvelia.robosuite.api.java.repository.engine.messages.GetRobotsByTag;
import com.torvelia.robosuite.api.java.repository.engine.messages.GetVcsFilesRequest;
import com.torvelia.robosuite.api.java.repository.engine.messages.McVcsConfiguration;
import com.torvelia.robosuite.api.java.repository.engine.messages.McVcsConfigurationResponseMessage;
import com.torvelia.robosuite.api.java.repository.engine.messages.Message;
import com.torvelia.robosuite.api.java.repository.engine.messages.ResetVcsSyncRequest;
import com.torvelia.robosuite.api.java.repository.engine.messages.RobotListResponse;
import com.torvelia.robosuite.api.java.repository.engine.messages.UpdateSuccessful;
import com.torvelia.robosuite.api.java.repository.engine.messages.VcsChanges;
import com.torvelia.robosuite.api.java.repository.engine.messages.VcsConfigurationRequest;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageReader;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageWriter;
import com.torvelia.robosuite.api.java.util.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The message classes of engine/messages, written with RepositoryClient.createDocument, sent as
 * text valid under the latest DTD and read back with RepositoryClient.parseDocument.
 */
class RepositoryMessagesTest {

    /** Text of a document with its DOCTYPE, written as RepositoryClientImpl.sendXML writes a request. */
    static String write(Document document) throws Exception {
        // The identity transformer does not copy the DocumentType node from a DOMSource, so its
        // public and system ids are set as output properties. Without them the text would carry no
        // DOCTYPE, and the validating parse in clientParse would have no DTD to check it against.
        // A document without a doctype makes getDoctype() return null, and this line then throws.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, document.getDoctype().getPublicId());
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /** Parsed as RepositoryClientImpl parses an answer: validated, latest DTD only. */
    static Document clientParse(String xml) throws Exception {
        return DOMUtil.parseDocument(new InputSource(new StringReader(xml)), RepositoryDTD.CLIENT_ENTITY_RESOLVER);
    }

    /**
     * Builds a whole response text around body, using the latest DTD's ids, so hand-written
     * results can be parsed as though a server had sent them. Body is inserted as it stands,
     * without escaping, so it must already be well-formed markup.
     */
    static String response(String body) {
        RepositoryDTD dtd = RepositoryDTD.getLatest();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE repository-response PUBLIC \"" + dtd.getPublicID()
                + "\" \"" + dtd.getSystemID() + "\"><repository-response>" + body + "</repository-response>";
    }

    /**
     * The type parameter ties the message to its data, and the value returned is what the client
     * would get back from the wire text, not the object passed in.
     */
    static <T> T roundTrip(Message<T> message, T data) throws Exception {
        return RepositoryClient.parseDocument(message, clientParse(write(RepositoryClient.createDocument(message, data))));
    }

    /**
     * Builds a fresh object on each call, and the assertions compare against the entries of a
     * second call, so they depend on ChangeEntry comparing by content rather than by identity. The
     * changed entry has bytes and VCS fields and the deleted entry has neither, so both the filled
     * and the absent optional parts are written and read.
     */
    static VcsChangeData changes() {
        VcsChangeData data = new VcsChangeData();
        data.setProjectName("p");
        data.setCommitId("5ba4634");
        data.setSyncTime("1785272987");
        ChangeEntry changed = new ChangeEntry();
        changed.setChangeType(ChangeType.CHANGE);
        changed.setFileType("robot");
        changed.setPath("a/b.robot");
        changed.setFileBytes(new byte[] {1, 2, 3});
        VcsFields fields = new VcsFields();
        fields.setAuthor("ann");
        fields.setAuthorEmail("ann@localhost");
        fields.setComment("c");
        fields.setRevision("r1");
        changed.setVcsFields(fields);
        ChangeEntry deleted = new ChangeEntry();
        deleted.setChangeType(ChangeType.DELETE);
        deleted.setPath("old.type");
        deleted.setFileType("type");
        data.getChangeEntries().addAll(Arrays.asList(changed, deleted));
        return data;
    }

    /** Job 8: a VCS request and its response, the way a management server would answer it. */
    @Test
    void vcsRequestAndResponse() throws Exception {
        Document request = RepositoryClient.createDocument(new GetVcsFilesRequest(), "p");
        RepositoryMessageReader server = new RepositoryMessageReader();
        // The request goes to the server reader as UTF-8 bytes, the same form it would take on a
        // connection.
        Document received = server.readDocument(new ByteArrayInputStream(write(request).getBytes(StandardCharsets.UTF_8)));
        // The server side reuses the client's parseDocument to pull the project name back out of
        // the document it received.
        assertEquals("p", RepositoryClient.parseDocument(new GetVcsFilesRequest(), received));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer takes the reader's upgrader, so the answer goes back in the request's DTD
        // version, which here is already the latest.
        new RepositoryMessageWriter(server.getUpgrader()).writeTo(RepositoryClient.createDocument(VcsChanges.response(), changes()), out);
        // The answer is decoded as UTF-8 and parsed the way the client parses it, so it must be
        // valid under the latest DTD.
        VcsChangeData read = RepositoryClient.parseDocument(VcsChanges.response(), clientParse(out.toString("UTF-8")));
        assertEquals("1785272987", read.getSyncTime());
        assertEquals(changes().getChangeEntries(), read.getChangeEntries());
    }

    @Test
    void everyMessageClassRoundTrips() throws Exception {
        GetRobotsByTag.Data tag = new GetRobotsByTag.Data();
        tag.setProjectName("p");
        tag.setTag(null);
        GetRobotsByTag.Data readTag = roundTrip(new GetRobotsByTag(), tag);
        assertEquals("p", readTag.getProjectName());
        // A null tag comes back as the empty string, so a reader of this message cannot tell an
        // absent tag from an empty one.
        assertEquals("", readTag.getTag());
        assertEquals("p", roundTrip(new ResetVcsSyncRequest(), "p"));
        // Messages that carry no data are written from null and read back as null.
        assertNull(roundTrip(new VcsConfigurationRequest(), null));
        assertNull(roundTrip(new UpdateSuccessful(), null));

        VcsChangeData changes = roundTrip(VcsChanges.request(), changes());
        assertEquals("5ba4634", changes.getCommitId());
        assertEquals(changes().getChangeEntries(), changes.getChangeEntries());

        Robot robot = new Robot("a", "1", new Date(1000), "u", "c1");
        Robot undated = new Robot("b", "2", null, "u", "c2"); // written with an empty last-modified
        Collection<Robot> robots = roundTrip(new RobotListResponse(), Arrays.asList(robot, undated));
        // Robots are compared through toString rather than equals, and the undated robot shows
        // that a null date survives the round trip.
        assertEquals(Arrays.asList(robot.toString(), undated.toString()), robots.stream().map(Robot::toString).collect(Collectors.toList()));

        VcsProjectConfiguration configuration = new VcsProjectConfiguration("p", "https://localhost/p.git", "master");
        configuration.setReadOnly("true");
        configuration.getSyncs().add(new VcsSync(RepositoryFile.Type.ROBOT, "5ba4634"));
        McVcsConfiguration read = roundTrip(new McVcsConfigurationResponseMessage(), new McVcsConfiguration(Arrays.asList(configuration), 0));
        // Only the project configurations are compared; the other constructor argument is not
        // checked after reading.
        assertEquals(Arrays.asList(configuration), read.getVcsProjectConfigurations());
    }

    /** Response.check: an error answer or another result is refused with its text, not read. */
    @Test
    void errorOrOtherAnswerIsRefused() throws Exception {
        RuntimeException error = assertThrows(RuntimeException.class, () -> RepositoryClient.parseDocument(
                new McVcsConfigurationResponseMessage(), clientParse(response("<error type=\"vcs\">no vcs</error>"))));
        // parseDocument wraps the refusal, so the text of the error element is found in the cause
        // of the thrown RuntimeException, not in its own message.
        assertEquals("no vcs", error.getCause().getMessage());
        RuntimeException robotsError = assertThrows(RuntimeException.class, () -> RepositoryClient.parseDocument(
                new RobotListResponse(), clientParse(response("<error type=\"project-not-found\">no project</error>"))));
        assertEquals("no project", robotsError.getCause().getMessage());
        RuntimeException other = assertThrows(RuntimeException.class, () -> RepositoryClient.parseDocument(
                VcsChanges.response(), clientParse(response("<update-successful/>"))));
        // A valid response of another kind is refused too, with "Unexpected response: " followed
        // by the name of the result element that was found.
        assertEquals("Unexpected response: update-successful", other.getCause().getMessage());
    }
}
