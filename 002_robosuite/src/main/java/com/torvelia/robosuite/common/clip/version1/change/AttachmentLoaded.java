/*
 * Records that an attachment was loaded in a window, pairing the window's name with the name of
 * the attachment's own window, which is passed in as windowID.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class AttachmentLoaded extends AbstractWindowChange {
   
    private final WindowName _attachmentWindowName;

  public AttachmentLoaded(WindowName windowName, WindowName windowID) {
    super(windowName);
    _attachmentWindowName = windowID;
  }

  public WindowName getAttachmentWindowName() {
    return _attachmentWindowName;
  }
  
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    final AttachmentLoaded other = (AttachmentLoaded)obj;
    // The attachment window name is not checked for null in the constructor, so this comparison
    // treats two null names as equal and a null name against a non-null one as unequal.
    return
      (this.getAttachmentWindowName() == null
        ? other.getAttachmentWindowName() == null
        : this.getAttachmentWindowName().equals(other.getAttachmentWindowName()));
  }

  public int hashCode() {
    int hash = super.hashCode();
    hash = hash * 37 + HashCodeUtil.hashCode(this.getAttachmentWindowName());
    return hash;
  }
}
