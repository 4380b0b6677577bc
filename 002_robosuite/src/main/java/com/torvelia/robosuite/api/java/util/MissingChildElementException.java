package com.torvelia.robosuite.api.java.util;

import org.w3c.dom.Node;

/**
 * An exception which should be thrown if a request is made for a child
 * {@link org.w3c.dom.Element} of a DOM {@link org.w3c.dom.Node} and
 * that child doesn't exist.
 */
public class MissingChildElementException extends IllegalArgumentException {
	
	/**
	 * The {@link Node} from which the request was made.
	 */
	private final Node _node;
	
	/**
	 * The tag name of the missing {@link org.w3c.dom.Element}.
	 */
	private final String _tagName;
	
	/**
	 * Constructs a new MissingChildElementException for a specified
	 * child {@link org.w3c.dom.Element} that was missing from a
	 * specified {@link org.w3c.dom.Node}.
     *
	 * @param node The {@link org.w3c.dom.Node} missing its child.
	 * @param tagName The tag name of the {@link org.w3c.dom.Element} that
	 * was missing from the node.
     *
	 */
	public MissingChildElementException(Node node, String tagName) {
		// The message embeds node.toString(), whose text depends on the DOM implementation.
		// DOMUtil also throws this when the child exists but holds no text.
		super("Missing required child node \"" + tagName + "\" in node " + node);
		// Holding the node keeps its owner document reachable for as long as the exception is.
		_node = node;
		_tagName = tagName;
	}
	
	/**
	 * Returns the {@link org.w3c.dom.Node} which was missing a child element.
     *
	 * @return The parent {@link org.w3c.dom.Node}.
     *
	 */
	public Node getNode() {
		return _node;
	}
		
	/**
	 * Returns the tag name of the child {@link org.w3c.dom.Element} that 
	 * was missing from the parent.
     *
	 * @return The child {@link org.w3c.dom.Element} tag name.
     *
	 */
	public String getTagName() {
		return _tagName;
	}
}
