/*
 * Sets and reads one named attribute on the element that the inherited XPath lookup finds.
 * Applying writes the provider's actual value into that attribute; extracting writes its current
 * value, or the default when the element or the attribute is missing.
 */
package com.torvelia.configure;

import java.io.IOException;
import java.io.Writer;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AddableAttribute extends AddableConfigurable {
	private final String _name;

	public AddableAttribute(ConfigurationFile configurationFile, Element e) throws IOException {
		super(configurationFile, e);
		_name = e.getAttribute("name");
	}

	/**
	 * A null value leaves any existing attribute as it is rather than removing it.
	 */
	protected void doApply(Element foundNode, String actualValue) {
		if (actualValue != null)
			foundNode.setAttribute(_name, actualValue);
	}

	@Override
	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException {
		Node foundNode = findNode(node);
		if (foundNode == null) {
			writeProperty(output, postfix, _defaultValue);
		} else if (((Element) foundNode).hasAttribute(_name))
			writeProperty(output, postfix, ((Element) foundNode).getAttribute(_name));
		else
			writeProperty(output, postfix, _defaultValue);
	}
}
