/*
 * Names a property of a given element that a schema rejects. supports() compares instances by
 * value, so a new instance matches a list entry with the same names.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

public class UnsupportedProperty implements UnsupportedBySchema {
	
	private String _elementName;
	private String _propertyName;
	
	public UnsupportedProperty(String elementName, String propertyName) {
		_elementName = elementName;
		_propertyName = propertyName;
	}
	
	public String getElementName() {
		return _elementName;
	}
	
	public String getPropertyName() {
		return _propertyName;
	}

	/**
	 * Requires exactly this class, so an UnsupportedAttribute with the same names is not equal.
	 * The element and property names must also match.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final UnsupportedProperty that = (UnsupportedProperty) o;

		if (!_elementName.equals(that._elementName)) {
			return false;
		}
		if (!_propertyName.equals(that._propertyName)) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		int result;
		result = _elementName.hashCode();
		result = 31 * result + _propertyName.hashCode();
		return result;
	}
}
