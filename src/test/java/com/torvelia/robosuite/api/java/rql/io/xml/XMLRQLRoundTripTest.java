/*
 * Checks the XML writer and reader on the shared constructs in five tests. They cover a full round
 * trip under the latest schema, what the writer produces for each schema version, text with
 * characters outside the basic plane, an internal value of a class no message carries, and the
 * exact refusals for four constructs that chosen versions lack. The schema tests build each
 * XMLRQLWriter with an RQLSchema from RQLSchemaProvider. They use
 * ConstructNotSupportedForSchemaException to tell what a version cannot hold.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import static com.torvelia.robosuite.api.java.rql.io.RQLConstructs.allTypesObject;
import static com.torvelia.robosuite.api.java.rql.io.RQLConstructs.assertSameConstruct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvelia.robosuite.api.java.rql.ExecuteRequestBuilder;
import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.InternalResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownMethod;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.rql.io.RQLConstructs;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.util.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XMLRQLRoundTripTest {

    /** All constructs on one stream, as a connection carries them, read back in order. */
    @Test
    void everyConstructAndAttributeTypeReadsBackEqualWithTheLatestSchema() throws Exception {
        List<RQLConstruct> sent = RQLConstructs.all(allTypesObject("object"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLRQLWriter writer = new XMLRQLWriter(out);
        for (RQLConstruct construct : sent) {
            writer.write(construct);
        }

        XMLRQLReader reader = new XMLRQLReader(new ByteArrayInputStream(out.toByteArray()));
        for (RQLConstruct construct : sent) {
            assertSameConstruct(construct, reader.read());
            // The one-argument writer is expected to use the latest schema. The reader must report
            // that same RQLSchema instance (assertSame, not just an equal one) after every
            // construct.
            assertSame(RQLSchemaProvider.latestSchema(), reader.getSchemaOfLastConstruct());
        }
        assertNull(reader.read());
    }

    /**
     * What the writer writes for each schema version validates against that version's DTD; the
     * constructs the version lacks are refused by the writer.
     */
    @Test
    void eachSchemaVersionsDtdValidatesWhatTheWriterWritesForIt() throws Exception {
        for (Iterator i = RQLSchemaProvider.getSchemas().iterator(); i.hasNext();) {
            RQLSchema schema = (RQLSchema) i.next();
            // A fresh object is built for each schema, so filtering for one version never affects
            // the next.
            RQLObjectBuilder object = RQLConstructs.plainObject("object");
            RQLConstructs.addComplexAttributes(object);
            // keep the attribute types this version has
            RQLObjectBuilder supported = new RQLObjectBuilder("object");
            for (Object entry : object.toRQLObject().getAttributes().entrySet()) {
                Attribute attribute = (Attribute) entry;
                if (schema.supports(attribute.getType())) {
                    supported.setAttribute(attribute);
                }
            }
            for (RQLConstruct construct : RQLConstructs.all(supported.toRQLObject())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // && binds tighter than ||. A construct is expected to be refused when the schema
                // lacks it, or when it is an execute request whose robot library the schema lacks.
                boolean expectRefusal = !schema.supports(construct)
                    || construct instanceof ExecuteRequest && !schema.supports(((ExecuteRequest) construct).getRobotLibrary());
                if (expectRefusal) {
                    // Here a refused write is checked only for its exception type. What it leaves
                    // in the stream is tested in constructsAnOldSchemaLacksAreRefused.
                    assertThrows(ConstructNotSupportedForSchemaException.class, () -> new XMLRQLWriter(out, schema).write(construct));
                    continue;
                }
                new XMLRQLWriter(out, schema).write(construct);
                byte[] bytes = out.toByteArray();
                // The resolver answers each DTD lookup by its public id from RQLSchemaProvider.
                // The DTD the parser loads therefore comes from the provider, whatever system id
                // the doctype names.
                Document document = DOMUtil.parseDocument(
                    new InputSource(new ByteArrayInputStream(bytes, 0, bytes.length - 1)),
                    (publicId, systemId) -> new InputSource(RQLSchemaProvider.findByPublicID(publicId).getInputStream()));
                // The doctype must name the public id of the schema the writer was given.
                assertEquals(schema.getPublicID(), document.getDoctype().getPublicId());
            }
        }
    }

    /** A character outside the basic plane is a surrogate pair; it is sent as text and as CDATA. */
    @Test
    void charactersOutsideTheBasicPlaneReadBackAndALoneSurrogateIsRefused() throws Exception {
        // Two UTF-16 code units that form one character.
        String smile = "\uD83D\uDE00";
        // The same pair ends both values, once in short text and once after 300 characters.
        RQLObject object = new RQLObjectBuilder("o").setAttribute("short", "a " + smile)
            .setAttribute("long", "b".repeat(300) + smile).toRQLObject();
        RobotOutputObjectResponse sent = new RobotOutputObjectResponse(RQLConstructs.TIME, "Library:/a.robot", "e", 1, 1, object);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLRQLWriter(out).write(sent);
        assertSameConstruct(sent, new XMLRQLReader(new ByteArrayInputStream(out.toByteArray())).read());

        RobotOutputObjectResponse lone = new RobotOutputObjectResponse(RQLConstructs.TIME, "Library:/a.robot", "e", 1, 1,
            new RQLObjectBuilder("o").setAttribute("short", "a \uD800").toRQLObject());
        assertThrows(IllegalCharacterInXMLException.class, () -> new XMLRQLWriter(new ByteArrayOutputStream()).write(lone));
    }

    /** An internal object of a class that no RQL message carries is not read. */
    @Test
    void anInternalObjectOfAnotherClassIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLRQLWriter(out).write(new InternalResponse(new File("x"), RQLConstructs.TIME));
        XMLRQLReader reader = new XMLRQLReader(new ByteArrayInputStream(out.toByteArray()));
        // The XML reader signals this with RQLMessageFormatException, where the object reader
        // throws RQLProtocolException.
        assertThrows(RQLMessageFormatException.class, reader::read);
    }

    /**
     * Each case names a schema, a construct it cannot carry, and the exact object the exception
     * must report. That object is the construct itself, the SESSION attribute type inside an
     * object, or the robot library inside an execute request. The stream must stay empty, so the
     * writer has to refuse before writing any byte.
     */
    @Test
    void constructsAnOldSchemaLacksAreRefused() {
        RQLSchema v1_2 = RQLSchemaProvider.findByPublicID("-//Kapow Technologies//RoboSuite Robot Query Language 1.2//EN");
        RQLSchema v1_7 = RQLSchemaProvider.findByPublicID("-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.7//EN");
        RQLSchema v1_8 = RQLSchemaProvider.findByPublicID("-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.8//EN");

        ShutdownRequest shutdown = new ShutdownRequest(ShutdownMethod.IMMEDIATE, 5);
        RobotOutputObjectResponse withSession = new RobotOutputObjectResponse(RQLConstructs.TIME, "Library:/a.robot", "e", 1, 1,
            new RQLObjectBuilder("o").setAttribute(new Attribute("s", AttributeType.SESSION)).toRQLObject());
        ExecuteRequestBuilder repository = new ExecuteRequestBuilder("Library:/a.robot");
        // The 1.8 case expects the library, not the request, as the unsupported object.
        repository.setRobotLibrary(new RepositoryRobotLibrary("http://mc/", "p", 1L));
        MultiplexingRQLConstruct multiplexed = new MultiplexingRQLConstruct("1", new PingRequest());

        Object[][] cases = {
            {v1_2, shutdown, shutdown},
            {v1_2, withSession, AttributeType.SESSION},
            {v1_8, repository.toExecuteRequest(), repository.getRobotLibrary()},
            {v1_7, multiplexed, multiplexed},
        };
        for (Object[] c : cases) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ConstructNotSupportedForSchemaException e = assertThrows(ConstructNotSupportedForSchemaException.class,
                () -> new XMLRQLWriter(out, (RQLSchema) c[0]).write((RQLConstruct) c[1]));
            // assertSame: the exception must hold the very instance that was unsupported, and the
            // very schema given to the writer.
            assertSame(c[2], e.getUnsupportedObject());
            assertSame(c[0], e.getSchema());
            assertEquals(0, out.size(), "nothing is sent");
        }
    }
}
