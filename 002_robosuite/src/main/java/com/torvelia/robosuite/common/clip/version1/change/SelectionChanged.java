/*
 * Records a text selection in a window: an optional element ID plus start and end offsets. The
 * window name is held by the base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class SelectionChanged extends AbstractWindowChange
{
  private static final long serialVersionUID = 5551458118832314798L;

  private final String _elementID;
  private final int _selectionStart;
  private final int _selectionEnd;

  public SelectionChanged
      (WindowName windowName,
       String elementID,
       int selectionStart,
       int selectionEnd)
  {
    super(windowName);
    _elementID = elementID;
    _selectionStart = selectionStart;
    _selectionEnd = selectionEnd;
  }

  public String getElementID()
  {
    return _elementID;
  }

  public int getSelectionStart()
  {
    return _selectionStart;
  }

  public int getSelectionEnd()
  {
    return _selectionEnd;
  }

  public boolean equals(Object obj)
  {
    if (!super.equals(obj))
    {
      return false;
    }

    SelectionChanged other = (SelectionChanged) obj;

    // The element ID may be null, and a null ID is equal only to another null ID.
    return
        (_elementID == null ? other._elementID == null : _elementID.equals(other._elementID)) &&
        _selectionStart == other._selectionStart &&
        _selectionEnd == other._selectionEnd;
  }

  public int hashCode()
  {
    // Each field multiplies the running hash by 37 before adding its own hash. For that reason,
    // swapping the start and end offsets normally gives a different hash.
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(_elementID);
    hash = 37 * hash + HashCodeUtil.hashCode(_selectionStart);
    hash = 37 * hash + HashCodeUtil.hashCode(_selectionEnd);
    return hash;
  }
}
