/*
 * Maps the DTD version named in a repository message's DOCTYPE to an upgrader that lifts requests
 * to the latest DTD and takes responses back down to the caller's version. Every request, whatever
 * its version, passes through one shared DocTypeTransformer that re-stamps it with the 2.1
 * DOCTYPE. Responses pass through a chain of XSLT stylesheets, one per version step, applied from
 * the newest downward. The lookup table is built once in the static initialiser and only read
 * afterwards. Each transformer serialises its input, rewrites it and reparses the text with the
 * server entity resolver, so each step yields a fresh Document.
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

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RepositoryMessageUpgraderFactory {
    /**
     * Keyed by DTD system ID; written only in the static block, then only read.
     */
    private static Map<String, RepositoryMessageUpgrader> _upgraderLookup = new HashMap<String, RepositoryMessageUpgrader>();

    static {
        try {
            // The variables named xToY hold stylesheets whose resource names run from the newer
            // version to the older, and they go into the downgrade lists; the request variables
            // are all one DocTypeTransformer instance under different names.
            final RepositoryMessageTransformer
              response20To21Transformer = new XSLTTransformer("response21_to_20.xslt"),
              response19To20Transformer =  new XSLTTransformer("response20_to_19.xslt"),
              response18To19Transformer =  new XSLTTransformer("response19_to_18.xslt"),
              response17To18Transformer =  new XSLTTransformer("response18_to_17.xslt"),
              response16To17Transformer =  new XSLTTransformer("response17_to_16.xslt"),
              response15To16Transformer =  new XSLTTransformer("response16_to_15.xslt"),
              response14To15Transformer = new XSLTTransformer("response15_to_14.xslt"),
              response13To14Transformer =  new XSLTTransformer("response14_to_13.xslt"),
              response12To13Transformer =  new XSLTTransformer("response13_to_12.xslt"),
              request21To20 =  new DocTypeTransformer(RepositoryDTD.getLatest()),
              request20To21 = request21To20,
              request19To21 = request21To20,
              request18To21 = request21To20,
              request17To21 = request21To20,
              request16To21 = request21To20,
              request15To21 = request21To20,
              request14To21 = request21To20,
              request13To21 = request21To20,
              request12To21 = request21To20;


            // For a 1.2 client the downgrade list holds all nine stylesheets, 21_to_20 first and
            // 13_to_12 last, so a 2.1 response reaches 1.2 after nine transform-and-reparse
            // passes; each later chain drops the oldest step.
            final RepositoryMessageUpgrader upgrader12To21 = new UpgraderChain(Arrays.asList(request12To21),
              Arrays.asList(response20To21Transformer,
                response19To20Transformer,
                response18To19Transformer,
                response17To18Transformer,
                response16To17Transformer,
                response15To16Transformer,
                response14To15Transformer,
                response13To14Transformer,
                response12To13Transformer));

            final RepositoryMessageUpgrader upgrader13To21 = new UpgraderChain(Arrays.asList(request13To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer,
                  response17To18Transformer,
                  response16To17Transformer,
                  response15To16Transformer,
                  response14To15Transformer,
                  response13To14Transformer));

            final RepositoryMessageUpgrader upgrader14To21 = new UpgraderChain(Arrays.asList(request14To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer,
                  response17To18Transformer,
                  response16To17Transformer,
                  response15To16Transformer,
                  response14To15Transformer));

            final RepositoryMessageUpgrader  upgrader15To21 = new UpgraderChain(Arrays.asList(request15To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer,
                  response17To18Transformer,
                  response16To17Transformer,
                  response15To16Transformer));

            final RepositoryMessageUpgrader upgrader16To21 = new UpgraderChain(Arrays.asList(request16To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer,
                  response17To18Transformer,
                  response16To17Transformer));

            final RepositoryMessageUpgrader upgrader17To21 = new UpgraderChain(Arrays.asList(request17To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer,
                  response17To18Transformer));

            final RepositoryMessageUpgrader upgrader18To21 = new UpgraderChain(Arrays.asList(request18To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer,
                  response18To19Transformer));

            final RepositoryMessageUpgrader  upgrader19To21 = new UpgraderChain(Arrays.asList(request19To21),
              Arrays.asList(response20To21Transformer,
                  response19To20Transformer));

            // The 2.0 chain downgrades with just the single 21_to_20 stylesheet.
            final RepositoryMessageUpgrader upgrader20To21 = new UpgraderChain(Arrays.asList(request20To21),
              Arrays.asList(response20To21Transformer));

            _upgraderLookup.put(RepositoryDTD.DTD_12.getSystemID(), upgrader12To21);
            _upgraderLookup.put(RepositoryDTD.DTD_13.getSystemID(), upgrader13To21);
            _upgraderLookup.put(RepositoryDTD.DTD_14.getSystemID(), upgrader14To21);
            _upgraderLookup.put(RepositoryDTD.DTD_15.getSystemID(), upgrader15To21);
            _upgraderLookup.put(RepositoryDTD.DTD_16.getSystemID(), upgrader16To21);
            _upgraderLookup.put(RepositoryDTD.DTD_17.getSystemID(), upgrader17To21);
            _upgraderLookup.put(RepositoryDTD.DTD_18.getSystemID(), upgrader18To21);
            _upgraderLookup.put(RepositoryDTD.DTD_19.getSystemID(), upgrader19To21);
            _upgraderLookup.put(RepositoryDTD.DTD_20.getSystemID(), upgrader20To21);
            // 2.1 documents need no change, so they get the no-op upgrader rather than a chain.
            _upgraderLookup.put(RepositoryDTD.DTD_21.getSystemID(), new NoopUpgrader());
        } catch (IOException e) {
            // A stylesheet resource that fails to load aborts class initialisation, so the first
            // use of this class fails instead of serving a partial table.
            throw new RuntimeException("Can't find embedded xslt resource " + e.getMessage());
        }
    }
    
    public static RepositoryMessageUpgrader getUpgrader(Document document) throws InvalidPublicIdException {
        // The lookup is by the DOCTYPE's system ID, although the exception speaks of a public ID.
        // A document without a DOCTYPE is not supported either.
        String systemId = document.getDoctype() == null ? null : document.getDoctype().getSystemId();
        // Matching is exact string equality on the system ID; any ID not registered above finds
        // nothing.
        RepositoryMessageUpgrader upgrader = _upgraderLookup.get(systemId);
        
        if (upgrader == null) {
            throw new InvalidPublicIdException("XML doc with system id: "+systemId+" is not supported");
        }
        
        return upgrader;
    }

    /**
     * Picks the 1.3 upgrader by a fixed key without looking at any document, so its downgrade
     * takes a 2.1 response through eight stylesheets down to 1.3.
     */
    public static RepositoryMessageUpgrader get13BinaryResponseUpgrader() throws InvalidPublicIdException {
        final String systemID = RepositoryDTD.DTD_13.getSystemID();
        RepositoryMessageUpgrader upgrader = _upgraderLookup.get(systemID);

        if (upgrader == null) {
            throw new InvalidPublicIdException("XML doc with system id: " + systemID + " is not supported");
        }

        return upgrader;
    }

    /**
     * Keeps the given lists as they are; upgrade runs the first list and downgrade the second,
     * each in list order with every output feeding the next step, and an empty list returns the
     * input unchanged.
     */
    public static class UpgraderChain implements RepositoryMessageUpgrader {

        List<RepositoryMessageTransformer> _upgraders;
        List<RepositoryMessageTransformer> _downgraders;

        public UpgraderChain(List<RepositoryMessageTransformer> upgraders, List<RepositoryMessageTransformer> downgraders) {
            _upgraders = upgraders;
            _downgraders = downgraders;
        }

        @Override
        public Document upgrade(Document document) throws TransformerException, IOException {
            Document doc = document;
            for (RepositoryMessageTransformer transformer: _upgraders) {
                doc = transformer.transform(doc);
            }
            return doc;
        }

        @Override
        public Document downgrade(Document document) throws TransformerException, IOException {
            Document doc = document;
            for (RepositoryMessageTransformer transformer: _downgraders) {
                doc = transformer.transform(doc);
            }
            return doc;
        }
    }

    public static class XSLTTransformer implements RepositoryMessageTransformer {
        private String _xslt;

        /**
         * The stylesheet text is read once per instance and decoded as UTF-8; the name has no
         * leading slash, so Class.getResourceAsStream resolves it relative to this class's
         * package.
         */
        public XSLTTransformer(String fileName) throws IOException {
            ByteArrayOutputStream out = StreamUtil.readStream(this.getClass().getResourceAsStream(fileName));
            _xslt = out.toString("UTF-8");
        }

        @Override
        public Document transform(Document document) throws TransformerException, IOException {
            final TransformerFactory tFactory = TransformerFactory.newInstance();
            // An empty allowed-protocol list stops the transform from fetching external DTDs or
            // stylesheets; the DTD is supplied later through the resolver instead.
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(_xslt)));
            StringWriter writer = new StringWriter();
            StreamResult outputTarget = new StreamResult(writer);
            transformer.transform(new DOMSource(document), outputTarget);

            // Reparsing the serialised text, rather than returning a DOM result, makes the parser
            // read the new DOCTYPE through the server resolver, which accepts any listed public ID
            // and rejects others.
            Document doc = DOMUtil.parseDocument(new InputSource(new StringReader(writer.toString())), RepositoryDTD.SERVER_ENTITY_RESOLVER);
            return doc;
        }
    }

    public static class DocTypeTransformer implements RepositoryMessageTransformer {
        private RepositoryDTD _dtd;

        public DocTypeTransformer(RepositoryDTD dtd) {
            _dtd = dtd;
        }

        @Override
        public Document transform(Document document) throws TransformerException, IOException {
            final TransformerFactory tFactory = TransformerFactory.newInstance();
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            // The no-argument transformer copies the tree unchanged; only the DOCTYPE set below
            // differs in the output.
            Transformer transformer = tFactory.newTransformer();
            // Both IDs come from the given DTD, which in this factory is always the latest, so a
            // request of any version leaves here declaring 2.1.
            transformer.setOutputProperty("doctype-public", _dtd.getPublicID());
            transformer.setOutputProperty("doctype-system", _dtd.getSystemID());

            StringWriter writer = new StringWriter();
            StreamResult outputTarget = new StreamResult(writer);
            transformer.transform(new DOMSource(document), outputTarget);

            // The reparse yields a Document whose doctype node carries the new IDs, which the
            // input's read-only doctype node could not be changed to.
            Document doc = DOMUtil.parseDocument(new InputSource(new StringReader(writer.toString())), RepositoryDTD.SERVER_ENTITY_RESOLVER);
            return doc;
        }
    }

    /**
     * Returns the same Document instance both ways, with no copy or reparse.
     */
    public static class NoopUpgrader implements RepositoryMessageUpgrader {

        @Override
        public Document upgrade(Document doc) throws TransformerException  {
            return doc;
        }

        @Override
        public Document downgrade(Document doc) throws TransformerException  {
            return doc;
        }
    }
    
}
