/*
 * Describes one window's document being swapped for new content. It carries the doctype, the event
 * subscriptions to install, an optional positioning script and the window's history position. For
 * the main window it also carries the names of the other clipping windows. It is both a document
 * change and a window-content change, so handlers of any window content can read its content and
 * subscriptions. List arguments are copied into unmodifiable lists when the object is built, and
 * no field changes afterwards.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DocumentReplaced implements DocumentChange, WindowContentChange
{
  private static final long serialVersionUID = 1460471453941777603L;

  private final WindowName _windowName;
  private final Content _content;
  private final List _eventSubscriptions;
  private final List _clippingWindowNames;
  private final int _historyIndex;
  private final int _numHistoryItems;
  private final Content _absolutePositioningScript;
  private final String _doctype;

  public DocumentReplaced
      (WindowName windowName,
       Content content,
       String doctype,
       List eventSubscriptions,
       Content absolutePositioningScript,
       List clippingWindowNames,
       int historyIndex,
       int numHistoryItems)
  {
    // A replacement for the main window must say which other clipping windows exist. For any other
    // window the list is optional and ignored.
    if (windowName.isMainWindow() && clippingWindowNames == null)
    {
      throw new IllegalArgumentException
          ("Cannot create DocumentReplaced for main window without the list of other clipping windows.");
    }
    _windowName = windowName;
    _content = content;
    // The copy detaches the stored list from later edits to the caller's list. A null list makes
    // the ArrayList constructor throw NullPointerException.
    _eventSubscriptions = Collections.unmodifiableList(new ArrayList(eventSubscriptions));
    _absolutePositioningScript = absolutePositioningScript;
    _doctype = doctype;
    // Windows other than the main one always store null here, even if a list was passed, so
    // getClippingWindowNames returns null for them.
    _clippingWindowNames = windowName.isMainWindow() ? Collections.unmodifiableList(new ArrayList(clippingWindowNames)) : null;
    _historyIndex = historyIndex;
    _numHistoryItems = numHistoryItems;
  }

  public WindowName getWindowName()
  {
    return _windowName;
  }

  public Content getContent()
  {
    return _content;
  }

  public String getDoctype()
  {
    return _doctype;
  }

  public List getEventSubscriptions()
  {
    return _eventSubscriptions;
  }

  public List getClippingWindowNames()
  {
    return _clippingWindowNames;
  }

  public Content getAbsolutePositioningScript()
  {
    return _absolutePositioningScript;
  }

  public int getHistoryIndex()
  {
    return _historyIndex;
  }

  public int getNumHistoryItems()
  {
    return _numHistoryItems;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }

    if (!getClass().equals(obj.getClass()))
    {
      return false;
    }

    DocumentReplaced other = (DocumentReplaced) obj;
    // Doctype and positioning script may be null and are compared null-safely. Clipping names are
    // null only for non-main windows, so two nulls match while a null and a list never do.
    return
      getWindowName().equals(other.getWindowName()) &&
      getContent().equals(other.getContent()) &&
      EqualsUtil.equal(getDoctype(), other.getDoctype()) &&
      getEventSubscriptions().equals(other.getEventSubscriptions()) &&
      EqualsUtil.equal(getAbsolutePositioningScript(), other.getAbsolutePositioningScript()) &&
      getHistoryIndex() == other.getHistoryIndex() &&
      getNumHistoryItems() == other.getNumHistoryItems() &&
      (getClippingWindowNames() != null && other.getClippingWindowNames() != null ?
       getClippingWindowNames().equals(other.getClippingWindowNames()) :
       getClippingWindowNames() == other.getClippingWindowNames());
  }

  public int hashCode()
  {
    // Doctype, history index and item count are left out of the hash. Equal objects still hash
    // alike because they agree on every field that is hashed.
    int hash = 17;
    hash = 37 * hash + HashCodeUtil.hashCode(getWindowName());
    hash = 37 * hash + HashCodeUtil.hashCode(getContent());
    hash = 37 * hash + HashCodeUtil.hashCode(getEventSubscriptions());
    hash = 37 * hash + HashCodeUtil.hashCode(getAbsolutePositioningScript());
    hash = 37 * hash + HashCodeUtil.hashCode(getClippingWindowNames());
    return hash;
  }
}
