package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Locale;

/**
 * An immutable <code>StorageEnvironment</code>
 * implementation storing all named entities in the structured
 * file and encoding specified by the parent file name, file
 * format, and encoding.
 */
public final class FileStorageEnvironment
        implements StorageEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -5076678044021102279L;
    private static final String DEFAULT_FILE_ENCODING = "UTF-8";
    /**
     * Used, with DEFAULT_FILE_ENCODING, only by the one-argument constructor.
     */
    private static final String DEFAULT_FILE_FORMAT = "XML";
    private final String _fileName;
    private final String _fileEncoding;
    private final String _fileFormat;

    /**
     * Constructs a new <code>FileStorageEnvironment</code>
     * object which stores all entities in the structured file
     * and encoding specified by the parent file name, file
     * format, and encoding.  The file format and encoding are
     * stored in upper case.
     * @param fileName the name of a file representing the
     * parent storage context
     * @param fileFormat a non-empty string identifying a file
     * format
     * @param fileEncoding a non-empty string identifying a
     * file character encoding
     * @exception NullPointerException if <code>fileFormat</code> or
     * <code>fileEncoding</code> is <code>null</code>
     */
    public FileStorageEnvironment(String fileName,
                                  String fileFormat,
                                  String fileEncoding)
    {
        // fileName is stored as given, null included. Only fileFormat and fileEncoding are
        // dereferenced, so only they raise NullPointerException.
        _fileName = fileName;
        // Upper-casing normalizes case, so "xml" becomes "XML" and environments built with either
        // spelling compare equal. Casing uses the root locale, so results match on every machine.
        _fileFormat = fileFormat.toUpperCase(Locale.ROOT);
        _fileEncoding = fileEncoding.toUpperCase(Locale.ROOT);
    }

    /**
     * Constructs a new <code>FileStorageEnvironment</code>
     * object which stores all entities to an XML file identified
     * by the parent file name using UTF-8 encoding.
     * @param fileName the name of a file representing the
     * parent storage context
     */
    public FileStorageEnvironment(String fileName)
    {
        this(fileName, DEFAULT_FILE_FORMAT, DEFAULT_FILE_ENCODING);
    }

    /**
     * Returns the file encoding representing the type of
     * file to use as the storage environment.
     */
    public String getFileEncoding()
    {
        return _fileEncoding;
    }

    /**
     * Returns the file format representing the type of
     * file to use as the storage environment.
     */
    public String getFileFormat()
    {
        return _fileFormat;
    }

    /**
     * Returns the file name used to construct the
     * <code>FileStorageEnvironment</code> object.
     */
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * Compares this <code>FileStorageEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is an instance
     * of <code>FileStorageEnvironment</code> and all corresponding
     * properties match.
     * @param obj an <code>Object</code>
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof FileStorageEnvironment))
            return false;
        else
        {
            final FileStorageEnvironment other = (FileStorageEnvironment) obj;
            // Format and encoding compare in their upper-cased form; fileName compares with its
            // case intact.
            return EqualsUtil.equal(getFileName(), other.getFileName()) &&
                   EqualsUtil.equal(getFileFormat(), other.getFileFormat()) &&
                   EqualsUtil.equal(getFileEncoding(), other.getFileEncoding());
        }
    }

    /**
     * Returns a suitably distributed hash code.
     */
    public int hashCode()
    {
        // Combines the same three fields equals compares, so equal objects hash alike.
        return HashCodeUtil.hashCode(getFileName()) ^
               HashCodeUtil.hashCode(getFileFormat()) ^
               HashCodeUtil.hashCode(getFileEncoding());
    }

    /**
     * Returns a simple string representation of this
     * <code>FileStorageEnvironment</code> object.
     */
    public String toString()
    {
        return "FileStorageEnvironment(fileName=" +
                getFileName() +
                ", fileFormat=" +
                getFileFormat() +
                ", fileEncoding=" +
                getFileEncoding() +
                ')';
    }
}
