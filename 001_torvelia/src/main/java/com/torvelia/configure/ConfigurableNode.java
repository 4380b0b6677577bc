/*
 * Sets or reads the value of a single attribute or text node chosen by the XPath, for example an
 * expression ending in @port or text(). Applying overwrites the node value when the provider gives
 * a non-null value. Extraction writes the node value, or the default when no suitable node is
 * found.
 */
package com.torvelia.configure;

import java.io.IOException;
import java.io.Writer;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurableNode extends Configurable {

	public ConfigurableNode(ConfigurationFile configurationFile, Element e) throws IOException  {
        super(configurationFile, e);
	}

	@Override
	public void applyTo(Node node, String postfix) throws XPathExpressionException, IOException {
		Node nodeToChange = findNode(node);
		// Element matches count as not found, because setNodeValue has no effect on elements.
		if (nodeToChange == null || (nodeToChange.getNodeType() != Node.ATTRIBUTE_NODE && nodeToChange.getNodeType() != Node.TEXT_NODE)) {
			this._configurationProvider.logNotFound(postfix);
		} else {
			this._configurationProvider.log(postfix);
			String actualValue = _configurationProvider.getActualValue(postfix);
			if (actualValue != null) {
				nodeToChange.setNodeValue(actualValue);
			}
		}
	}

	@Override
	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException {
		Node nodeToExtractFrom = findNode(node);
		if (nodeToExtractFrom == null || (nodeToExtractFrom.getNodeType() != Node.ATTRIBUTE_NODE && nodeToExtractFrom.getNodeType() != Node.TEXT_NODE)) {
			writeProperty(output, postfix, _defaultValue);
		} else {
			this._configurationProvider.log(postfix);
			writeProperty(output, postfix, nodeToExtractFrom.getNodeValue());
		}
	}
}
