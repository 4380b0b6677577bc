package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;

/**
 * Value for a <code>&lt;input type="text"&gt;</code> or <code>&lt;textarea&gt;</code> form control.
 */
public final class FormTextControlValue implements Serializable {
  private static final long serialVersionUID = -6261171494584381622L;
  private final String _elementID;
  private final String _value;

  /**
   * Create the value with the specified <code>elementID</code> and
   * <code>value</code>.
   *
   * @param elementID
   *          ID for the element; must not be <code>null</code>.
   * @param value
   *          <code>String</code> containing the value; must not be <code>null</code>.
   * @throws NullPointerException
   *           if <code>elementID</code> or <code>value</code> is <code>null</code>.
   */
  public FormTextControlValue(final String elementID, final String value) {
    // Rejecting null here lets the getters, equals and hashCode use both fields without null
    // checks.
    if (elementID == null || value == null) {
      throw new NullPointerException();
    }
    _elementID = elementID;
    _value = value;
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
   * Retrieve the value.
   *
   * @return <code>String</code> containing the value; never <code>null</code>.
   */
  public String getValue() {
    return _value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // An empty value prints as the ID followed by "=" and nothing after it.
    return _elementID + "=" + _value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FormTextControlValue)) {
      return false;
    }
    final FormTextControlValue other = (FormTextControlValue) o;
    return getElementID().equals(other.getElementID()) && getValue().equals(other.getValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // XOR is symmetric, so swapping ID and value gives the same hash. ID "a" with value "b"
    // collides with ID "b" with value "a", and equals still tells them apart.
    return getElementID().hashCode() ^ getValue().hashCode();
  }
}
