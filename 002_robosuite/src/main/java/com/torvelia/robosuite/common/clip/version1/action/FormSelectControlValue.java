package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Value for a <code>&lt;select&gt;</code> form control.
 */
public final class FormSelectControlValue implements Serializable {
  /**
   * The constructor rejects null ID and null set, so the getters, equals and hashCode can use both
   * fields without null checks.
   */
  private static final long serialVersionUID = -5384425212186773808L;
  private final String _elementID;
  private final Set _selectedOptions;

  /**
   * Create a value.
   *
   * @param elementID
   *          ID for the element; must not be <code>null</code>.
   * @param selected
   *          set of <code>String</code>'s for the selected options; must not be
   *          <code>null</code>.
   * @throws NullPointerException
   *           if <code>elementID</code> or <code>selected</code> is <code>null</code>.
   */
  public FormSelectControlValue(final String elementID, final Set selected) {
    if (elementID == null || selected == null) {
      throw new NullPointerException();
    }
    _elementID = elementID;
    // This wrapper is a read-only view, not a copy. Later changes to the caller's set still show
    // through here and change equals and hashCode.
    _selectedOptions = Collections.unmodifiableSet(selected);
  }

  /**
   * Retrieve the element ID.
   *
   * @return the element ID; never <code>null</code>.
   */
  public String getElementID() {
    return _elementID;
  }

  /**
   * Retrieve the selected options.
   *
   * @return set of <code>String</code>'s for the selected options; never <code>null</code>.
   */
  public Set getSelectedOptions() {
    return _selectedOptions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _elementID + ": " + _selectedOptions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FormSelectControlValue)) {
      return false;
    }
    final FormSelectControlValue other = (FormSelectControlValue) o;
    // Set equality ignores order, so the same options selected in any order compare equal.
    return getElementID().equals(other.getElementID()) && getSelectedOptions().equals(other.getSelectedOptions());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    int hash = 17;
    hash = 37 * hash + HashCodeUtil.hashCode(getElementID());
    hash = 37 * hash + HashCodeUtil.hashCode(getSelectedOptions());
    return hash;
  }
}
