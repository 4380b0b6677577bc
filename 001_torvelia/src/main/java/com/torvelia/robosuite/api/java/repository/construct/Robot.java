/*
 * Immutable record of one robot's name, version, last-modified date, modifier and checksum, with a
 * toString that lists every field.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.util.Date;

public class Robot {

	private final String _name;
	private final String _version;
	private final Date _lastModified;
	private final String _modifiedBy;
	private final String _checksum;

	public Robot(String name, String version, Date lastModified, String modifiedBy, String checksum) {
		this._name = name;
		this._version = version;
		this._lastModified = lastModified;
		this._modifiedBy = modifiedBy;
		this._checksum = checksum;
	}

	public String getName() {
		return _name;
	}

	public String getVersion() {
		return _version;
	}

	public Date getLastModified() {
		return _lastModified;
	}

	public String getModifiedBy() {
		return _modifiedBy;
	}
	
	public String getChecksum() {
		return _checksum;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null", and the date appears in Date.toString form, not in the
		// repository date pattern.
		return "Robot(name=" + this._name + ", version=" + this._version + ", lastModified=" + this._lastModified +", modifiedBy=" + this._modifiedBy + ", checksum=" + this._checksum + ")";
	}

}
