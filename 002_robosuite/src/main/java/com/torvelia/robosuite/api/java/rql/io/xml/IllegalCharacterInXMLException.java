package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;

/**
 * Signals that serializing XML failed because a character was encountered
 * that cannot legally appear in an XML document.
 * 
 * @see com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException
 * 
 */
public class IllegalCharacterInXMLException extends RQLMessageFormatException {

	private final char _character;

	public IllegalCharacterInXMLException(char character) {
		// The message gives the numeric code rather than the character itself, because the
		// character cannot legally appear in XML.
		super("Illegal character (code: " + ((int) character) + ") encountered when serializing XML.");
		_character = character;
	}

	public char getCharacter() {
		return _character;
	}
}
