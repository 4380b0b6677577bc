/*
 * Represents one folder of a repository project as a tree node with its parent, path, subfolders,
 * files and referenced files. The three child collections are created on first access, so getters
 * and add methods always work on a non-null list that callers may change directly.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.util.ArrayList;
import java.util.Collection;

public class RepositoryFolder {

	private final String _projectName;
	private final String _path;
	private final RepositoryFolder _parent;
	private Collection<RepositoryFolder> _subFolders;
	private Collection<RepositoryFile> _files;
	private Collection<RepositoryFile> _references;

	public RepositoryFolder(String projectName, RepositoryFolder parent, String path) {
		super();
		this._projectName = projectName;
		this._path = path;
		this._parent = parent;
	}

	public String getProjectName() {
		return _projectName;
	}

	public String getPath() {
		return _path;
	}

	public RepositoryFolder getParent() {
		return _parent;
	}

	public Collection<RepositoryFolder> getSubFolders() {
		if (_subFolders == null) {
			_subFolders = new ArrayList<RepositoryFolder>();
		}
		return _subFolders;
	}

	public Collection<RepositoryFile> getFiles() {
		if (_files == null) {
			_files = new ArrayList<RepositoryFile>();
		}
		return _files;
	}

	public Collection<RepositoryFile> getReferences() {
		if (_references == null) {
			_references = new ArrayList<RepositoryFile>();
		}
		return _references;
	}

	public void addSubFolder(RepositoryFolder folder) {
		getSubFolders().add(folder);
	}

	public void addFile(RepositoryFile file) {
		getFiles().add(file);
	}

	public void addReferences(RepositoryFile reference) {
		getReferences().add(reference);
	}

	/**
	 * Returns the last path segment. "a/b" gives "b", while "a/b/" takes the split branch, because
	 * lastIndexOf would give an empty substring, and also yields "b".
	 */
	public String getName() {
		if (_path.contains("/")) {
			if (!_path.endsWith("/")) {
				return _path.substring(_path.lastIndexOf("/") + 1);
			}
			else {
				String[] split = _path.split("/");
				// For "/" or "//", split drops trailing empty strings and returns an empty array,
				// so the name is "".
				if(split.length==0){
					return "";
				}
				return split[split.length-1];
			}
		}
		return _path;
	}

}
