package com.torvelia.robosuite.api.java.repository.construct;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload of a vcs-changes message: the changed files of one project at one commit. The
 * attributes stay null until their setters run; the entry list starts empty and is filled through
 * getChangeEntries.
 */
public class VcsChangeData {

    private String projectName;
    private String commitId;
    private String syncTime;
    private List<ChangeEntry> changeEntries = new ArrayList<>();

    public VcsChangeData() {
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * The live list, not a copy; entries added to it belong to this change set.
     */
    public List<ChangeEntry> getChangeEntries() {
        return changeEntries;
    }
}
