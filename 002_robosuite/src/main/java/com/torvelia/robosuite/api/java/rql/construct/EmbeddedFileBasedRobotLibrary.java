/*
 * Wraps a robot library's content in a Binary, built from a stream, a byte array or an existing
 * Binary, and hands it back as a stream, bytes, Base64 text or a size. Equality and hash delegate
 * to that Binary, so libraries with equal contents match.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.IOException;
import java.io.InputStream;

public final class EmbeddedFileBasedRobotLibrary implements FileBasedRobotLibrary {
    private static final long serialVersionUID = 1404557866403371367L;

    private final Binary _libraryBytes;

    public EmbeddedFileBasedRobotLibrary(InputStream in) throws IOException {
        // The stream is read through Binary's constructor, and its IOException passes on to the
        // caller.
        _libraryBytes = new Binary(in);
    }

    public EmbeddedFileBasedRobotLibrary(byte[] libraryBytes) {
        _libraryBytes = new Binary(libraryBytes);
    }

    public EmbeddedFileBasedRobotLibrary(Binary libraryBytes) {
        // The given Binary is stored as is, not copied, so it is shared with the caller.
        _libraryBytes = libraryBytes;
    }

    public InputStream getInputStream() throws IOException {
        return _libraryBytes.getInputStream();
    }

    /**
     * Same result as toByteArray; both read from the Binary.
     */
    public byte[] getBytes() {
        return _libraryBytes.toByteArray();
    }

    public byte[] toByteArray() {
        return _libraryBytes.toByteArray();
    }

    public String toBase64String() {
        return _libraryBytes.toBase64String();
    }

    public int getSize() {
        return _libraryBytes.size();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EmbeddedFileBasedRobotLibrary)) {
            return false;
        }
        EmbeddedFileBasedRobotLibrary other = (EmbeddedFileBasedRobotLibrary) obj;
        return _libraryBytes.equals(other._libraryBytes);
    }

    public int hashCode() {
        return _libraryBytes.hashCode();
    }

    public String toString() {
        return "EmbeddedFileBasedRobotLibrary(robotLibraryBytes=" + _libraryBytes + ')';
    }
}
