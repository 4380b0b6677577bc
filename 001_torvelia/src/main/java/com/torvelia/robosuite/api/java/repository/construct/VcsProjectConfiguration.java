/*
 * Holds a project's version-control binding: project name, repository URL, branch, read-only flag
 * and a list of sync entries. The three-argument constructor sets read-only to false and syncs to
 * an empty list. The no-argument constructor leaves every field null. The read-only flag is read
 * and written only as a string.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.util.ArrayList;
import java.util.List;

public class VcsProjectConfiguration {

	private String projectName;
	private String vcsUrl;
	private String branch;
	private Boolean readOnly;
	private List<VcsSync> syncs;

	/**
	 * Leaves readOnly null, so getReadOnly throws NullPointerException until setReadOnly has been
	 * called.
	 */
	public VcsProjectConfiguration() {
	}

	public VcsProjectConfiguration(final String projectName, final String vcsUrl, final String branch) {
		this.projectName = projectName;
		this.vcsUrl = vcsUrl;
		this.branch = branch;
		this.syncs = new ArrayList<>();
		this.readOnly = Boolean.FALSE;
	}

	public String getProjectName() {
		return this.projectName;
	}

	public String getVcsUrl() {
		return this.vcsUrl;
	}

	public String getBranch() {
		return this.branch;
	}

	public void setReadOnly(String value) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or "1"
		// give false.
		this.readOnly = Boolean.parseBoolean(value);
	}

	public List<VcsSync> getSyncs() {
		return this.syncs;
	}

	/**
	 * Pairs with setReadOnly: setReadOnly("TRUE") followed by getReadOnly() returns "true".
	 */
	public String getReadOnly() {
		return this.readOnly.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VcsProjectConfiguration)) {
			return false;
		}

		final VcsProjectConfiguration that = (VcsProjectConfiguration) o;

		// projectName, vcsUrl and branch are dereferenced directly, so equals and hashCode need
		// all three to be non-null.
		if (!projectName.equals(that.projectName)) {
			return false;
		}
		if (!vcsUrl.equals(that.vcsUrl)) {
			return false;
		}
		if (!branch.equals(that.branch)) {
			return false;
		}
		if (readOnly != null ? !readOnly.equals(that.readOnly) : that.readOnly != null) {
			return false;
		}
		return syncs != null ? syncs.equals(that.syncs) : that.syncs == null;
	}

	@Override
	public int hashCode() {
		int result = projectName.hashCode();
		result = 31 * result + vcsUrl.hashCode();
		result = 31 * result + branch.hashCode();
		result = 31 * result + (readOnly != null ? readOnly.hashCode() : 0);
		result = 31 * result + (syncs != null ? syncs.hashCode() : 0);
		return result;
	}
}
