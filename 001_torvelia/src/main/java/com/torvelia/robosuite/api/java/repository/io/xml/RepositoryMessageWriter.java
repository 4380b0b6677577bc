/*
 * Serialises a response Document to a byte stream in the DTD version the caller sent, first
 * running the upgrader's downgrade step and then writing the result with its DOCTYPE as UTF-8
 * bytes.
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
    // The downgraded document must carry a DOCTYPE, because its IDs are read below to declare the
    // same version in the output.
    Document downgrade = _upgrader.downgrade(responseDoc);

    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
    Transformer transformer = transformerFactory.newTransformer();
    // The serialiser does not emit the DOM doctype node by itself, so both IDs are set as output
    // properties to keep it.
    transformer.setOutputProperty("doctype-public", downgrade.getDoctype().getPublicId());
    transformer.setOutputProperty("doctype-system", downgrade.getDoctype().getSystemId());

    DOMSource source = new DOMSource(downgrade);
    StringWriter writer = new StringWriter(1024);
    StreamResult result = new StreamResult(writer);
    transformer.transform(source, result);
    String s = writer.toString();
    if (_DEBUG.isOn()) {
      _DEBUG.log("Writing: " + s);
    }
    // The whole message is built as one String before writing; the stream is neither flushed nor
    // closed here.
    outputStream.write(s.getBytes("UTF-8"));
  }
}
