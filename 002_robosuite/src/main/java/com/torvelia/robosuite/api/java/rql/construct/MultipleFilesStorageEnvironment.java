package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>StorageEnvironment</code>
 * implementation storing all named entities to a sequence
 * of files below a root folder.  The named attributes
 * hold the file name and the file content of each entity.
 */
public final class MultipleFilesStorageEnvironment
        implements StorageEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -703241051667740428L;
    /**
     * Used only by the three-argument constructor.
     */
    private static final String _DEFAULT_FILE_ENCODING = "UTF-8";
    private final String _rootFolder;
    private final String _fileNameAttribute;
    private final String _fileContentAttribute;
    private final String _fileEncoding;

    /**
     * Constructs a new <code>MultipleFilesStorageEnvironment</code>
     * object which stores all entities in individual files.
     * Use the specified {@link #getFileEncoding() file encoding}
     * parameter to define the character encoding for all
     * files.
     * @param rootFolder the name of a folder representing the
     * parent storage context
     * @param fileNameAttribute the name of the attribute
     * specifying the entity name for each record
     * @param fileContentAttribute the name of the attribute
     * specifying the entity content for each record
     * @param fileEncoding a supported file
     * character encoding used to interpret all
     * files
     * @exception NullPointerException if any parameter is
     * <code>null</code>
     */
    public MultipleFilesStorageEnvironment(String rootFolder,
                                           String fileNameAttribute,
                                           String fileContentAttribute,
                                           String fileEncoding)
    {
        // Fields are set before the null check. When the check throws, the object is never handed
        // out, so this order has no visible effect.
        _rootFolder = rootFolder;
        _fileNameAttribute = fileNameAttribute;
        _fileContentAttribute = fileContentAttribute;
        // The encoding is not case-normalized here, so "utf-8" and "UTF-8" give unequal
        // environments.
        _fileEncoding = fileEncoding;
        // All four values must be non-null, so every getter returns a non-null string. Empty
        // strings are accepted.
        if (rootFolder == null ||
            fileNameAttribute == null ||
            fileContentAttribute == null ||
            fileEncoding == null)
        {
            throw new NullPointerException();
        }
    }

    /**
     * Constructs a new <code>MultipleFilesStorageEnvironment</code>
     * object which stores all entities in individual files.
     * Use UTF-8 as the file encoding.
     * @param rootFolder the name of a folder representing the
     * parent storage context
     * @param fileNameAttribute the name of the attribute
     * specifying the entity name for each record
     * @param fileContentAttribute the name of the attribute
     * specifying the entity content for each record
     * @exception NullPointerException if any parameter is
     * <code>null</code>
     */
    public MultipleFilesStorageEnvironment(String rootFolder,
                                           String fileNameAttribute,
                                           String fileContentAttribute)
    {
        // Passes "UTF-8". The result equals a four-argument instance built with "UTF-8", but not
        // one built with "utf-8".
        this(rootFolder,
             fileNameAttribute,
             fileContentAttribute,
             _DEFAULT_FILE_ENCODING);
    }

    /**
     * Returns the attribute specifying the entity content for each record.
     */
    public String getFileContentAttribute()
    {
        return _fileContentAttribute;
    }

    /**
     * Returns the file encoding used to interpret the files.
     */
    public String getFileEncoding()
    {
        return _fileEncoding;
    }

    /**
     * Returns the attribute specifying the entity name for each record.
     */
    public String getFileNameAttribute()
    {
        return _fileNameAttribute;
    }

    /**
     * Returns the name of a folder representing the
     * parent storage context.
     */
    public String getRootFolder()
    {
        return _rootFolder;
    }

    /**
     * Compares this <code>MultipleFilesStorageEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance of
     * <code>MultipleFilesStorageEnvironment</code> and all
     * corresponding attributes are identical.
     * @param obj an <code>Object</code>
     * @return <code>true</code> if and only if the parameter
     * is a <code>MultipleFilesStorageEnvironment</code> object
     * with matching attributes
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof MultipleFilesStorageEnvironment))
            return false;
        else
        {
            final MultipleFilesStorageEnvironment other =
                    (MultipleFilesStorageEnvironment)obj;
            // All four fields must match. Their order here changes only how early a mismatch ends
            // the comparison, not the result.
            return EqualsUtil.equal(getFileContentAttribute(),
                                    other.getFileContentAttribute()) &&
                   EqualsUtil.equal(getFileEncoding(),
                                    other.getFileEncoding()) &&
                   EqualsUtil.equal(getFileNameAttribute(),
                                    other.getFileNameAttribute()) &&
                   EqualsUtil.equal(getRootFolder(),
                                    other.getRootFolder());
        }
    }

    /**
     * Returns a hash code based on the attribute values.
     */
    public int hashCode()
    {
        // Built from the same four fields as equals, so equal objects hash alike.
        return HashCodeUtil.hashCode(getFileContentAttribute()) ^
               HashCodeUtil.hashCode(getFileEncoding()) ^
               HashCodeUtil.hashCode(getFileNameAttribute()) ^
               HashCodeUtil.hashCode(getRootFolder());
    }

    /**
     * Returns a simple string representation of this
     * <code>MultipleFilesStorageEnvironment</code> object.
     */
    public String toString()
    {
        return "MultipleFilesStorageEnvironment(fileContentAttribute=" +
                getFileContentAttribute() +
                ", fileEncoding=" +
                getFileEncoding() +
                ", fileNameAttribute=" +
                getFileNameAttribute() +
                ", rootFolder=" +
                getRootFolder() +
                ')';
    }
}
