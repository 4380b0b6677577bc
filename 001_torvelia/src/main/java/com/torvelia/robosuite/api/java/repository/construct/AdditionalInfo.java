/*
 * Holds one mutable comment string that callers pass with repository operations as additional
 * information.
 */
package com.torvelia.robosuite.api.java.repository.construct;

public class AdditionalInfo {

	private String _comment;

	public AdditionalInfo(String comment) {
		super();
		_comment = comment;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

}
