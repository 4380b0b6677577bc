/*
 * Represents a combination of left, right and middle buttons as a 3-bit mask, with one shared
 * instance for each mask value 0 through 7. Lookups go through a table filled in a static block,
 * and readResolve returns those same instances after deserialization.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MouseButton implements Serializable {
  private static final long serialVersionUID = -5445698813949153268L;
  private static int _LEFT_MASK = 1 << 0;
  private static int _RIGHT_MASK = 1 << 1;
  private static int _MIDDLE_MASK = 1 << 2;
  /**
   * Three bits give at most 7, so the table has 8 entries.
   */
  private static final int _BUTTONS_SIZE = (_LEFT_MASK | _RIGHT_MASK | _MIDDLE_MASK) + 1;
  private static final MouseButton[] _PRIVATE_VALUES = new MouseButton[_BUTTONS_SIZE];
  public static List VALUES = Collections.unmodifiableList(Arrays.asList(_PRIVATE_VALUES));
  private final int _bitmask;

  /*
   * static initializer to initialize array of all possible buttons
   */
  static { for (int i = 0; i < _BUTTONS_SIZE; ++i) { _PRIVATE_VALUES[i] = new MouseButton(i); } }

  /**
   * bitMask must be 0 to 7; anything else throws ArrayIndexOutOfBoundsException.
   */
  public static MouseButton buttonFor(final int bitMask) {
    return _PRIVATE_VALUES[bitMask];
  }

  /**
   * Example: left and middle give 1 | 4 = 5.
   */
  public static MouseButton buttonFor(final boolean left, final boolean right, final boolean middle) {
    return buttonFor((left ? _LEFT_MASK : 0) |
        (right ? _RIGHT_MASK : 0) |
        (middle ? _MIDDLE_MASK : 0));
  }

  private MouseButton(final int bitmask) {
    this._bitmask = bitmask;
  }

  public boolean isLeft() {
    return (_bitmask & _LEFT_MASK) != 0;
  }

  public boolean isRight() {
    return (_bitmask & _RIGHT_MASK) != 0;
  }

  public boolean isMiddle() {
    return (_bitmask & _MIDDLE_MASK) != 0;
  }

  public int getBitMask() {
    return _bitmask;
  }

  @Override
  public String toString() {
    final StringBuffer buf = new StringBuffer("[Button:");

    // Mask 0 means no button; otherwise each set button is listed in left, right, middle order, so
    // mask 3 gives "[Button: Left Right]".
    if (_bitmask == 0) {
      buf.append(" None");
    } else {
      if (isLeft()) {
        buf.append(" Left");
      }
      if (isRight()) {
        buf.append(" Right");
      }
      if (isMiddle()) {
        buf.append(" Middle");
      }
    }

    buf.append(']');

    return buf.toString();
  }

  private Object readResolve() {
    return _PRIVATE_VALUES[_bitmask];
  }
}
