/*
 * Holds a snapshot of one window's state: its name, the values of its form text, select and
 * boolean controls, and its horizontal and vertical scroll offsets. Equality covers every one of
 * these, so two snapshots with the same contents compare equal and hash alike.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.io.Serializable;
import java.util.List;

public final class WindowContext implements Serializable {

  private static final long serialVersionUID = -7387810314573621550L;
  private final WindowName _windowName;
  /**
   * The three control-value lists are stored as passed, without a copy, so later changes to the
   * caller's lists show through the getters and change the results of equals and hashCode.
   */
  private final List _formTextControlValues;
  private final List _formSelectControlValues;
  private final List _formBooleanControlValues;
  private final int _scrollPositionX;
  private final int _scrollPositionY;
  
  public WindowContext(
    WindowName windowName,
    List formTextControlValues,
    List formSelectControlValues,
    List formBooleanControlValues,
    int scrollPositionX,
    int scrollPositionY) {
    _windowName = windowName;
    _formTextControlValues = formTextControlValues;
    _formSelectControlValues = formSelectControlValues;
    _formBooleanControlValues = formBooleanControlValues;
    _scrollPositionX = scrollPositionX;
    _scrollPositionY = scrollPositionY;
  }

    public List getFormTextControlValues() {
      return _formTextControlValues;
    }

    public List getFormBooleanControlValues() {
      return _formBooleanControlValues;
    }

    public List getFormSelectControlValues() {
      return _formSelectControlValues;
    }

    public int getScrollPositionX() {
      return _scrollPositionX;
    }

    public int getScrollPositionY() {
      return _scrollPositionY;
    }

    public WindowName getWindowName() {
      return _windowName;
    }
  
    /**
     * The list fields are compared with List.equals, so two snapshots match only when their
     * control values agree element by element and in the same order.
     */
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof WindowContext)) {
        return false;
      }
      final WindowContext other = (WindowContext)obj;
        return
         this.getFormBooleanControlValues().equals(other.getFormBooleanControlValues()) &&
         this.getFormSelectControlValues().equals(other.getFormSelectControlValues()) &&
         this.getFormTextControlValues().equals(other.getFormTextControlValues()) &&
         this.getScrollPositionX() == other.getScrollPositionX() &&
         this.getScrollPositionY() == other.getScrollPositionY() &&
         this.getWindowName().equals(other.getWindowName());
    }
  
    /**
     * Each field is folded in as hash*37 + part, in the same order equals checks them. With two
     * parts a and b this gives (17*37 + a)*37 + b, so reordering these lines changes every hash
     * value.
     */
    public int hashCode() {
      int hash = 17;
      hash = hash * 37 + HashCodeUtil.hashCode(this.getFormBooleanControlValues());
      hash = hash * 37 + HashCodeUtil.hashCode(this.getFormSelectControlValues());
      hash = hash * 37 + HashCodeUtil.hashCode(this.getFormTextControlValues());
      hash = hash * 37 + HashCodeUtil.hashCode(this.getScrollPositionX());
      hash = hash * 37 + HashCodeUtil.hashCode(this.getScrollPositionY());
      hash = hash * 37 + HashCodeUtil.hashCode(this.getWindowName());
      return hash;
    }
}
