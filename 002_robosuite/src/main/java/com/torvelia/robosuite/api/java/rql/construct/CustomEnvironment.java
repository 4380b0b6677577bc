/*
 * Holds a private copy of a set of string properties for subclasses to expose as an environment,
 * with typed reads for booleans and integers; equality and hash depend only on those properties.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Properties;

/**
 * A custom environment defined by a set of properties.
 *
 */
public abstract class CustomEnvironment implements Environment {
    private static final long serialVersionUID = 5856739048061258127L;

    private Properties _properties;

    public CustomEnvironment(Properties properties) {
        if (properties == null) {
            throw new NullPointerException();
        }
        // Cloning detaches the stored set from the caller's, so later changes to the argument
        // leave this environment unchanged.
        _properties = (Properties) properties.clone();
    }
    
    public String getProperty(String name) {
        return _properties.getProperty(name);
    }
    
    public boolean getBooleanValue(String name) {
        // A missing property gives false, as does any text other than "true" in any letter case.
        return Boolean.valueOf(getProperty(name)).booleanValue();
    }

    public int getIntegerProperty(String name) {
        try {
            // A missing property reaches parseInt as null and fails like unparseable text such as
            // "12a", so both end as IllegalArgumentException.
            return Integer.parseInt(getProperty(name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public Properties getProperties() {
        return (Properties) _properties.clone();
    }

    public int hashCode() {
        return _properties.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomEnvironment)) {
            return false;
        }
        CustomEnvironment other = (CustomEnvironment) obj;
        // Only the properties count, so instances of two different subclasses with equal
        // properties compare equal.
        return _properties.equals(other._properties);
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) + "(properties=" + _properties + ')';
    }

}
