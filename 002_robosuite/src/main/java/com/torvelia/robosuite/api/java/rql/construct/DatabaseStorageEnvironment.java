package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>StorageEnvironment</code>
 * implementation storing all named entities
 * in the database associated with the specified
 * JDBC data source.
 */
public final class DatabaseStorageEnvironment
        implements StorageEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1537088169402090686L;
    private final String _databaseName;

    /**
     * Constructs a new <code>DatabaseStorageEnvironment</code>
     * object which stores all named entities in the database
     * associated with the specified JDBC data source.
     * @param databaseName the name of a JDBC data source
     * @exception NullPointerException if <code>databaseName</code>
     * is <code>null</code>
     */
    public DatabaseStorageEnvironment(String databaseName)
    {
        // Rejecting null here means getDatabaseName never returns null to equals, hashCode or
        // toString.
        if (databaseName == null)
            throw new NullPointerException();
        else
            _databaseName = databaseName;
    }

    /**
     * Returns the name of the JDBC data source used to construct
     * the destination storage environment.
     */
    public String getDatabaseName()
    {
        return _databaseName;
    }

    /**
     * Compares this <code>DatabaseStorageEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance
     * of <code>DatabaseStorageEnvironment</code> and all corresponding
     * properties match.
     * @param obj an <code>Object</code>
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof DatabaseStorageEnvironment))
            return false;
        else
        {
            final DatabaseStorageEnvironment other = (DatabaseStorageEnvironment) obj;
            // Only the database name counts. The class is final, so the instanceof test keeps
            // equals symmetric. Other environment classes with the same name are never equal to
            // this one.
            return EqualsUtil.equal(getDatabaseName(), other.getDatabaseName());
        }
    }

    /**
     * Returns a suitably distributed hash code.
     */
    public int hashCode()
    {
        // Uses the one field equals compares, so equal objects hash alike.
        return HashCodeUtil.hashCode(getDatabaseName());
    }

    /**
     * Returns a simple string representation of this
     * <code>DatabaseStorageEnvironment</code> object.
     */
    public String toString()
    {
        return "DatabaseStorageEnvironment(databaseName=" +
                getDatabaseName() +
                ')';
    }
}
