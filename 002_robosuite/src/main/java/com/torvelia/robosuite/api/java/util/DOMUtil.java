package com.torvelia.robosuite.api.java.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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

/**
 * Utility class for parsing <code>DOM</code>
 * {@link org.w3c.dom.Node} objects.
 *
 */
public final class DOMUtil {

	/**
	 * The debug logger for this class.
	 */
	private static final Debug _DEBUG = Debug.getDebug(DOMUtil.class);
	
	/**
	 * Returns a {@link org.w3c.dom.Document} constructed from parsing
	 * the contents of the given {@link org.xml.sax.InputSource}, without performing
	 * validation with respect to a DTD.
     *
	 * @param inputSource The InputSource containing an XML document.
     *
	 * @return A <code>DOM</code> document containing the parsed XML document.
     *
	 * @throws IOException If an IO problem occurs in reading the InputSource.
     *
	 * @see #parseDocument(InputSource, EntityResolver, ErrorHandler, boolean)
	 */
	public static Document parseDocument(InputSource inputSource) throws IOException {
		// The parser does not validate and has no entity resolver. It uses the default handler,
		// which logs and then rethrows errors, fatal errors and warnings alike.
		return parseDocument ( inputSource, null, _ERROR_HANDLER, false );
	}
	
	/**
	 * Returns a {@link org.w3c.dom.Document} contining the results of parsing
	 * the given {@link org.xml.sax.InputSource} containging an XML document
	 * and then performing validation with respect to the DTD linked with the
	 * document in a relative to the given {@link org.xml.sax.EntityResolver}.
     *
	 * @param inputSource The InputSource used to read the XML document.
	 * @param entityResolver The EntityResolver used to retrieve the DTD.
     *
	 * @return A <code>DOM<code> document containing the results of parsing and validation.
     *
	 * @throws IOException If an IO error occurs in reading from the InputSource.
     *
	 * @see #parseDocument(InputSource, EntityResolver, ErrorHandler, boolean)
	 */
	public static Document parseDocument(InputSource inputSource, EntityResolver entityResolver)
	  throws IOException {
		return parseDocument(inputSource, entityResolver, _ERROR_HANDLER );
	}
	
	/**
	 * Returns a {@link org.w3c.dom.Document} contining the results of parsing
	 * the given {@link org.xml.sax.InputSource} containging an XML document
	 * and then performing validation with respect to the DTD linked with the
	 * document in a relative to the given {@link org.xml.sax.EntityResolver}.
     *
	 * @param inputSource The InputSource used to read the XML document.
	 * @param entityResolver The EntityResolver used to retrieve the DTD.
	 * @param errorHandler An ErrorHandler to use.
     *
	 * @return A <code>DOM<code> document containing the results of parsing and validation.
     *
	 * @throws IOException If an IO error occurs in reading from the InputSource.
     *
	 * @see #parseDocument(InputSource, EntityResolver, ErrorHandler, boolean)
	 */
	public static Document parseDocument(InputSource inputSource,
	  EntityResolver entityResolver, ErrorHandler errorHandler) throws IOException {
	  	// This overload always turns DTD validation on.
	  	return parseDocument(inputSource, entityResolver, errorHandler, true);
	}
	
	/**
	 * Returns a {@link org.w3c.dom.Document} contining the results of parsing
	 * the given {@link org.xml.sax.InputSource} containging an XML document
	 * and then performing validation with respect to the DTD linked with the
	 * document in a relative to the given {@link org.xml.sax.EntityResolver}.
     *
	 * @param inputSource The InputSource used to read the XML document.
	 * @param entityResolver The EntityResolver used to retrieve the DTD.
	 * @param errorHandler An {@link org.xml.sax.ErrorHandler} to use.
	 * @param validating <code>true</code> To turn on DTD validation, or <code>false</code>
	 *   otherwise.
     *
	 * @return A {@link org.w3c.dom.Document} containing the results of parsing
	 * the given input.
     *
	 * @throws IOException If an IO error occurs in reading from the InputSource.
	 */
	public static Document parseDocument(InputSource inputSource, EntityResolver entityResolver,
	  ErrorHandler errorHandler, boolean validating) throws IOException {

		try {
			// create a DocumentBuilderFactory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			// set factory to churn out validating parsers
			dbf.setValidating(validating);
			// Ignorable whitespace can only be recognised when a DTD is read. Coalescing folds
			// CDATA into adjacent text, so content() sees the whole text as one node.
			dbf.setIgnoringComments(true);
			dbf.setIgnoringElementContentWhitespace(true); 
			dbf.setCoalescing(true);

			// external general and parameter entities are never resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);

			// the external DTD is only loaded when it is needed for validation
			if (!validating) {
				// setFeature throws ParserConfigurationException for a feature the parser does not
				// support, and that ends up as XMLParserException below.
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
	
			// create DOM-parser, that can be used many times
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			
			// if need be, set an entity resolver
			if (entityResolver != null) docBuilder.setEntityResolver(entityResolver);
			
			// set the error handler
			docBuilder.setErrorHandler(errorHandler);
			
			// get the document from the builder
			return  docBuilder.parse(inputSource);
		} catch (ParserConfigurationException e) {
			// Configuration failures and parse errors rethrown by the error handler both surface
			// as XMLParserException, not IOException.
			throw new XMLParserException( e );
		} catch (SAXException e) {
			throw new XMLParserException( e );
		} 
	}
	
	/**
	 *  Returns a {@link org.w3c.dom.Document} with an associated
	 *  {@link org.w3c.dom.DocumentType} for validation purposes.
     *
	 *  @param publicID The public id identifying an informal public DTD for
     *   use in validating a document.
     *
	 *  @param systemID The system id identifying an DTD file for use in
     *   validating a document.
     *
	 *  @param qualifiedName The qualified name of the document.
     *
	 *  @return A <code>DOM</code> document as described above.
	 */
	public static Document newDocument(String publicID, String systemID, String qualifiedName) {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			DOMImplementation domImpl = docBuilder.getDOMImplementation();
	
			DocumentType docType = domImpl.createDocumentType(qualifiedName, publicID, systemID);
	
			// A null namespace URI creates the root element without a namespace.
			return domImpl.createDocument(null, qualifiedName, docType);
		} catch (ParserConfigurationException e) {
			throw new XMLParserException( e );
		}
	}

	/**
	 * A missing child throws MissingChildElementException. A missing nil attribute reads as "",
	 * which Boolean.valueOf treats as false. "TRUE" in any case counts as nil.
	 */
	public static String childElementSupportingNil(Element element, String tagName) {
		
		Element child = childElement ( element, tagName );
		if ( child == null ) {
			throw new MissingChildElementException ( element, tagName );
		}
		
		// if it's <tag nil="true", then return null
		String nil = child.getAttribute ( "nil" );
		boolean isNull = nil != null && Boolean.valueOf ( nil ).booleanValue();
		
		return isNull ? null : content ( child );
	}
	
	/**
	 * Returns the first {@link org.w3c.dom.Element} which is a <em>direct</em>
	 * child of a <code>DOM</code> {@link org.w3c.dom.Node}
	 * and which has the given <code>tagName</code>. If there is no such child, then
	 * return <code>null</code>.
     *
	 * @param parentNode A <code>DOM</code> <code>Node</code>.
	 * @param tagName a <code>tagName</code>
     *
	 * @return The matching <code>DOM Element</code>, or <code>null</code>.
	 *
	 */
	public static Element childElement(Node parentNode, String tagName) {
		// Only direct children are scanned, in document order, and the first match wins.
		// getNodeName includes any namespace prefix.
		NodeList children = parentNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			if (isElement(child, tagName))
				return (Element) child;
		}
		return null;
	}

	/**
	 * Returns a <code>List</code> of all of the {@link org.w3c.dom.Element} that
	 * are children of a given {@link org.w3c.dom.Node}.
     *
	 * @param parent The <code>DOM Node</code> whose children should be searched.
	 * @param tagName The tag name of the child {@link org.w3c.dom.Element} to
	 * include in the returned list.
     *
	 * @return A <code>List</code> of <code>Element</code>.
	 */
	public static List<Element> childElements(Node parent, String tagName) {

		NodeList childNodes = parent.getChildNodes();
		
		// An empty parent yields the immutable Collections.emptyList(). Otherwise a new ArrayList
		// is returned, so callers cannot rely on being able to modify the result.
		if (childNodes.getLength() == 0) return Collections.emptyList();
		
		List<Element> elements = new ArrayList<Element>();
		for (int i=0; i < childNodes.getLength(); ++i) {
			Node node = childNodes.item(i);
			if (isElement(node, tagName)) {
				elements.add((Element) node);
			}
		}
		return elements; 
	}
	
	/**
	 *  Returns a <code>List</code> of all of the <code>Element</code>s that are
	 *  direct children of a certain <code>Node</code>.
     *
	 *  @param parent The parent <code>Node</code>.
     *
	 *  @return A <code>List</code> of <code>Element</code>s.
	 */
	public static List childElements(Node parent) {

		NodeList childNodes = parent.getChildNodes();
		
		if (childNodes.getLength() == 0) return Collections.emptyList();
		
		List elements = new ArrayList();
		for (int i=0; i < childNodes.getLength(); ++i) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				elements.add ( node );
			}
		}
		return elements; 
	}
	
	public static String childElementContent( Node node, String tagName) {
		String result = childElementContent(node,tagName,null);
		// Also thrown when the child exists but has no text child, because both cases yield null.
		if(result == null) throw new MissingChildElementException(node, tagName);
		return result;
	}
	
	public static String childElementContent(Node node, String tagName,
	  String dfltValue) {
		// dfltValue is returned both for a missing child and for a child without a Text node.
		return content ( childElement(node, tagName), dfltValue );
	}

	public static boolean childElementContentAsBoolean(Node node, String tagName,
	  boolean defaultValue) {
		String tx = childElementContent(node,tagName,null);
		// Text other than "true" (in any case) yields false, not the default. The default applies
		// only when the child or its text is absent.
		return tx != null ? Boolean.valueOf(tx).booleanValue() : defaultValue;
	}

	public static boolean childElementContentAsBoolean(Node node, String tagName) {
		return Boolean.valueOf(childElementContent(node,tagName)).booleanValue();
	}

	public static int childElementContentAsInt(Node node, String tagName) {
		// Integer.parseInt does not trim, so surrounding whitespace throws NumberFormatException.
		return Integer.parseInt(childElementContent(node,tagName)); 
	}

	public static long childElementContentAsLong(Node node, String tagName) {
		return Long.parseLong(childElementContent(node,tagName)); 
	}

	public static int childElementContentAsInt(Node node, String tagName,
	  int defaultValue) {
		String tx = childElementContent(node,tagName,null);
		return tx != null ? Integer.parseInt(tx) : defaultValue;
	}

	public static boolean hasChildElement(Node node, String tagName) {
		return childElement(node,tagName) != null;
	}

	public static String content(Element element) {
		String result = content(element,null);
		if(result == null) throw new MissingElementContentException(element);
		return result;
	}

	/**
	 * Only the first Text child counts, and CDATA sections are Text nodes too. Text appearing
	 * after the first Text node is ignored. An element with no Text child yields dfltValue.
	 */
	public static String content(Element element, String dfltValue) {
		if(element == null) return dfltValue;
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if(n instanceof Text) return n.getNodeValue();
		}
		return dfltValue;
	}

	public static int contentAsInt(Element element, int defaultValue) {
		String tx = content(element, null);
		return tx != null ? Integer.parseInt(tx) : defaultValue;
	}

	public static int contentAsInt(Element el) {
		return Integer.parseInt(content(el));
	}

// non-instantiable
	
	private DOMUtil() {
		// no-op
	}
	
	private static boolean isElement(Node node, String tagName) {
		// The tag name must match exactly and case-sensitively.
		return node instanceof Element && tagName.equals(node.getNodeName());
	}
	
	private static final ErrorHandler _ERROR_HANDLER = new DefaultErrorHandler();
	
	private static class DefaultErrorHandler implements ErrorHandler {
		
		public void error(SAXParseException exception) throws SAXException {

			if(_DEBUG.isOn()) {
				_DEBUG.log("Got a SAX parser error.", exception);
			} 
			throw exception;
		}
		public void fatalError(SAXParseException exception) throws SAXException { 
			if(_DEBUG.isOn()) {
				_DEBUG.log("Got a SAX parser fatal error.", exception); 
			} 
			throw exception;
		}
		/**
		 * Warnings also abort the parse, not only errors.
		 */
		public void warning(SAXParseException exception) throws SAXException {
			if(_DEBUG.isOn()) {
				_DEBUG.log("Got a SAX parser warning.", exception); 
			} 
			throw exception;
		}
	}
	
}
