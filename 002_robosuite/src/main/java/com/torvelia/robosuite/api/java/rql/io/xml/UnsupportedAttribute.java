/*
 * Names an attribute of a given element that a schema rejects. Its value-based equals() is what
 * lets supports() match a newly built instance against a schema's list.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

/**
 * An attribute of an element that is not supported by a certain schema version.
 * 
 */
public class UnsupportedAttribute implements UnsupportedBySchema {

	private String _elementName;
	private String _attributeName;
	
	public UnsupportedAttribute(String elementName, String attributeName) {
		_elementName = elementName;
		_attributeName = attributeName;
	}

	/**
	 * Equal only to an object of exactly this class with the same element and attribute names. Two
	 * null names count as equal.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final UnsupportedAttribute that = (UnsupportedAttribute) o;

		if (_attributeName != null ? !_attributeName.equals(that._attributeName) : that._attributeName != null) {
			return false;
		}
		if (_elementName != null ? !_elementName.equals(that._elementName) : that._elementName != null) {
			return false;
		}

		return true;
	}

	/**
	 * Combines the element and attribute name hashes as 31 × element + attribute, with 0 for null,
	 * in line with equals().
	 */
	public int hashCode() {
		int result;
		result = (_elementName != null ? _elementName.hashCode() : 0);
		result = 31 * result + (_attributeName != null ? _attributeName.hashCode() : 0);
		return result;
	}
}
