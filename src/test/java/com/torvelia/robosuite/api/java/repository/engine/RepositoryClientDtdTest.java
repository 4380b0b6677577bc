package com.torvelia.robosuite.api.java.repository.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.repository.construct.AdditionalInfo;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFolder;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.RobotSignature;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageReader;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.util.Base64Encoder;
import com.torvelia.robosuite.api.java.util.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The latest repository DTD against the client: every request the client writes is valid, and an
 * answer valid under the DTD is read by the client.
 */
class RepositoryClientDtdTest {

    /** Text of a document with its DOCTYPE, written as RepositoryClientImpl.sendXML writes a request. */
    static String write(Document document) throws Exception {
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

    static String response(String body) {
        RepositoryDTD dtd = RepositoryDTD.getLatest();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE repository-response PUBLIC \"" + dtd.getPublicID()
                + "\" \"" + dtd.getSystemID() + "\"><repository-response>" + body + "</repository-response>";
    }

    /** Each request goes as text to a reader that validates it; the answer is the body set beforehand. */
    static class ValidatingClient extends AbstractRepositoryClient {
        String answer;
        Document request;

        @Override
        protected Document sendXML(Document document) {
            try {
                request = new RepositoryMessageReader().readDocument(
                        new ByteArrayInputStream(write(document).getBytes(StandardCharsets.UTF_8)));
                return clientParse(response(answer));
            } catch (Exception e) {
                // an Error, so that the client's own catch blocks do not wrap it
                throw new AssertionError(e);
            }
        }

        @Override
        public String pingRepository() {
            return null;
        }

        @Override
        public Map<String, String> getInfo() {
            return null;
        }

        String operation() {
            return request.getDocumentElement().getFirstChild().getNodeName();
        }
    }

    @Test
    void everyRequestIsValidAndEveryAnswerIsRead() throws Exception {
        ValidatingClient c = new ValidatingClient();
        String date = "2020-01-02 03:04:05.006";
        RepositoryFolder folder = new RepositoryFolder("p", null, "/f");
        RepositoryFile file = new RepositoryFile("p", folder, "r.robot", RepositoryFile.Type.ROBOT, new Date(0), "u", "c0", null);
        AdditionalInfo info = new AdditionalInfo("why");
        byte[] bytes = {1, 2, 3};

        c.answer = "<project-list><project-name>p1</project-name><project-name>p2</project-name></project-list>";
        assertEquals("p2", c.getProjects()[1].getName());
        assertEquals("p1", c.getProjectsByUser("u", "r")[0].getName());

        c.answer = "<robot-list><robot><robot-name>a</robot-name><version>1</version><last-modified>" + date
                + "</last-modified><modified-by>u</modified-by><checksum>c1</checksum></robot></robot-list>";
        assertEquals("c1", c.getRobotsInProject("p")[0].getChecksum());
        assertEquals("u", c.getRobotsByTag("p", "t").iterator().next().getModifiedBy());

        c.answer = "<current-date>" + date + "</current-date>";
        assertEquals(RepositoryDateFormat.getDateFormat().parse(date), c.getCurrentDate());

        c.answer = "<file-content><file-bytes>" + Base64Encoder.encode(bytes) + "</file-bytes><is-mismatch>true</is-mismatch></file-content>";
        assertArrayEquals(bytes, assertThrows(FileMismatchWarningException.class, () -> c.getBytes(file)).getBytes());

        String repositoryFile = "<name>a.robot</name><type>robot</type><last-modified>" + date
                + "</last-modified><last-modified-by>u</last-modified-by><checksum>c2</checksum>";
        c.answer = "<repository-folder><path>/</path><folders><repository-folder><path>/f</path><folders/><files>"
                + "<repository-file>" + repositoryFile + "<dependencies><dependency><name>t.type</name><type>type</type></dependency></dependencies></repository-file>"
                + "</files></repository-folder></folders><files/><references><repository-file>"
                + repositoryFile.replace("a.robot", "t.type").replace(">robot<", ">type<") + "</repository-file></references></repository-folder>";
        RepositoryFolder inventory = c.getProjectInventory("p");
        assertEquals("t.type", inventory.getSubFolders().iterator().next().getFiles().iterator().next().getDependencies().iterator().next().getName());
        assertEquals(1, c.getFolderInventory("p", "/f").getReferences().size());
        assertEquals("/f", c.getFileInventory("p", "/f", "a.robot", RepositoryFile.Type.ROBOT).getSubFolders().iterator().next().getPath());
        assertEquals("/", c.getSlimProjectInventory("p").getPath());

        c.answer = "<robot-signature><robot-name>a</robot-name><version>1</version><last-modified>" + date + "</last-modified>"
                + "<input-object-list><input-object><variable-name>in</variable-name><type-name>T</type-name><input-attribute-list>"
                + "<input-attribute required=\"true\"><attribute-name>x</attribute-name><attribute-type>Short Text</attribute-type></input-attribute>"
                + "</input-attribute-list></input-object></input-object-list>"
                + "<returned-type-list><returned-type><type-name>R</type-name><returned-attribute-list/></returned-type></returned-type-list>"
                + "<stored-type-list/></robot-signature>";
        RobotSignature signature = c.getRobotSignature("p", "a");
        assertTrue(signature.getInputObjects()[0].getAttributes()[0].toString().endsWith("required=true)"));
        assertEquals("R", signature.getReturnedTypes()[0].getTypeName());

        c.answer = "<update-successful/>";
        c.updateFile(file, bytes, info);
        c.deployRobot("p", "a.robot", bytes, true, info);
        c.deployType("p", "t.type", bytes, false);
        c.deploySnippet("p", "s.snippet", bytes, false);
        c.deployResource("p", "r.txt", bytes, false);
        c.deployConnector("p", "c.connector", bytes, false);
        c.deployLibrary("plugin", new EmbeddedFileBasedRobotLibrary(bytes), false, info);
        c.moveFile(file, "/g", info);
        c.renameRobot(file, "b", info);
        assertEquals("rename-robot", c.operation());

        c.answer = "<delete-successful/>";
        c.deleteRobot("p", "a.robot", true, info);
        c.deleteType("p", "t.type", false);
        c.deleteSnippet("p", "s.snippet", false);
        c.deleteResource("p", "r.txt", false);
        c.deleteConnector("p", "c.connector", false);
        c.deleteFile(file, info);
        c.deleteFolder("p", "/f", info);
        c.deleteRoboServer("cl", new RoboServer("localhost", 50000));
        assertEquals("delete-roboserver", c.operation());

        c.answer = "<clusters><cluster name=\"cl\" ssl=\"true\"><roboserver host=\"localhost\" port=\"50000\"/></cluster></clusters>";
        assertEquals(50000, c.getRoboServerClusters(false)[0].getServers()[0].getPort());
        c.answer = "<cluster name=\"cl\"><roboserver host=\"localhost\" port=\"50000\"/><roboserver host=\"localhost\" port=\"50001\"/></cluster>";
        assertEquals(2, c.addRoboServer("cl", 50001, "localhost", true).getServers().length);

        c.answer = "<error type=\"file-not-found\">gone</error>";
        assertEquals("gone", assertThrows(FileNotFoundException.class, () -> c.deleteFile(file)).getMessage());
        c.answer = "<error type=\"file-already-exists\">there</error>";
        assertThrows(FileAlreadyExistsException.class, () -> c.deployRobot("p", "a.robot", bytes, true));
    }
}
