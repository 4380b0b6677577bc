/*
 * Models one file in a repository project: its folder, bare name, type, extension, modification
 * data, checksum and dependent files. The nested Type enum pairs each file kind with an extension
 * and a type string, and can find a kind by that string or infer one from a file name. The
 * constructor uses the kind to decide whether to split an extension off the given name.
 */
package com.torvelia.robosuite.api.java.repository.construct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RepositoryFile {

	public enum Type {
		ROBOT(".robot", "robot"), TYPE(".type", "type"), SNIPPET(".snippet", "snippet"), SCHEDULE(
				".schedule", "schedule"), RESOURCE("", "resource"), OAUTH(
				".oauth", "oauth"), CONNECTOR(".connector","connector"), ROBOT2(".robot","robot2");

		private final String _extension;
		private final String _type;
		/**
		 * Keys are the type strings, which are all distinct (ROBOT2 uses "robot2"), so toMap meets
		 * no duplicate key even though ROBOT and ROBOT2 share the ".robot" extension.
		 */
		private static Map<String, Type> types = Arrays.stream(values())
				.collect(Collectors.toMap(type -> type.getType(), Function.identity()));

		Type(String extension, String type) {
			_extension = extension;
			_type = type;
		}

		public String getExtension() {
			return _extension;
		}

		public String getType() {
			return _type;
		}

		/**
		 * Returns null for a string that matches no constant, for example "Robot" with a capital
		 * letter.
		 */
		public static Type getByType(String type) {
			return types.get(type);
		}
		
		/**
		 * Checks constants in declaration order, so a name ending in ".robot" yields ROBOT and
		 * never ROBOT2; "a.snippet" gives SNIPPET, and "a.txt" falls through to RESOURCE.
		 */
		public static Type getFileType(String filename){
			for(Type type : values()){
				//consider this the fallback for a resource.
				if(type==RESOURCE){
					continue;
				}
				if(filename.endsWith(type.getExtension())){
					return type;
				}
			}
			return RESOURCE;
		}
	}
	

	private final String _projectName;
	private final RepositoryFolder _folder;
	private final String _name;
	private final Type _type;
	private final String _extension;
	private final Date _lastModified;
	private final String _lastModifiedBy;
	private final String _checksum;
	private Collection<RepositoryFile> _dependencies;

	/**
	 * @param name
	 *            Can include extension - will be stripped if necessary.
	 */
	public RepositoryFile(String projectName, RepositoryFolder folder, String name, Type type, Date lastModified,
			String lastModifiedBy, String checkSum, Collection<RepositoryFile> dependencies) {
		this._projectName = projectName;
		this._folder = folder;
		this._type = type;
		this._lastModified = lastModified;
		this._lastModifiedBy = lastModifiedBy;
		this._checksum = checkSum;
		// A null dependency collection is replaced by an empty ArrayList, so getDependencies never
		// returns null.
		this._dependencies = dependencies == null ? new ArrayList<>() : dependencies;
		// Only RESOURCE and CONNECTOR names lose an extension, taken from the first dot on:
		// "data.tar.gz" gives extension ".tar.gz" and name "data". Other types keep the name as
		// given and take the extension from the type.
		if((type.equals(Type.RESOURCE) || type.equals(Type.CONNECTOR)) && name.contains(".")){
			//find any extension.
			this._extension = name.substring(name.indexOf("."));
			name = name.substring(0, name.length()-_extension.length());
		}
		else{
			this._extension = type.getExtension();
		}
		this._name = name;
	}

	public String getProjectName() {
		return _projectName;
	}

	public RepositoryFolder getFolder() {
		return _folder;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns the stored Type but declares it as the raw Enum, so callers must cast it to use Type
	 * methods.
	 */
	public Enum getType() {
		return _type;
	}

	public String getExtension() {
		return _extension;
	}

	public Date getLastModified() {
		return _lastModified;
	}

	public String getLastModifiedBy() {
		return _lastModifiedBy;
	}

	public String getChecksum() {
		return _checksum;
	}

	public Collection<RepositoryFile> getDependencies() {
		return _dependencies;
	}

}
