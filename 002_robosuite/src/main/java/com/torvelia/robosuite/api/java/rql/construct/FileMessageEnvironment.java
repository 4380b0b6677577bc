package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>MessageEnvironment</code>
 * implementation storing all named message parts in
 * the file and encoding specified by the parent file
 * name and file encoding.
 */
public final class FileMessageEnvironment
        implements MessageEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -2285469143907619452L;
    /**
     * Used only by the one-argument constructor, which also fixes append to true.
     */
    private static final String DEFAULT_FILE_ENCODING = "UTF-8";
    private final String _fileName;
    private final String _fileEncoding;
    private final boolean _append;

    /**
     * Constructs a new <code>FileMessageEnvironment</code>
     * object which stores all parts in the file and encoding
     * specified by the parent file name and file encoding.
     * @param fileName the name of a file representing the
     * parent destination context
     * @param fileEncoding a non-empty string identifying a file
     * character encoding
     * @param append whether parts are appended to the file
     * @exception NullPointerException if <code>fileName</code> or
     * <code>fileEncoding</code> is <code>null</code>
     */
    public FileMessageEnvironment(String fileName, String fileEncoding, boolean append)
    {
        // Both strings are checked before any field is set; append needs no check. The encoding is
        // kept exactly as given, so "utf-8" and "UTF-8" make unequal environments.
        if (fileName == null || fileEncoding == null)
            throw new NullPointerException();
        else
        {
            _fileName = fileName;
            _fileEncoding = fileEncoding;
            _append = append;
        }
    }
    
    /**
     * Constructs a new <code>FileMessageEnvironment</code>
     * object which stores all parts in the file and encoding
     * specified by the parent file name and file encoding,
     * appending to the file.
     * @param fileName the name of a file representing the
     * parent destination context
     * @param fileEncoding a non-empty string identifying a file
     * character encoding
     * @exception NullPointerException if any parameter is
     * <code>null</code>
     */
    public FileMessageEnvironment(String fileName, String fileEncoding)
    {
       // Defaults append to true. This constructor and the three-argument one called with true
       // therefore give equal objects.
       this(fileName, fileEncoding, true);
    }

    /**
     * Constructs a new <code>FileMessageEnvironment</code>
     * object which stores all parts in the file identified
     * by the parent file name using UTF-8 encoding.
     * @param fileName the name of a file representing the
     * parent destination context
     * @exception NullPointerException if <code>fileName</code>
     * is <code>null</code>
     */
    public FileMessageEnvironment(String fileName)
    {
        this(fileName, DEFAULT_FILE_ENCODING);
    }

    /**
     * Returns the file encoding of this
     * message environment.
     */
    public String getFileEncoding()
    {
        return _fileEncoding;
    }

    /**
     * Returns the file name used to construct the
     * <code>FileMessageEnvironment</code> object.
     */
    public String getFileName()
    {
        return _fileName;
    }
    
    /**
     * Returns append mode for this file environment.
     */
    public boolean getAppend()
    {
        return _append;
    }

    /**
     * Compares this <code>FileMessageEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance
     * of <code>FileMessageEnvironment</code> and all corresponding
     * properties equal.
     * @param obj an <code>Object</code>
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof FileMessageEnvironment))
            return false;
        else
        {
            final FileMessageEnvironment other = (FileMessageEnvironment) obj;
            // Append mode is part of identity. The same file and encoding with different append
            // values compare unequal.
            return EqualsUtil.equal(getFileName(), other.getFileName()) &&
                   EqualsUtil.equal(getFileEncoding(), other.getFileEncoding()) &&
                   getAppend() == other.getAppend();
        }
    }

    /**
     * Returns a suitably distributed hash code.
     */
    public int hashCode()
    {
        // Combines the same three fields equals compares, so equal objects hash alike.
        return HashCodeUtil.hashCode(getFileName()) ^
               HashCodeUtil.hashCode(getFileEncoding()) ^
               HashCodeUtil.hashCode(getAppend());
    }

    /**
     * Returns a simple string representation of this
     * <code>FileMessageEnvironment</code> object.
     */
    public String toString()
    {
        return "FileMessageEnvironment(fileName=" +
                getFileName() +
                ", fileEncoding=" +
                getFileEncoding() +
                ", append=" +
                getAppend() +
                ')';
    }
}
