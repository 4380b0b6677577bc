/*
 * Repeats an element once for each unit of the configured count and fills each copy through the
 * child configurables using a numbered postfix. Applying removes the element that the XPath finds,
 * then appends that many deep clones of it at the end of the same parent. The children receive
 * postfixes 1 to count, and the found node must be an element with an element parent. Extraction
 * counts all XPath matches, writes that count, and extracts the children of each match under its
 * index.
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

public class ConfigurableNodeList extends ParentConfigurable {

	public ConfigurableNodeList(ConfigurationFile configurationFile, Element e) throws ClassNotFoundException, IOException {
		super(configurationFile, e);
	}

	@Override
	public void applyTo(Node node, String postfix) throws XPathExpressionException, PreflightCheckExcpetion, IOException {
		Node nodeToList = findNode(node);
		if (nodeToList == null || nodeToList.getNodeType() != Node.ELEMENT_NODE) {
			this._configurationProvider.logNotFound(postfix);
		} else {
			Element parent = (Element)nodeToList.getParentNode();
			// The original is detached first so that it serves only as the template; a count of 0
			// removes it from the document entirely.
			parent.removeChild(nodeToList);
			this._configurationProvider.log(postfix);
			// The count is parsed from the provider value on each iteration, and a non-numeric
			// value throws NumberFormatException.
			for (int i = 0; i < Integer.parseInt(this._configurationProvider.getValue(postfix)); i++) {
				Node clonedNode = nodeToList.cloneNode(true);
				for (Configurable configurable : this._configurables) {
					configurable.applyTo(clonedNode, getPostfix(postfix, "" + (i + 1)));
				}
				parent.appendChild(clonedNode);
			}
		}
	}

	@Override
	public void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException, NoSuchAlgorithmException {
		NodeList nodes = findNodes(node);
		writeProperty(output, postfix, Integer.toString(nodes.getLength()));
		for (int i = 0; i < nodes.getLength(); i++) {
			for (Configurable configurable : this._configurables) {
				configurable.extractFrom(nodes.item(i), getPostfix(postfix, "" + (i + 1)), output);
			}
		}
		output.write("# Given " + this._configurationProvider.getKey(postfix) + " was set to > 0, then the following properties should be repeated (with <N> = 1 .. count).\r\n");
		// Child properties are documented under a "<N>" postfix only when there are no matches.
		if (nodes.getLength() == 0)
			for (Configurable configurable : this._configurables) {
				configurable.documentProperties(output, getPostfix(postfix, "<N>"));
			}
	}

	@Override
	public List<String> getChildPostfixes(String postfix) {
		List<String> postfixes = new ArrayList<String>();
		// For example, the value "2" with postfix "db" gives ["db.1", "db.2"].
		for (int i = 0; i < Integer.parseInt(this._configurationProvider.getValue(postfix)); i++) {
			postfixes.add(getPostfix(postfix, "" + (i + 1)));
		}
		return postfixes;
	}

}
