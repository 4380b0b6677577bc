package com.torvelia.robosuite.api.java.repository.construct;

/**
 * The commit a project's files of one type were last synced to. Compared by value, so the sync
 * lists of two VcsProjectConfigurations can be compared.
 */
public class VcsSync {

    private RepositoryFile.Type fileType;
    private String commitId;

    public VcsSync(RepositoryFile.Type fileType, String commitId) {
        this.fileType = fileType;
        this.commitId = commitId;
    }

    public RepositoryFile.Type getFileType() {
        return fileType;
    }

    public String getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VcsSync)) {
            return false;
        }

        VcsSync vcsSync = (VcsSync) o;

        if (fileType != vcsSync.fileType) {
            return false;
        }
        return commitId != null ? commitId.equals(vcsSync.commitId) : vcsSync.commitId == null;
    }

    @Override
    public int hashCode() {
        int result = fileType != null ? fileType.hashCode() : 0;
        result = 31 * result + (commitId != null ? commitId.hashCode() : 0);
        return result;
    }
}
