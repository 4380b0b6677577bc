package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>MessageEnvironment</code>
 * implementation storing all named message
 * parts in the database associated with the specified
 * JDBC data source.
 */
public final class DatabaseMessageEnvironment
        implements MessageEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1907251258619147082L;
    private final String _databaseName;

    /**
     * Constructs a new <code>DatabaseMessageEnvironment</code>
     * object which stores all named message parts in the database
     * associated with the specified JDBC data source.
     * @param databaseName the name of a JDBC data source
     * @exception NullPointerException if <code>databaseName</code>
     * is <code>null</code>
     */
    public DatabaseMessageEnvironment(String databaseName)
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
     * the destination message environment.
     */
    public String getDatabaseName()
    {
        return _databaseName;
    }

    /**
     * Compares this <code>DatabaseMessageEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance
     * of <code>DatabaseMessageEnvironment</code> and all corresponding
     * properties match.
     * @param obj an <code>Object</code>
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof DatabaseMessageEnvironment))
            return false;
        else
        {
            final DatabaseMessageEnvironment other = (DatabaseMessageEnvironment) obj;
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
     * <code>DatabaseMessageEnvironment</code> object.
     */
    public String toString()
    {
        return "DatabaseMessageEnvironment(databaseName=" +
                getDatabaseName() +
                ')';
    }
}
