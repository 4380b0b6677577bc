/*
 * Records that a window's absolute positioning script has changed. The window name is kept by
 * AbstractWindowChange, and the script, held as Content, also takes part in equality and hashing.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class AbsolutePositionsChanged extends AbstractWindowChange {

  private final Content _absolutePositioningScript;
  
  public AbsolutePositionsChanged(WindowName windowName, Content absolutePositioningScript) {
    super(windowName);
    _absolutePositioningScript = absolutePositioningScript;
  }

  public Content getAbsolutePositioningScript() {
    return _absolutePositioningScript;
  }
  
  public boolean equals(Object obj) {
    // The cast runs only after super.equals has confirmed that obj has exactly this class, and the
    // script is compared through EqualsUtil.
    return super.equals(obj) && EqualsUtil.equal(this.getAbsolutePositioningScript(), ((AbsolutePositionsChanged)obj).getAbsolutePositioningScript());
  }
  
  public int hashCode() {
    int hash = super.hashCode();
    hash = hash * 37 + HashCodeUtil.hashCode(this.getAbsolutePositioningScript());
    return hash;
  }
}
