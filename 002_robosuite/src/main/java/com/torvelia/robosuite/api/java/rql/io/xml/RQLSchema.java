package com.torvelia.robosuite.api.java.rql.io.xml;

import java.io.InputStream;

public interface RQLSchema {

	public String getDocType();
	public String getEncoding();
	public InputStream getInputStream();
	public String getPublicID();
	public String getSystemID();
	public String getXMLHeader();
	/**
	 * Returns false when the object cannot be written under this schema version.
	 */
	public boolean supports(Object o);
}
