/*
 * Static helpers for the DOM: they parse XML with external entities and DTD loading switched off,
 * build empty documents with a doctype, read direct child elements and their first text node as
 * strings, booleans or numbers, and serialize a document back to a single-line string. The parse
 * overloads all funnel into the four-argument parseDocument, and any parser problem surfaces as
 * the unchecked XMLParserException. The content helpers throw MissingChildElementException or
 * MissingElementContentException when a required piece is absent, and return a default when one is
 * supplied.
 */
package com.torvelia.robosuite.api.java.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@SuppressWarnings("unused")
public final class DOMUtil
{
    /**
     * Whether this logs is fixed once, when the class loads, from the DEBUG_ON system property.
     */
    private static final Debug _DEBUG = Debug.getDebug(DOMUtil.class);
    /**
     * A single shared handler is enough because it keeps no state between calls.
     */
    private static final ErrorHandler _ERROR_HANDLER = new DefaultErrorHandler();

    public static Document parseDocument(InputSource inputSource)
        throws IOException
    {
        // This is the only overload that parses without validation; the two- and three-argument
        // forms both validate.
        return parseDocument(inputSource, null, _ERROR_HANDLER, false);
    }

    public static Document parseDocument(InputSource inputSource, EntityResolver entityResolver)
        throws IOException
    {
        return parseDocument(inputSource, entityResolver, _ERROR_HANDLER);
    }

    public static Document parseDocument(
        InputSource inputSource, EntityResolver entityResolver, ErrorHandler errorHandler)
        throws IOException
    {
        return parseDocument(inputSource, entityResolver, errorHandler, true);
    }
    
    public static Document parseDocument(
            InputSource inputSource, EntityResolver entityResolver, ErrorHandler errorHandler, boolean validating)
            throws IOException
        {
            try
            {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                
                // Turn off external entities
                dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                
                // With validation on, the error handler also receives DTD validity errors, and the
                // default handler turns those into failures.
                dbf.setValidating(validating);
                dbf.setIgnoringComments(true);
                // This has an effect only when validating against a DTD, so non-validating parses
                // keep whitespace-only text nodes.
                dbf.setIgnoringElementContentWhitespace(true);
                // Coalescing merges CDATA and adjacent text into one Text node, which content()
                // depends on because it returns only the first Text child.
                dbf.setCoalescing(true);
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                // A null resolver leaves the builder's own entity resolution in place.
                if (entityResolver != null) docBuilder.setEntityResolver(entityResolver);
                docBuilder.setErrorHandler(errorHandler);
                return docBuilder.parse(inputSource);
            }
            catch (NullPointerException e)
            {
                // A NullPointerException thrown from the parser is reported under this fixed
                // message, with the original exception kept as the cause.
                throw new XMLParserException("Unsupported dtd version", e);
            }
            catch (ParserConfigurationException | SAXException e)
            {
                throw new XMLParserException(e);
            }
        }

    public static Document newDocument(String publicID, String systemID, String qualifiedName)
    {
        try
        {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            DOMImplementation domImpl = docBuilder.getDOMImplementation();
            final DocumentType docType =
                domImpl.createDocumentType(qualifiedName, publicID, systemID);
            // The root element is created without a namespace and named after the doctype's
            // qualified name.
            return domImpl.createDocument(null, qualifiedName, docType);
        }
        catch (ParserConfigurationException e)
        {
            throw new XMLParserException(e);
        }
    }

    public static String childElementSupportingNil(Element element, String tagName)
    {
        final Element child = childElement(element, tagName);
        if (child == null)
        {
            throw new MissingChildElementException(element, tagName);
        }
        final String nil = child.getAttribute("nil");
        // Boolean.valueOf accepts only "true", ignoring case, so nil="TRUE" yields null, while
        // nil="1" reads the child's text and throws if it has none.
        final boolean isNull = nil != null && Boolean.valueOf(nil);
        return isNull ? null : content(child);
    }

    /**
     * Only direct children are searched, and the first match wins; the name compared is the node
     * name, so a prefixed element such as "x:a" does not match "a".
     */
    public static Element childElement(Node parent, String tagName)
    {
        final NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            final Node node = childNodes.item(i);
            if (isElement(node, tagName))
            {
                return (Element) node;
            }
        }
        return null;
    }

    public static List<Element> childElements(Node parent, String tagName)
    {
        final NodeList childNodes = parent.getChildNodes();
        if (childNodes.getLength() == 0)
        {
            // This empty list is immutable, but when children exist the list is a fresh ArrayList,
            // even if nothing matched, so callers should not rely on being able to modify the
            // result.
            return Collections.emptyList();
        }
        final List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            final Node node = childNodes.item(i);
            if (isElement(node, tagName))
            {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    public static List<Element> childElements(Node parent)
    {
        final NodeList childNodes = parent.getChildNodes();
        if (childNodes.getLength() == 0)
        {
            return Collections.emptyList();
        }
        final List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            final Node node = childNodes.item(i);
            if (node instanceof Element)
            {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * This throws if the child is missing or if it has no text node, because the three-argument
     * form returns null in both cases.
     */
    public static String childElementContent(Node parent, String tagName)
    {
        final String content = childElementContent(parent, tagName, null);
        if (content == null)
        {
            throw new MissingChildElementException(parent, tagName);
        }
        return content;
    }

    public static String childElementContent(Node parent, String tagName, String defaultValue)
    {
        return content(childElement(parent, tagName), defaultValue);
    }

    public static boolean childElementContentAsBoolean(
        Node parent, String tagName, boolean defaultValue)
    {
        final String text = childElementContent(parent, tagName, null);
        // Text that is not "true" becomes false rather than the default, so "yes" gives false and
        // only an absent child or an empty child gives defaultValue.
        return text != null ? Boolean.valueOf(text).booleanValue() : defaultValue;
    }

    public static boolean childElementContentAsBoolean(Node parent, String tagName)
    {
        return Boolean.valueOf(childElementContent(parent, tagName));
    }

    public static int childElementContentAsInt(Node parent, String tagName)
    {
        // The text is not trimmed, so " 5 " throws NumberFormatException, which is passed on to
        // the caller.
        return Integer.parseInt(childElementContent(parent, tagName));
    }
    
    public static long childElementContentAsLong(Node parent, String tagName)
    {
        return Long.parseLong(childElementContent(parent, tagName));
    }

    public static int childElementContentAsInt(Node parent, String tagName, int defaultValue)
    {
        final String text = childElementContent(parent, tagName, null);
        return text != null ? Integer.parseInt(text) : defaultValue;
    }

    public static String content(Element element)
    {
        final String content = content(element, null);
        if (content == null)
        {
            throw new MissingElementContentException(element);
        }
        return content;
    }

    /**
     * Only the first Text child is returned: for <a>x<b/>y</a> the result is "x", and for <a/> it
     * is defaultValue.
     */
    public static String content(Element element, String defaultValue)
    {
        if (element == null)
        {
            return defaultValue;
        }
        final NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            final Node n = nodes.item(i);
            if (n instanceof Text)
            {
                return n.getNodeValue();
            }
        }
        return defaultValue;
    }

    public static int contentAsInt(Element element, int defaultValue)
    {
        final String text = content(element, null);
        return text != null ? Integer.parseInt(text) : defaultValue;
    }

    public static int contentAsInt(Element element)
    {
        return Integer.parseInt(content(element));
    }

    public static boolean hasChildElement(Node parent, String tagName)
    {
        return (childElement(parent, tagName) != null);
    }
    
    /**
     * The document is serialized with an identity transformer and no XML declaration.
     */
    public static String getString(final Document document) throws TransformerException
    {
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty("omit-xml-declaration", "yes");
        final StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        // Every CR and LF is removed, including those inside text content, so "<a>\n<b/></a>"
        // becomes "<a><b/></a>".
        final String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
        return output;
    }

    private static boolean isElement(Node node, String tagName)
    {
        // The name match is exact and case-sensitive, and non-element nodes never match.
        return (node instanceof Element && tagName.equals(node.getNodeName()));
    }

    private DOMUtil()
    {
    }

    /**
     * Errors, fatal errors and warnings are all logged when debugging is on and then rethrown, so
     * even a warning stops the parse and reaches the caller as an XMLParserException through the
     * SAXException catch.
     */
    private static class DefaultErrorHandler implements ErrorHandler
    {

        @Override
        public void error(SAXParseException e) throws SAXException
        {
            if (_DEBUG.isOn())
            {
                _DEBUG.log("Got a SAX parser error.", e);
            }
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException
        {
            if (_DEBUG.isOn())
            {
                _DEBUG.log("Got a SAX parser fatal error.", e);
            }
            throw e;
        }

        @Override
        public void warning(SAXParseException e) throws SAXException
        {
            if (_DEBUG.isOn())
            {
                _DEBUG.log("Got a SAX parser warning.", e);
            }
            throw e;
        }
    }
}
