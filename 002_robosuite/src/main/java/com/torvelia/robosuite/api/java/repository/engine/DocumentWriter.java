/*
 * Serializes a DOM document into an indented XML string by hand. toXMLString starts a recursive
 * writeNode walk at the held document. writeNode emits the declaration, an optional doctype and
 * the root element, then recurses into attributes and children, adding two spaces of indent per
 * level. writeText escapes markup characters in text and attribute values. Any node type other
 * than document, doctype, text, attribute or element stops the walk with an exception.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class DocumentWriter {

  private Document _requestDocument;

  public DocumentWriter(Document requestDocument) {
    super();
    _requestDocument = requestDocument;
  }

  private void writeNode(Writer writer, int indent, Node node) throws IOException, RepositoryClientException {
    if (node.getNodeType()==Node.DOCUMENT_NODE) {
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // The doctype is optional; without this check a document lacking one would recurse with a
      // null node and fail on getNodeType.
      if (((Document)node).getDoctype()!=null)
        writeNode(writer, indent, ((Document)node).getDoctype());
      writeNode(writer, indent, ((Document)node).getDocumentElement());
    } else if (node.getNodeType()==Node.DOCUMENT_TYPE_NODE) {
      DocumentType doctype = (DocumentType)node;
      writer.write("<!DOCTYPE ");
      writer.write(doctype.getName());
      writer.write(" PUBLIC \"");
      writer.write(doctype.getPublicId());
      writer.write("\" \"");
      writer.write(doctype.getSystemId());
      writer.write("\">\n");
    } else if (node.getNodeType()==Node.TEXT_NODE) {
      //no indent here!
      writeText(writer, node.getNodeValue());
    } else if (node.getNodeType()==Node.ATTRIBUTE_NODE) {
      writer.write(node.getNodeName());
      writer.write("=\"");
      writeText(writer, node.getNodeValue());
      writer.write('"');
    } else if (node.getNodeType()==Node.ELEMENT_NODE) {
      // Each element starts on a new line, and the declaration already ends in a newline, so the
      // root is preceded by a blank line. For a root r holding one empty child c, the output after
      // the declaration is a blank line, then <r>, then a line with two spaces and <c/>, then
      // </r>.
      writer.write('\n');
      writeIndent(writer, indent);
      writer.write('<');
      writer.write(node.getNodeName());
      NamedNodeMap attributes = node.getAttributes();
      // Attributes go through the attribute branch of writeNode, so each becomes a space followed
      // by name="value", with the value escaped.
      for (int i=0; i!=attributes.getLength(); i++) {
        writer.write(' ');
        writeNode(writer, indent, attributes.item(i));
      }
      NodeList children = node.getChildNodes();
      int numberOfChildren = children.getLength();
      // Only an element with no child nodes at all, not even whitespace text, is written in the
      // short self-closing form.
      if (numberOfChildren==0) {
        writer.write("/>");
      } else {
        writer.write('>');
        for (int i=0; i!=numberOfChildren; i++)
          writeNode(writer, indent+2, children.item(i));
        // The closing tag gets its own indented line only when the first child is not text, so
        // text content stays inline, as in <name>abc</name>; mixed content that starts with text
        // also keeps its closing tag on the same line.
        if (!(node.getFirstChild() instanceof Text)) {
          writer.write('\n');
          writeIndent(writer, indent);
        }
        writer.write("</");
        writer.write(node.getNodeName());
        writer.write('>');
      }
    } else {
      // Comments, CDATA sections, processing instructions and any other node types abort
      // serialization here.
      throw new RepositoryClientException("Unknown node type: "+node.getNodeType());
    }
  }
  
  void writeIndent(Writer writer, int indent) throws IOException {
    for (int i=0; i<indent; i++)
      writer.write(' ');
  }

  /**
   * Escapes the five XML special characters one at a time, so a<b & 'c' becomes a&lt;b &amp;
   * &apos;c&apos;; every other character, including newlines, passes through unchanged.
   */
  void writeText(Writer writer, String text) throws IOException {
    for (int i=0; i!=text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '&':
          writer.write("&amp;");
          break;
        case '<':
          writer.write("&lt;");
          break;
        case '>':
          writer.write("&gt;");
          break;
        case '"':
          writer.write("&quot;");
          break;
        case '\'':
          writer.write("&apos;");
          break;
        default:
          writer.write(ch);
      }
    }
  }

  public String toXMLString() throws RepositoryClientException {
    StringWriter writer = new StringWriter();
    try {
      writeNode(writer, 0, _requestDocument);
    } catch (IOException e) {
      // StringWriter does not throw on write, but writeNode declares IOException for any Writer;
      // only the message is carried over.
      throw new RepositoryClientException(e.getMessage());
    }
    return writer.toString();
  }
}
