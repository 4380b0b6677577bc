package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for building up RQL Objects for passing on execute requests.
 * 
 * <h4>Example 1</h4>
 * 
 * <pre>
 * <code> 
 * RQLObjectBuilder objectBuilder = new RQLObjectBuilder("myObject");
 * objectBuilder.setAttribute("attribute1", "value");
 * objectBuilder.setAttribute("attribute2", "value");
 * RQLObject object = objectBuilder.toRQLObject();
 * </code>
 * </pre>
 * 
 * <h4>Example 2</h4>
 * 
 * <pre>
 * <code>
 * RQLObject object = RQLRequestFactory.createRQLObjectBuilder("myObject")
 * .setAttribute("attribute1", "value")
 * .setAttribute("attribute2", "value")
 * .toRQLObject();
 * </code>
 * </pre>
 * 
 */
public class RQLObjectBuilder
{

	/**
	 * <p>
	 * The name of the object being built.
	 * </p>
	 */
	private String _name;

	/**
	 * <p>
	 * Contains the object's attributes, attributes that match other attributes
	 * are replaced if a new value for the attribute is set on the builder.
	 * </p>
	 */

	private final Map<String, Attribute> _attributes = new HashMap<>();

	/**
	 * <p>
	 * Initializes the builder, creating an object with the given name.
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name of the object being built; must not be null.
	 * </p>
	 */
	public RQLObjectBuilder(String name)
	{
		// Goes through setName, so a null name is rejected at construction.
		setName(name);
	}

	/**
	 * <p>
	 * Initializes the builder, using the contents of an object passed in as the
	 * initial state of the builder.
	 * </p>
	 * 
	 * @param prototype
	 * <p>
	 * The object used to initialize the builder
	 * </p>
	 */
	public RQLObjectBuilder(RQLObject prototype)
	{
		// The name is taken straight from the prototype. Attributes are copied into this builder's
		// own map, so the prototype is unaffected by later changes to the builder.
		_name = prototype.getName();
		// getAttributes() maps names to values; its entries are the Attributes themselves.
		for (Object attribute : prototype.getAttributes().entrySet()) {
			setAttribute((Attribute) attribute);
		}
	}

	/**
	 * <p>
	 * Returns the name of the object being built.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * The name of the object being built.
	 * </p>
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * <p>
	 * The name of the object being built.
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The new name to be used with the object being built.
	 * </p>
	 */
	public void setName(String name)
	{
		if (name == null)
		{
			throw new NullPointerException();
		}
		_name = name;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, Object attribute)
	{
		// The map is keyed by attribute name, so setting the same name again replaces the earlier
		// attribute whatever its value type.
		_attributes.put(name, new Attribute(name, attribute));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, String attribute)
	{
		_attributes.put(name, new Attribute(name, attribute));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, long attribute)
	{
		// Primitive values are boxed so every Attribute holds an object; toJSON later renders it
		// with toString.
		_attributes.put(name, new Attribute(name, Long.valueOf(attribute)));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, boolean attribute)
	{
		// Uses the shared Boolean constants instead of allocating new ones.
		_attributes.put(name, new Attribute(name, attribute ? Boolean.TRUE : Boolean.FALSE));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, char attribute)
	{
		_attributes.put(name, new Attribute(name, Character.valueOf(attribute)));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, double attribute)
	{
		_attributes.put(name, new Attribute(name, Double.valueOf(attribute)));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, Date attribute)
	{
		_attributes.put(name, new Attribute(name, attribute));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, Binary attribute)
	{
		_attributes.put(name, new Attribute(name, attribute));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param name
	 * <p>
	 * The name field of the attribute
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The value field of the attribute
	 * </p>
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(String name, byte[] attribute)
	{
		// The raw array is wrapped, so the stored value is a Binary just as with the Binary
		// overload.
		_attributes.put(name, new Attribute(name, new Binary(attribute)));
		return this;
	}

	/**
	 * <p>
	 * Sets the given attribute on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param attribute
	 * <p>
	 * The Attribute to set
	 * </p>
	 * 
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttribute(Attribute attribute)
	{
		// Keyed by attribute.getName(), so a later attribute with the same name replaces this one.
		_attributes.put(attribute.getName(), attribute);
		return this;
	}

	/**
	 * <p>
	 * Sets the given attributes on the RQLObject built by the builder. Any
	 * previous value associated with the attribute being set will be removed,
	 * replaced by the value passed in to this method.
	 * <ol>
	 * <li>Returns this object builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param attributes
	 * <p>
	 * The Attributes to set
	 * </p>
	 * 
	 * @return the builder with the attribute set
	 */
	public RQLObjectBuilder setAttributes(Map<String, Attribute> attributes)
	{
		// The map keys are ignored. Each attribute is stored under its own name, so a key that
		// differs from that name is not kept.
		for(Map.Entry<String, Attribute> entry : attributes.entrySet()){
			setAttribute(entry.getValue());
		}
		return this;
	}

	/**
	 * <p>
	 * Clears all of the attributes contained in the builder.
	 * </p>
	 */
	public void clearAttributes()
	{
		_attributes.clear();
	}

	/**
	 * Subclasses can override this to report another type. The value is written as the "type"
	 * field by toJSON.
	 */
	protected String getType()
	{
		return "BASIC";
	}

	/**
	 * Returning null leaves "oauth" out of the JSON entirely, because org.json's put with a null
	 * value removes the key.
	 */
	protected JSONObject getOAuthJSON()
	{
		return null;
	}

	/**
	 * <p>
	 * Returns an RQLObject containing the attributes and name of the object built
	 * by this builder.
	 * <ol>
	 * <li>Returns an RQLObject containing the attributes and name of the object
	 * built by this builder.</li>
	 * </ol>
	 * </p>
	 * 
	 * @return
	 * <p>
	 * an RQLObject containing the attributes and name of the object built by this
	 * builder.
	 * </p>
	 */
	public RQLObject toRQLObject()
	{
		// A new list per call, in HashMap order, which is not necessarily the order the attributes
		// were set.
		return new RQLObject(_name, new ArrayList(_attributes.values()));
	}

	/**
	 * Returns a JSON representation of the object, with attribute values as
	 * strings.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("variableName", _name);
		jsonObject.put("oauth", getOAuthJSON());
		jsonObject.put("type", getType());
		// JSONObject.NULL keeps "typeName" present with a JSON null, unlike "oauth" above.
		jsonObject.put("typeName", JSONObject.NULL);

		JSONArray attributes = new JSONArray();
		// Attributes are written in HashMap iteration order.
		_attributes.forEach((name, attribute) -> {
			JSONObject jsonAttribute = new JSONObject();
			jsonAttribute.put("name", name);
			// An attribute with a null value is written with a name and no "value" key. Other
			// values become strings; for example, setAttribute("n", 42L) gives value "42".
			if (attribute.getValue() != null) {
				jsonAttribute.put("value", attribute.getValue().toString());
			}
			attributes.put(jsonAttribute);
		});
		jsonObject.put("attributes", attributes);

		return jsonObject;
	}
}
