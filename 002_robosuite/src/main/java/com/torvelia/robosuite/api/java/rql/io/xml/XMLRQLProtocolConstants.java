package com.torvelia.robosuite.api.java.rql.io.xml;

/**
 * Defines constants used by this XML-based implementation of the RQL IOStrategy.
 */
final class XMLRQLProtocolConstants {
	
	/**
	 * By default, XML files should use the UTF-8 encoding.
	 */
	public static final String DEFAULT_XML_ENCODING = "UTF-8";

	/**
	 * An "End Of Text marker".  In ASCII, this is also called the End-Of-Transmission character and
	 * means <code>EOT</code> aka <code>CTRL-D</code>.
	 */
	public static final int EOT = 4;
	
	/**
	 * Protectes this class from instantiation.
	 */
	private XMLRQLProtocolConstants() {
		// no-op
	} 
}
