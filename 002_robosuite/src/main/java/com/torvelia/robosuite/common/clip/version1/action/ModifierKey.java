/*
 * Represents a combination of Alt, Ctrl, Shift and Meta as a 4-bit mask, with one shared instance
 * for each mask value 0 through 15. Factories look instances up in a table, and readResolve maps
 * deserialized copies back onto that table.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ModifierKey implements Serializable {
  private static final long serialVersionUID = -2040639271405916196L;
  private static int _ALT_MASK = 1 << 0;
  private static int _CTRL_MASK = 1 << 1;
  private static int _SHIFT_MASK = 1 << 2;
  private static int _META_MASK = 1 << 3;
  /**
   * All four bits set give 15, so the table holds 16 entries, indexed 0 to 15.
   */
  private static final int _MODIFIERS_SIZE = (_ALT_MASK | _CTRL_MASK | _SHIFT_MASK | _META_MASK) + 1;
  private static final ModifierKey[] _PRIVATE_VALUES = new ModifierKey[_MODIFIERS_SIZE];
  /**
   * Arrays.asList is backed by the array, so the list shows the instances that the static block
   * stores after this line runs.
   */
  public static List VALUES = Collections.unmodifiableList(Arrays.asList(_PRIVATE_VALUES));
  private final int _bitmask;

  /*
   * static initializer to initialize array of all possible modifiers
   */
  static { for (int i = 0; i < _MODIFIERS_SIZE; ++i) { _PRIVATE_VALUES[i] = new ModifierKey(i); } }

  /**
   * modifiers must be 0 to 15; any other value throws ArrayIndexOutOfBoundsException.
   */
  public static ModifierKey modifierFor(final int modifiers) {
    return _PRIVATE_VALUES[modifiers];
  }

  /**
   * Example: alt and shift give 1 | 4 = 5, the instance for which isAlt and isShift are true.
   */
  public static ModifierKey modifierFor(final boolean alt, final boolean control, final boolean shift, final boolean meta) {
    return modifierFor((alt ? _ALT_MASK : 0) |
        (control ? _CTRL_MASK : 0) |
        (shift ? _SHIFT_MASK : 0) |
        (meta ? _META_MASK : 0));
  }

  private ModifierKey(final int bitmask) {
    this._bitmask = bitmask;
  }

  public boolean isAlt() {
    return (_bitmask & _ALT_MASK) != 0;
  }

  public boolean isControl() {
    return (_bitmask & _CTRL_MASK) != 0;
  }

  public boolean isShift() {
    return (_bitmask & _SHIFT_MASK) != 0;
  }

  public boolean isMeta() {
    return (_bitmask & _META_MASK) != 0;
  }

  public boolean isNone() {
    return _bitmask == 0;
  }

  public int getBitMask() {
    return _bitmask;
  }

  @Override
  public String toString() {
    final StringBuffer buf = new StringBuffer("[Modifiers:");

    if (isNone()) {
      buf.append(" None");
    } else {
      if (isAlt()) {
        buf.append(" Alt");
      }
      if (isControl()) {
        buf.append(" Ctrl");
      }
      if (isShift()) {
        buf.append(" Shift");
      }
      if (isMeta()) {
        buf.append(" Meta");
      }
    }

    buf.append(']');

    return buf.toString();
  }

  /**
   * Returns the shared instance for the stored mask, so deserialized values are the same objects
   * as the table entries.
   */
  private Object readResolve() {
    return _PRIVATE_VALUES[_bitmask];
  }
}
