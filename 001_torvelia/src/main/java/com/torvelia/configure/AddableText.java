/*
 * Writes the provider's actual value as the text content of the element that the XPath finds,
 * replacing all of its children, and extracts that text content as the property value.
 */
package com.torvelia.configure;

import java.io.IOException;
import java.io.Writer;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AddableText extends AddableConfigurable {
	public AddableText(ConfigurationFile configurationFile, Element e) throws IOException {
		super(configurationFile, e);
	}

	protected void doApply(Element foundNode, String actualValue) {
		if (actualValue != null)
			foundNode.setTextContent(actualValue);
	}

	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException {
		Node foundNode = findNode(node);
		// A missing element is only logged, and no property line is written for it.
		if (foundNode == null)
			this._configurationProvider.logNotFound(postfix); 
		else
			writeProperty(output, postfix, foundNode.getTextContent());
	}
}
