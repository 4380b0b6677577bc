/*
 * Thrown by DOMUtil.content when an element is null or has no Text child; the element, possibly
 * null, is kept.
 */
package com.torvelia.robosuite.api.java.util;

import org.w3c.dom.Element;

public class MissingElementContentException extends IllegalArgumentException {
	
	private final Element _element;

	public MissingElementContentException(Element e) {
		// The null test comes first so that getTagName is never called on a null element.
		super (
			e == null ? "Cannot extract content from a null element." :
			"Element \"" + e.getTagName() + "\" does not contain any text content."
		);
		_element = e;
	}

	public Element getElement() {
		return _element;
	}
}
