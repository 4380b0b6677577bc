/*
 * Groups several actions into one Action that also reads as a fixed list, with the members copied
 * into an array when it is built.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public final class AggregateAction extends AbstractList
                                   implements Action {

	// fields

	private final long _timestamp;

	private final Action[] _elements;

	// methods

	public AggregateAction(long timestamp, List actions) {
		_timestamp = timestamp;
		// Copies the list, so later changes to it do not show here; an element that is not an
		// Action throws ArrayStoreException.
		_elements  = (Action[])actions.toArray(new Action[actions.size()]);
	}

	public String getName() {
		return "Aggregate";
	}

	public long getTimestamp() {
		return _timestamp;
	}

	/**
	 * True once any member modifies clip state; an empty aggregate returns false.
	 */
	public boolean modifiesClipState() {
		for (int i=0; i<_elements.length; i++) {
			if (_elements[i].modifiesClipState()) {
				return true;
			}
		}
		return false;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AggregateAction)) {
			return false;
		}
		AggregateAction other = (AggregateAction)obj;
		// Arrays.equals compares the members pairwise and in order, each with its own equals.
		return this.getTimestamp() == other.getTimestamp() &&
		       Arrays.equals(_elements, other._elements);
	}

	public int hashCode() {
		int hash = 17;
		hash = 37*hash + HashCodeUtil.hashCode(getTimestamp());
		for (int i=0; i<_elements.length; i++) {
			hash = 37*hash + HashCodeUtil.hashCode(_elements[i]);
		}
		return hash;
	}

	public Object get(int index) {
		return _elements[index];
	}

	public int size() {
		return _elements.length;
	}

	public String toString() {
		// Prints as "Aggregate" followed by AbstractList's bracketed element list.
		return getName() + super.toString();
	}

}
