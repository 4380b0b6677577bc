package com.torvelia.robosuite.api.java.repository.construct;

import java.util.Date;

/**
 * POJO representing a Robosuite Robot.
 * 
 */
public class Robot
{
    private String _name;
    private String _version;
    private Date _lastModified;

    /**
     * Creates a new instance of this class.
     * 
     * @param name        the name of this Robot
     * @param version     the version of this Robot
     * @param lastModified the time this robot was last modified
     */
    public Robot(String name, String version, Date lastModified)
    {
        // None of the arguments is checked for null.
        _name = name;
        _version = version;
        // The Date is stored by reference, and getLastModified returns that same mutable object.
        _lastModified = lastModified;
    }

    /**
     * Returns the <b>name</b> value.
     * 
     * @return The name value.
     */
    public String getName()
    {
        return _name;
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
     * Returns the <b>lastModified</b> value.
     * 
     * @return The lastModified value.
     */
    public Date getLastModified()
    {
        return _lastModified;
    }

    /**
     * Returns a <code>String</code> representation of this <code>Robot</code>.
     * 
     * @return A <code>String</code> representation of this <code>Robot</code>.
     */
    @Override
    public String toString()
    {
        // lastModified prints through Date.toString, not through RepositoryDateFormat.
        return "Robot(name=" + _name + ", version=" + _version + ", lastModified=" + _lastModified + ")";
    }
}
