/*
 * Describes one file change: raw bytes, path, file type, change kind and VCS fields, filled in
 * through setters after the no-argument constructor. equals and hashCode use every field and
 * compare the byte array by content, so entries with equal data match even when they hold
 * different array instances.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.util.Arrays;

public class ChangeEntry {

    private byte[] fileBytes;
    /**
     * Starts as VcsFields.EMPTY rather than null, so an entry built without setVcsFields still
     * compares through that shared value.
     */
    private VcsFields vcsFields = VcsFields.EMPTY;
    private String path;
    private String fileType;
    private ChangeType changeType;

    public ChangeEntry() {
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public VcsFields getVcsFields() {
        return vcsFields;
    }

    public void setVcsFields(VcsFields vcsFields) {
        this.vcsFields = vcsFields;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeEntry)) {
            return false;
        }

        ChangeEntry changeEntry = (ChangeEntry) o;

        // Arrays.equals compares element by element and treats two null arrays as equal, unlike
        // equals on the arrays themselves.
        if (!Arrays.equals(fileBytes, changeEntry.fileBytes)) {
            return false;
        }
        if (vcsFields != null ? !vcsFields.equals(changeEntry.vcsFields) : changeEntry.vcsFields != null) {
            return false;
        }
        // path and changeType are compared without null checks, so both must be set before an
        // entry is compared or hashed.
        if (!path.equals(changeEntry.path)) {
            return false;
        }
        if (fileType != null ? !fileType.equals(changeEntry.fileType) : changeEntry.fileType != null) {
            return false;
        }
        return changeType.equals(changeEntry.changeType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields and the same content-based array hash as equals, so equal entries
        // get equal hash codes.
        int result = Arrays.hashCode(fileBytes);
        result = 31 * result + (vcsFields != null ? vcsFields.hashCode() : 0);
        result = 31 * result + path.hashCode();
        result = 31 * result + (fileType != null ? fileType.hashCode() : 0);
        result = 31 * result + changeType.hashCode();
        return result;
    }
}
