/*
 * Base for entries that change an element in place. findNode narrows the inherited XPath result to
 * elements, and applyTo asks the provider for the actual value of the postfix, passes it with the
 * element to the subclass's doApply, then logs the postfix, or logs it as not found.
 */
package com.torvelia.configure;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AddableConfigurable extends Configurable {

	protected AddableConfigurable(ConfigurationFile configurationFile, Element e) throws IOException {
		super(configurationFile, e);
	}
	
    protected Node findNode(Node node) throws XPathExpressionException {
    	Node foundNode = super.findNode(node);
    	// Attribute or text matches count as not found, so applyTo can always cast the result to
    	// Element.
    	if (foundNode == null || foundNode.getNodeType() != Node.ELEMENT_NODE)
    		return null;
    	return foundNode;
    }
	
	@Override
	public void applyTo(Node node, String postfix) throws XPathExpressionException, IOException {
		Node foundNode = findNode(node);
		if (foundNode == null) {
			this._configurationProvider.logNotFound(postfix); 
		} else {
			String actualValue = _configurationProvider.getActualValue(postfix);
			doApply((Element)foundNode, actualValue);
			this._configurationProvider.log(postfix); 
		}
	}

	protected abstract void doApply(Element foundNode, String actualValue);

}
