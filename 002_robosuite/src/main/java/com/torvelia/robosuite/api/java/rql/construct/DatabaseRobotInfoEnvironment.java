package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>RobotInfoEnvironment</code>
 * implementation retrieving robot information from the
 * database associated with the specified JDBC data source.
 */
public final class DatabaseRobotInfoEnvironment
        implements RobotInfoEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1712840509037980961L;
    private final String _databaseName;

    /**
     * Constructs a new <code>DatabaseRobotInfoEnvironment</code>
     * object which retrieves robot information from the database
     * associated with the specified JDBC data source.
     * @param databaseName the name of a JDBC data source
     * @exception NullPointerException if <code>databaseName</code>
     * is <code>null</code>
     */
    public DatabaseRobotInfoEnvironment(String databaseName)
    {
        // Rejecting null here means getDatabaseName never returns null to equals, hashCode or
        // toString.
        if (databaseName == null)
            throw new NullPointerException();
        else
            _databaseName = databaseName;
    }

    /**
     * Returns the name of the JDBC data source.
     */
    public String getDatabaseName()
    {
        return _databaseName;
    }

    /**
     * Compares this <code>DatabaseRobotInfoEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance
     * of <code>DatabaseRobotInfoEnvironment</code> and
     * the database names match.
     * @param obj an <code>Object</code>
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof DatabaseRobotInfoEnvironment))
            return false;
        else
        {
            DatabaseRobotInfoEnvironment other = (DatabaseRobotInfoEnvironment)obj;
            // Only the database name counts. The class is final, so the instanceof test keeps
            // equals symmetric. A database message or storage environment with the same name is
            // never equal.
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
     * <code>DatabaseRobotInfoEnvironment</code> object.
     */
    public String toString()
    {
        return "DatabaseRobotInfoEnvironment(databaseName=" +
                getDatabaseName() +
                ')';
    }
    
}
