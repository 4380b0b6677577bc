package com.torvelia.robosuite.api.java.repository.construct;

import java.util.Date;

/**
 * Represents a Robosuite Robot's parameters.
 * 
 */
public class RobotSignature
{
    private String _robotName;
    private String _version;
    private Date _lastModified;

    private InputObject[] _inputObjects;
    private Type[] _returnedTypes;
    private Type[] _storedTypes;

    /**
     * Creates a new instance of this class.
     */
    public RobotSignature(String robotName, String version, Date lastModified, InputObject[] inputObjects)
    {
        // Empty Type arrays keep getReturnedTypes, getStoredTypes and toString working for
        // signatures without outputs.
        this(robotName, version, lastModified, inputObjects, new Type[0], new Type[0]);
    }

    /**
     * Creates a new instance of this class.
     */
    public RobotSignature(String robotName, String version, Date lastModified, InputObject[] inputObjects,
            Type[] returnedTypes, Type[] storedTypes)
    {
        // Nothing is checked or copied. The arrays are kept as passed, and toString needs all
        // three to be non-null.
        _robotName = robotName;
        _version = version;
        _lastModified = lastModified;
        _inputObjects = inputObjects;
        _returnedTypes = returnedTypes;
        _storedTypes = storedTypes;
    }

    /**
     * Returns the {@link InputObject} with a given name.
     * 
     * <p>
     * Returns <code>null</code> if no object can be found for this name.
     * </p>
     * 
     * @param objectName the name of the object
     * @return an {@link InputObject}
     */
    public InputObject getObjectByName(String objectName)
    {
        // The first input object whose variable name equals objectName wins. A null objectName
        // finds nothing and returns null. An object with a null variable name makes this throw.
        for (int i = 0; i < _inputObjects.length; i++)
        {
            if (_inputObjects[i].getVariableName().equals(objectName))
            {
                return _inputObjects[i];
            }
        }

        return null;
    }

    /**
     * Returns the <b>robotName</b> value.
     * 
     * @return The robotName value.
     */
    public String getRobotName()
    {
        return _robotName;
    }

    /**
     * Returns the <b>version</b> value.
     * 
     * @return The version value.
     */
    public String getVersion()
    {
        return _version;
    }

    /**
     * Returns the <b>inputObjects</b> value.
     * 
     * @return The inputObjects value.
     */
    public InputObject[] getInputObjects()
    {
        return _inputObjects;
    }

    /**
     * Returns the <b>returnedTypes</b> value.
     * 
     * @return The returnedTypes value.
     */
    public Type[] getReturnedTypes()
    {
        return _returnedTypes;
    }

    /**
     * Returns the <b>storedTypes</b> value.
     * 
     * @return The storedTypes value.
     */
    public Type[] getStoredTypes()
    {
        return _storedTypes;
    }

    /**
     * Returns the <b>lastModified</b> value.
     * 
     * @return The lastModified value.
     */
    public Date getLastModified()
    {
        return _lastModified;
    }

    /**
     * Returns a <code>String</code> representation of this <code>RobotSignature</code>.
     * 
     * @return A <code>String</code> representation of this <code>RobotSignature</code>.
     */
    @Override
    public String toString()
    {
        // With three empty arrays, the output reads "RoboSignature(robotName=r, version=v,
        // lastModified=d, inputObjects(), returnedTypes(), storedTypes())".
        StringBuffer sb = new StringBuffer("RoboSignature(robotName=");
        sb.append(_robotName).append(", version=").append(_version).append(", lastModified=").append(_lastModified);

        sb.append(", inputObjects(");

        // Create string of input objects:
        int _inputObjectsLength = _inputObjects.length;

        for (int i = 0; i < _inputObjectsLength; i++)
        {
            InputObject inputObject = _inputObjects[i];

            sb.append(inputObject);

            // Commas go between elements only, never after the last one.
            if (i != _inputObjects.length - 1)
            {
                sb.append(", ");
            }
        }

        // This closes the input list and opens the returned-types list in one append.
        sb.append("), returnedTypes(");

        int outputObjectsLength = _returnedTypes.length;

        for (int i = 0; i < outputObjectsLength; i++)
        {
            Type outputObject = _returnedTypes[i];

            sb.append(outputObject);

            if (i != _returnedTypes.length - 1)
            {
                sb.append(", ");
            }
        }

        // This closes the returned list and opens the stored list. The final "))" closes both this
        // list and the whole signature.
        sb.append("), storedTypes(");

        int storedTypesLength = _storedTypes.length;

        for (int i = 0; i < storedTypesLength; i++)
        {
            Type storedType = _storedTypes[i];

            sb.append(storedType);

            if (i != _storedTypes.length - 1)
            {
                sb.append(", ");
            }
        }

        sb.append("))");

        return sb.toString();
    }
}
