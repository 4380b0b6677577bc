/*
 * Abstract base for every entry of a configuration definition. Each entry reads its settings from
 * attributes of a definition element, locates target nodes by XPath and writes properties text. At
 * the end of construction each instance gets its ConfigurationProvider from the owning
 * ConfigurationFile's factory, and subclasses use that provider to look up values and to log by
 * postfix. Subclasses implement applyTo to write values into a document and doExtractFrom to read
 * them back. extractFrom is the final entry point, and it skips file and hidden entries.
 */
package com.torvelia.configure;

import com.torvelia.configure.preflight.PreflightCheckExcpetion;
import com.torvelia.configure.provider.ConfigurationProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.text.WordUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Configurable {

	protected final ConfigurationFile _configurationFile;
    protected final String _key;
	protected final String _alternativeKey;
	protected final String _xpath;
	protected final String _defaultValue;
	protected final String _defaultExtractValue;
	protected final String _description;
	protected final boolean _password;
	protected final boolean _required;
    protected final boolean _hidden;
	protected final boolean _file;
	protected final ConfigurationProvider _configurationProvider;
	protected final boolean _extract;
	protected final String[] _extractTest;

	protected Configurable(ConfigurationFile configurationFile, Element e) throws IOException {
    	// DOM returns an empty string for an absent attribute, so every flag defaults to false
    	// except extract, which stays true unless it is "false". extractTest is split on "=":
    	// "type=db" becomes {"type", "db"}, and an empty value becomes {"", ""}.
    	this(configurationFile, e.getAttribute("key"), e.getAttribute("alternativeKey"), e.getAttribute("xpath"), e.getAttribute("defaultValue"), e.getAttribute("defaultExtractValue"), e.getAttribute("description"), "true".equals(e.getAttribute("password")), "true".equals(e.getAttribute("required")),  "true".equals(e.getAttribute("hidden")), "true".equals(e.getAttribute("file")), !"false".equals(e.getAttribute("extract")), "".equals(e.getAttribute("extractTest")) ? new String[] {"", ""} : new String[] {e.getAttribute("extractTest").split("=")[0], e.getAttribute("extractTest").split("=")[1]});
	}

	private Configurable(ConfigurationFile configurationFile, String key, String alternativeKey, String xpath, String defaultValue, String defaultExtractValue, String description, boolean password, boolean required, boolean hidden, boolean file, boolean extract, String[] extractTest) throws IOException {
    	this._configurationFile = configurationFile;
    	this._key = key;
    	this._alternativeKey = alternativeKey;
    	this._xpath = xpath;
    	this._defaultValue = defaultValue;
    	this._defaultExtractValue = defaultExtractValue;
    	this._description = description;
    	this._password = password;
    	this._required = required;
    	this._hidden = hidden;
    	this._file = file;
    	this._extract = extract;
    	this._extractTest = extractTest;
        // This is assigned last, so the factory receives an object whose other fields are all set.
        this._configurationProvider = configurationFile.getConfigurationProviderFactory().create(this);
	}
	
	/**
	 * For password entries, the stored value's bytes are passed to PasswordUtil.encryptDecrypt
	 * with false and the result is decoded as UTF-8. Other values are returned unchanged.
	 */
	protected String toProperty(String storedValue) throws UnsupportedEncodingException {
		if (this._password) {
			return new String(PasswordUtil.encryptDecrypt(storedValue.getBytes(), false), "UTF-8");
		}
		return storedValue;
	}
	
    protected Node findNode(Node node) throws XPathExpressionException {
    	// An empty XPath means the entry targets the given node itself.
    	if ("".equals(this._xpath))
    		return node;
    	XPathExpression expr = getXPathExpression();
    	return (Node)expr.evaluate(node, XPathConstants.NODE);
    }

    protected NodeList findNodes(Node node) throws XPathExpressionException {
    	if ("".equals(this._xpath))
        	return new NodeList() {
				public Node item(int index) {
					return node;
				}
				public int getLength() {
					return 1;
				}
        	};
    	XPathExpression expr = getXPathExpression();
    	return (NodeList)expr.evaluate(node, XPathConstants.NODESET);
    }

	/**
	 * A new factory is created and the expression compiled on every call, so each lookup pays the
	 * compile cost.
	 */
	private XPathExpression getXPathExpression() throws XPathExpressionException {
    	XPathFactory xpathFactory = XPathFactory.newInstance();
    	XPath xpath = xpathFactory.newXPath();
    	return xpath.compile(this._xpath);
	}
    
    public abstract void applyTo(Node node, String postfix) throws XPathExpressionException, PreflightCheckExcpetion, IOException;

    public void printHelp(String postfix) {
		if (!_hidden) {
			// [X] marks required entries, and the provider resolves the key for the postfix.
			System.out.println((_required ? "[X] " : "[ ] ") + this._configurationProvider.getKey(postfix) + " " + this._description + " (default: " + this._defaultValue + ")");
		}
	}

    public void printMarkdown(String postfix) {
		if (!_hidden) {
			System.out.println("### `" + this._configurationProvider.getKey(postfix) + "` " + (_required ? "__REQUIRED__" : "") + " (default: " + _defaultValue + ")");
			System.out.println(this._description);
		}
	}

	public Configurable getConfigurable(String key) {
    	if (key.equals(_key)) {
    		return this;
    	}
		return null;
	}
    
    /**
     * File and hidden entries write nothing, and neither do their children, because doExtractFrom
     * is never reached.
     */
    public final void extractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException, NoSuchAlgorithmException {
    	if (!_file && !_hidden) {
    		doExtractFrom(node, postfix, output);
    	}
    }
    
    public void writeProperty(Writer output, String postfix, String value) throws IOException {
		if (!_hidden) {
			// The description is wrapped at 110 columns, each line starts with "# ", and every
			// line ends with CRLF.
			output.write("# " + WordUtils.wrap(_description, 110, "\r\n# ", false) + "\r\n");
			if (!"".equals(_defaultValue))
				output.write("# (default: " + _defaultValue + ")\r\n");
			// When extraction is disabled but a value was found, the value appears only inside a
			// comment and the key is written empty, so the user has to fill it in.
			if (!_extract && !"".equals(toProperty(value))) {
	         	output.write("#\r\n# " + WordUtils.wrap("NOTE: While we have found that this property was set to '" + toProperty(value) + "' in your configuration. This value should normally not be reused without changes in a new installation and thus must be manually edited.\r\n", 110, "\r\n# ", false));
    			output.write(this._configurationProvider.getKey(postfix) + "=" + "\r\n\r\n");
			} else {
    			output.write(this._configurationProvider.getKey(postfix) + "=" + toProperty(value) + "\r\n\r\n");
			}
			output.flush();
		}
	}
    
	public abstract void doExtractFrom(Node node, String postfix, Writer output) throws XPathExpressionException, IOException, NoSuchAlgorithmException;

	/**
	 * Writes a commented-out template line holding the default value, then recurses into the
	 * children with "<C>" appended to the postfix. Children are documented even when this entry is
	 * hidden.
	 */
	protected void documentProperties(Writer output, String postfix) throws IOException {
		if (!this._hidden) {
 	    	output.write("# " + WordUtils.wrap(this._description, 110, "\r\n# ", false) + "\r\n");
			if(!"".equals(this._defaultValue))
	  	    	output.write("# (default: " + this._defaultValue + ")\r\n");
  	    	output.write("# " + this._configurationProvider.getKey(postfix) + "=" + toProperty(this._defaultValue) + "\r\n\r\n");
	    	output.flush();
		}
		for (Configurable child : getChildren()) {
			child.documentProperties(output, getPostfix(postfix, "<C>"));
		}
	}

	public ConfigurationFile getConfigurationFile() {
		return this._configurationFile;
	}
    
	public String getKey() {
		return this._key;
	}

	public boolean isPassword() {
		return _password;
	}
	
	public boolean isFile() {
		return _file;
	}
	
	public String getDefaultValue() {
		return _defaultValue;
	}
	
	public boolean isRequired() {
		return _required;
	}
	
	public boolean isHidden() {
		return _hidden;
	}
	
	public ConfigurationProvider getConfigurationProvider() {
		return this._configurationProvider;
	}
	
	public List<Configurable> getChildren() {
		return new ArrayList<Configurable>();
	}

	public List<String> getChildPostfixes(String postfix) {
		return new ArrayList<String>();
	}

	protected String getPostfix(String postfix, String additionalPostfix) {
		// Joins with a dot unless the base is empty: ("", "1") gives "1", and ("db", "1") gives
		// "db.1".
		return ("".equals(postfix) ? "" : postfix + ".") + additionalPostfix;
	}

	public String getAlternativeKey() {
		return this._alternativeKey;
	}
}
