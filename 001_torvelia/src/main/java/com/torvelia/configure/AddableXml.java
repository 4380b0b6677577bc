/*
 * Appends a copy of a fixed XML fragment, taken from the definition element's children, under the
 * node that the XPath finds when this entry's value is "true". Each apply clones the fragment
 * deeply and adopts the copy into the target document, so the stored template itself is never
 * moved and can be reused for several postfixes. Extraction never inspects the target and always
 * reports "false".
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

public class AddableXml extends Configurable {

	private Element _elementToAdd;

	public AddableXml(ConfigurationFile configurationFile, Element element) throws ClassNotFoundException, IOException {
        super(configurationFile, element);
		// When there are several child elements, the loop keeps the last one. When there are none,
		// the field stays null and applyTo does nothing.
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				_elementToAdd = (Element) childNodes.item(i);
	}

	private boolean isChildOverridden(String postfix) {
		return false;
	}
	
	public void applyTo(Node node, String postfix) throws XPathExpressionException, PreflightCheckExcpetion, IOException {
		if (_elementToAdd != null && "true".equals(this._configurationProvider.getValue(postfix))) {
			Node nodeToChange = findNode(node);
			if (nodeToChange == null || nodeToChange.getNodeType() != Node.ELEMENT_NODE) {
				this._configurationProvider.logNotFound(postfix);
			} else {
				this._configurationProvider.log(postfix);
				Node clonedElementToAdd = _elementToAdd.cloneNode(true);
				// Adoption is needed because the clone still belongs to the definition's document,
				// and DOM refuses to append a node owned by another document.
				nodeToChange.getOwnerDocument().adoptNode(clonedElementToAdd);
				nodeToChange.appendChild(clonedElementToAdd);
			}
		} 
		return;
	}

	@Override
	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException, NoSuchAlgorithmException {
		findNode(node);
		writeProperty(output, postfix, "false");
	}

	@Override
    public List<String> getChildPostfixes(String postfix) {
		if (!"true".equals(this._configurationProvider.getValue(postfix))) {
			List<String> strings = new ArrayList<String>();
			strings.add(postfix);
			return strings;
		} else 
			return super.getChildPostfixes(postfix);
	}

}
