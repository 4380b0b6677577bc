package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;

/**
 * Signals that an object to be serialized is not supported by a particular RQL schema version.
 * 
 * @see com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException
 *  
 */
public final class ConstructNotSupportedForSchemaException extends RQLMessageFormatException {
	
	private final Object _unsupportedObject;
	private final RQLSchema _schema;
	
	/**
	 * The schema must not be null: its public ID is read to build the message, before either field
	 * is set.
	 */
	public ConstructNotSupportedForSchemaException(final Object unsupportedObject, RQLSchema schema) {		
		super(unsupportedObject+" is not supported in schema version "+schema.getPublicID());
		
		_unsupportedObject = unsupportedObject;
		_schema = schema;
	}
		
	public RQLSchema getSchema() {
		return _schema;
	}
	
	public Object getUnsupportedObject() {
		return _unsupportedObject;
	}

}
