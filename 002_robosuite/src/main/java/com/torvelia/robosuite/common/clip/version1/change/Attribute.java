/*
 * Pairs an element attribute's name with a Content value. The String constructor wraps plain text
 * as a one-fragment Content, and equals and hashCode cover both the name and the value.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

/**
 * An attribute of an element (e.g. an XHTML element)
 */
public final class Attribute implements Serializable {
  
  private static final long serialVersionUID = -4515919369150796274L;
  private final String _name;
  private final Content _value;

  public Attribute(String name, String value) {
    this(name, new Content(value));
  }

  public Attribute(String name, Content value) {
    _name = name;
    _value = value;
  }

  public String getName() {
    return _name;
  }

  public Content getValue() {
    return _value;
  }

  public String toString() {
    return _name + "=" + _value;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Attribute)) {
      return false;
    }
    final Attribute other = (Attribute)o;
    return
      this.getName().equals(other.getName()) &&
      EqualsUtil.equal(this.getValue(), other.getValue());
  }

  public int hashCode() {
    int hash = 17;
    // Each part is multiplied by 37 and added, not folded into the running hash, so the result is
    // 17 + 37*nameHash + 37*valueHash. A name hash of 2 and a value hash of 3 give 17 + 74 + 111 =
    // 202.
    hash += 37 * HashCodeUtil.hashCode(this.getName());
    hash += 37 * HashCodeUtil.hashCode(this.getValue());
    return hash;
  }
}
