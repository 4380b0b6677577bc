/*
 * Serializes a response DOM document to an output stream by first passing it through the
 * upgrader's downgrade, then rendering it with a JAXP Transformer that carries over the downgraded
 * document's public and system doctype identifiers. The text is built in memory, logged when
 * debugging is on, and written as UTF-8 bytes. The upgrader given to the constructor is the only
 * instance state and is reused by every writeTo call.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class RepositoryMessageWriter {

    private static Debug _DEBUG = Debug.getDebug(RepositoryMessageWriter.class);
    private RepositoryMessageUpgrader _upgrader;

    public RepositoryMessageWriter(RepositoryMessageUpgrader upgrader) {
        _upgrader = upgrader;
    }
    
    public void writeTo(Document responseDoc, OutputStream outputStream) throws TransformerException, IOException {
        Document downgrade = _upgrader.downgrade(responseDoc);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        // The downgraded document must carry a doctype; if getDoctype() returns null these calls
        // throw NullPointerException.
        transformer.setOutputProperty("doctype-public", downgrade.getDoctype()
                .getPublicId());
        transformer.setOutputProperty("doctype-system", downgrade.getDoctype()
                .getSystemId());

        final DOMSource source = new DOMSource(downgrade);
        StringWriter writer = new StringWriter(1024);
        StreamResult result = new StreamResult(writer);
       
        transformer.transform(source, result);

        String s = writer.toString();
        
        if (_DEBUG.isOn()){
        	_DEBUG.log("Writing: "+s);
        }

        // Because the whole text is buffered first, it can be logged before any byte reaches the
        // stream.
        outputStream.write(s.getBytes("UTF-8"));
    }
    
}
