/*
 * Appends a new child element under the node that the XPath finds and fills it through the child
 * configurables. The element is added when this entry's value is "true" or when any child has a
 * value set for the same postfix. The children are applied to the new element before it is
 * attached to the target. Extraction scans the found node's direct children for the first element
 * with the configured name that passes the extractTest pair. It reports "true" followed by the
 * children's values, or "false" when no such element exists.
 */
package com.torvelia.configure;

import com.torvelia.configure.preflight.PreflightCheckExcpetion;

import java.io.IOException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddableElement extends ParentConfigurable {
	
	private final String _elementName;
	
	public  AddableElement(ConfigurationFile configurationFile, Element element) throws ClassNotFoundException, IOException {
		super(configurationFile, element);
		_elementName = element.getAttribute("name");
	}

	/**
	 * Returns true as soon as one child's provider reports a value set for this postfix, which
	 * forces the element to be added even when this entry is not "true".
	 */
	private boolean isChildOverridden(String postfix) {
		for (Configurable configurable : this._configurables) {
			if (configurable.getConfigurationProvider().isSet(postfix))
				return true;
		}
		return false;
	}
	
	public void applyTo(Node node, String postfix) throws XPathExpressionException, PreflightCheckExcpetion, IOException {
		if ("true".equals(this._configurationProvider.getValue(postfix)) || isChildOverridden(postfix)) {
			Node nodeToChange = findNode(node);
			if (nodeToChange == null || nodeToChange.getNodeType() != Node.ELEMENT_NODE) {
				this._configurationProvider.logNotFound(postfix);
			} else {
				this._configurationProvider.log(postfix);
				Element addedElement = nodeToChange.getOwnerDocument().createElement(this._elementName);
				for (Configurable configurable : this._configurables) {
					configurable.applyTo(addedElement, postfix);
				}
				nodeToChange.appendChild(addedElement);
			}
		} else {
			this._configurationProvider.log(postfix);
			for (Configurable configurable : this._configurables) {
				configurable.getConfigurationProvider().log(postfix);
			}
		}
	}

	@Override
	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException, NoSuchAlgorithmException {
		Node nodeToLookAt = findNode(node);
		if (nodeToLookAt == null || nodeToLookAt.getNodeType() != Node.ELEMENT_NODE) {
			writeProperty(output, postfix, _defaultValue);
		} else {
			NodeList nodeList = nodeToLookAt.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node currentNode = nodeList.item(i);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals(_elementName)) {
					// An empty test name accepts the first element with the right name. Otherwise
					// the attribute named by the first part must equal the second part: with
					// extractTest "type=db", only a child whose type attribute is "db" matches.
					if ("".equals(_extractTest[0]) || _extractTest[1].equals(((Element)currentNode).getAttribute(_extractTest[0]))) {
						writeProperty(output, postfix, "true");
						for (Configurable configurable : this._configurables) {
							configurable.extractFrom(currentNode, postfix, output);
						}
						return;
					}
				}
			}
			writeProperty(output, postfix, "false");
		}
	}

	@Override
    public List<String> getChildPostfixes(String postfix) {
		// Unless this entry is "true", the postfix itself is the only child postfix, so the
		// children are not expanded.
		if (!"true".equals(this._configurationProvider.getValue(postfix))) {
			List<String> strings = new ArrayList<String>();
			strings.add(postfix);
			return strings;
		} else 
			return super.getChildPostfixes(postfix);
	}

}
