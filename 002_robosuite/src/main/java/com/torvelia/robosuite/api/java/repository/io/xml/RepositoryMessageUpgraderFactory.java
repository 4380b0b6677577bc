/*
 * Picks a conversion chain for a repository message by the system ID of its doctype. Upgrading a
 * 1.2 or 1.3 document to 1.4 rewrites only the doctype, while downgrading a 1.4 document runs XSLT
 * stylesheets step by step back to the older version; a 1.4 document passes through unchanged both
 * ways. Each step serializes the document to text and parses it again with the server resolver, so
 * the next step always gets a newly parsed document. The chains are built once, during class
 * initialization, and shared by all callers.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RepositoryMessageUpgraderFactory {

    private static RepositoryMessageTransformer
        response_14_to_13,
        request_13_to_14,
        response_13_to_12,
        request_12_to_14;

    /**
     * Keyed by DTD system ID, not public ID, and filled only by the static block below, which runs
     * before any lookup.
     */
    private static Map<String, RepositoryMessageUpgrader> _upgraderLookup = new HashMap<String, RepositoryMessageUpgrader>();

    static {

        try {

            // Version 1.2 is moved straight to 1.4 with a single doctype rewrite; there is no
            // 1.2-to-1.3 upgrade step.
            request_12_to_14 = new DocTypeTransformer(RepositoryDTD.DTD_14);
            response_14_to_13 = new XSLTTransformer("response14_to_13.xslt");

            request_13_to_14 = new DocTypeTransformer(RepositoryDTD.DTD_14);
            response_13_to_12 = new XSLTTransformer("response13_to_12.xslt");

        } catch (IOException e) {
            // This RuntimeException fails class initialization, so the factory cannot be used at
            // all unless both stylesheet resources load.
            throw new RuntimeException("Can't find embedded xslt resource " + e.getMessage());
        }

        // Downgrade order matters: a 1.4 document is first taken to 1.3, and only that result is
        // fed to the 1.3-to-1.2 stylesheet.
        RepositoryMessageUpgrader
            upgrader13 = new UpgraderChain(
                Arrays.asList(
                    request_13_to_14
                ),
                Arrays.asList(
                    response_14_to_13
                )
            ),
            upgrader12 = new UpgraderChain(
                Arrays.asList(
                    request_12_to_14
                ),
                Arrays.asList(
                    response_14_to_13,
                    response_13_to_12
                )
            );

        _upgraderLookup.put(RepositoryDTD.DTD_12.getSystemID(), upgrader12);
        _upgraderLookup.put(RepositoryDTD.DTD_13.getSystemID(), upgrader13);
        // The latest version needs no conversion, so its upgrader hands back the same document
        // instance in both directions.
        _upgraderLookup.put(RepositoryDTD.DTD_14.getSystemID(), new NoopUpgrader());
    }

    public static RepositoryMessageUpgrader getUpgrader(Document document) throws InvalidPublicIdException {
        // A document without a doctype gives a null key; since no null key is stored, the lookup
        // returns null and the exception below follows. A 1.3 document, by contrast, gets
        // upgrader13.
        String systemId = document.getDoctype() == null ? null : document.getDoctype().getSystemId();

        RepositoryMessageUpgrader upgrader = _upgraderLookup.get(systemId);
        if (upgrader == null) {
            throw new InvalidPublicIdException("XML doc with system id: " + systemId + " is not supported");
        }
        return upgrader;
    }

    /**
     * Returns the upgrader registered for the 1.3 DTD, for binary responses.
     */
    public static RepositoryMessageUpgrader get13BinaryResponseUpgrader() throws InvalidPublicIdException {

        // Looks up the 1.3 system ID directly, as there is no document to read a doctype from; it
        // returns the same shared chain that getUpgrader returns for a 1.3 document.
        String systemID = RepositoryDTD.DTD_13.getSystemID();

        RepositoryMessageUpgrader upgrader = _upgraderLookup.get(systemID);

        if (upgrader == null) {
            throw new InvalidPublicIdException("XML doc with system id: " + systemID + " is not supported");
        } else {
            return upgrader;
        }
    }

    public static class UpgraderChain implements RepositoryMessageUpgrader {
        List<RepositoryMessageTransformer> _upgraders, _downgraders;

        public UpgraderChain(List<RepositoryMessageTransformer> upgraders, List<RepositoryMessageTransformer> downgraders) {
            _upgraders = upgraders;
            _downgraders = downgraders;
        }

        /**
         * Each transformer receives the previous one's output; with an empty list the input
         * document itself is returned.
         */
        public Document upgrade(Document document) throws TransformerException, IOException {
            Document doc = document;

            for (RepositoryMessageTransformer transformer : _upgraders) {
                doc = transformer.transform(doc);
            }
            return doc;
        }

        public Document downgrade(Document document) throws TransformerException, IOException {
            Document doc = document;

            for (RepositoryMessageTransformer transformer : _downgraders) {
                doc = transformer.transform(doc);
            }
            return doc;
        }
    }

    public static class XSLTTransformer implements RepositoryMessageTransformer {
        private String _xslt;

        public XSLTTransformer(String fileName) throws IOException {
            // The name resolves relative to this class's package; the stylesheet text is stored
            // and compiled again on every transform call.
            ByteArrayOutputStream out = StreamUtil.readStream(getClass().getResourceAsStream(fileName));

            _xslt = out.toString("UTF-8");
        }

        public Document transform(Document document) throws TransformerException, IOException {

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(_xslt)));

            StringWriter writer = new StringWriter();
            StreamResult outputTarget = new StreamResult(writer);

            // The result is text; the reparse below uses the server resolver, so any DTD the
            // output declares must carry a public ID from RepositoryDTD.ALL or parsing is
            // rejected.
            transformer.transform(new DOMSource(document), outputTarget);

            //the transformed output is parsed again into a new document
            Document doc = DOMUtil.parseDocument(new InputSource(new StringReader(writer.toString())), RepositoryDTD.SERVER_ENTITY_RESOLVER);
            return doc;
        }
    }

    public static class DocTypeTransformer implements RepositoryMessageTransformer {
        private RepositoryDTD _dtd;

        public DocTypeTransformer(RepositoryDTD dtd) {
            _dtd = dtd;
        }

        public Document transform(Document document) throws TransformerException, IOException {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            // The identity transform copies the content as is and only sets the doctype written
            // out, so the reparsed document declares the target DTD version.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, _dtd.getPublicID());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, _dtd.getSystemID());

            StringWriter writer = new StringWriter();
            StreamResult outputTarget = new StreamResult(writer);

            transformer.transform(new DOMSource(document), outputTarget);

            //the output with the new doctype is parsed again into a new document
            Document doc = DOMUtil.parseDocument(new InputSource(new StringReader(writer.toString())), RepositoryDTD.SERVER_ENTITY_RESOLVER);
            return doc;


        }
    }

    /**
     * Returns its argument itself, not a copy, in both directions.
     */
    public static class NoopUpgrader implements RepositoryMessageUpgrader {

        public Document upgrade(Document doc) throws TransformerException {
            return doc;
        }

        public Document downgrade(Document doc) throws TransformerException {
            return doc;
        }

    }
}
