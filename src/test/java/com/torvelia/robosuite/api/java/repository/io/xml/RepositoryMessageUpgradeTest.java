/*
 * Tests version handling across RepositoryMessageReader, RepositoryMessageWriter and the XSLT
 * steps of RepositoryMessageUpgraderFactory. A reader reads one request in any known DTD version
 * and hands back a document under the latest DTD; its upgrader keeps that version, so a writer
 * built from it converts the answer back down. message builds raw request or response text with a
 * chosen DOCTYPE, and body prints only the root element, so expected text can be compared without
 * prolog or DOCTYPE. The last test walks RepositoryDTD.ALL pair by pair and applies one response
 * stylesheet to each adjacent pair.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.engine.messages.RobotListResponse;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.XMLParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Older repository DTD versions: requests read as the latest, responses written back in the
 * sender's version, one XSLT step per version.
 */
class RepositoryMessageUpgradeTest {

    /**
     * Takes both ids from one DTD, so the message names a known version.
     */
    static InputStream message(RepositoryDTD dtd, String root, String body) {
        return message(dtd.getPublicID(), dtd.getSystemID(), root, body);
    }

    /**
     * The ids are given separately so a test can pair a known public id with an unknown system id,
     * or the other way round.
     */
    static InputStream message(String publicId, String systemId, String root, String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE " + root + " PUBLIC \""
                + publicId + "\" \"" + systemId + "\"><" + root + ">" + body + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The root element as text, without prolog. */
    static String body(Document document) throws Exception {
        // The declaration is left out and only the root element is transformed, which also drops
        // the DOCTYPE, so equal text means equal content whatever version the document names.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(writer));
        return writer.toString();
    }

    /** Job 7. */
    @Test
    void oldRequestIsReadAsLatestAndAnsweredInItsVersion() throws Exception {
        RepositoryMessageReader reader = new RepositoryMessageReader();
        Document request = reader.readDocument(message(RepositoryDTD.DTD_12, "repository-request",
                "<get-robots-in-project><project-name>p</project-name></get-robots-in-project>"));
        // The request is upgraded on read: its DOCTYPE now names the latest system id, not the 1.2
        // one it arrived with.
        assertEquals(RepositoryDTD.getLatest().getSystemID(), request.getDoctype().getSystemId());
        assertEquals("<repository-request><get-robots-in-project><project-name>p</project-name></get-robots-in-project></repository-request>",
                body(request));

        // The answer is built in the latest form, with modified-by and checksum filled in.
        Document answer = new RobotListResponse().create(Arrays.asList(new Robot("a", "1", new Date(0), "u", "c1")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer converts the answer down to the version of the request this reader read.
        new RepositoryMessageWriter(reader.getUpgrader()).writeTo(answer, out);
        // validated against the DTD it names
        Document written = DOMUtil.parseDocument(new InputSource(new ByteArrayInputStream(out.toByteArray())),
                RepositoryDTD.SERVER_ENTITY_RESOLVER);
        // The written text was validated against the DTD it names, and that DTD is 1.2, so the
        // downgrade produced a valid 1.2 response.
        assertEquals(RepositoryDTD.DTD_12.getPublicID(), written.getDoctype().getPublicId());
        assertEquals(RepositoryDTD.DTD_12.getSystemID(), written.getDoctype().getSystemId());
        // a 1.2 robot has no modified-by and no checksum
        assertEquals("<repository-response><robot-list><robot><robot-name>a</robot-name><version>1</version><last-modified>"
                + RepositoryDateFormat.getDateFormat().format(new Date(0)) + "</last-modified></robot></robot-list></repository-response>",
                body(written));
    }

    @Test
    void unknownOrLaterMessagesAndASecondReadAreRefused() throws Exception {
        RepositoryDTD latest = RepositoryDTD.getLatest();
        String body = "<get-projects/>";
        // an operation of a later version in a 1.4 message
        assertThrows(XMLParserException.class, () -> new RepositoryMessageReader().readDocument(
                message(RepositoryDTD.DTD_14, "repository-request", "<get-current-date/>")));
        assertThrows(XMLParserException.class, () -> new RepositoryMessageReader().readDocument(
                message("-//Kapow Technologies//DTD Repository 9.9//EN", latest.getSystemID(), "repository-request", body)));
        // Here the public id is known but the system id is not, and this is refused with
        // InvalidPublicIdException rather than with a parser error.
        assertThrows(InvalidPublicIdException.class, () -> new RepositoryMessageReader().readDocument(
                message(latest.getPublicID(), "http://www.torvelia.com/robosuite/repository_9_9.dtd", "repository-request", body)));
        RepositoryMessageReader reader = new RepositoryMessageReader();
        reader.readDocument(message(latest, "repository-request", body));
        // A reader reads only one document: a second read on the same instance throws
        // IllegalStateException, even when the message itself is valid.
        assertThrows(IllegalStateException.class, () -> reader.readDocument(message(latest, "repository-request", body)));
    }

    /** Each XSLT step, newest first, on the output of the step before. */
    @Test
    void eachResponseStepGivesTheVersionBefore() throws Exception {
        // Both results carry parts that only newer versions have: the robot has modified-by and
        // checksum, and the roboserver has disallow-documentation-request.
        String robots = "<robot-list><robot><robot-name>a</robot-name><version>1</version><last-modified>x</last-modified>"
                + "<modified-by>u</modified-by><checksum>c1</checksum></robot></robot-list>";
        String clusters = "<clusters><cluster name=\"cl\" ssl=\"true\"><roboserver host=\"localhost\" port=\"50000\" "
                + "disallow-documentation-request=\"true\"/></cluster></clusters>";
        for (String result : Arrays.asList(robots, clusters)) {
            // Each result starts as a response under RepositoryDTD.ALL[0] and is checked against
            // that DTD before any step is applied.
            Document document = DOMUtil.parseDocument(new InputSource(message(RepositoryDTD.ALL[0], "repository-response", result)),
                    RepositoryDTD.SERVER_ENTITY_RESOLVER);
            for (int i = 1; i < RepositoryDTD.ALL.length; i++) {
                String before = body(document);
                // A pair of DTDs numbered 2.1 and 2.0 would give response21_to_20.xslt, so each
                // adjacent pair in ALL needs a stylesheet of exactly that name.
                String name = "response" + number(RepositoryDTD.ALL[i - 1]) + "_to_" + number(RepositoryDTD.ALL[i]) + ".xslt";
                document = new RepositoryMessageUpgraderFactory.XSLTTransformer(name).transform(document);
                assertEquals(RepositoryDTD.ALL[i].getPublicID(), document.getDoctype().getPublicId(), name);
                assertEquals(RepositoryDTD.ALL[i].getSystemID(), document.getDoctype().getSystemId(), name);
                // Only the step into DTD_14 changes the content, by dropping the newer robot
                // elements and the roboserver attribute; every other step must leave the body text
                // as it was.
                String expected = RepositoryDTD.ALL[i] != RepositoryDTD.DTD_14 ? before : before
                        .replace("<modified-by>u</modified-by><checksum>c1</checksum>", "")
                        .replace(" disallow-documentation-request=\"true\"", "");
                assertEquals(expected, body(document), name);
            }
        }
    }

    /** "2.1" of DTD 2.1 as "21". */
    static String number(RepositoryDTD dtd) {
        // Keeps only the two single digits after repository_, so a system id ending in
        // repository_2_1.dtd gives 21. A system id that does not match, such as one with a
        // two-digit part, is returned unchanged, because replaceAll with no match returns its
        // input.
        return dtd.getSystemID().replaceAll(".*repository_(\\d)_(\\d)\\.dtd", "$1$2");
    }
}
