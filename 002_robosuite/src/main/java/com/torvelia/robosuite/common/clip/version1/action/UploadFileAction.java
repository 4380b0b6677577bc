/*
 * Records a file upload into an element of a window, carrying the file content as a Binary
 * together with its file name and content type. Equality and hashing add these three values to the
 * element-level comparison in one order: content, content type, file name.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class UploadFileAction extends AbstractElementAction {
  private static final long serialVersionUID = -1362883494747994023L;
  private final Binary _content;
  private final String _fileName;
  private final String _contentType;

  /**
   * None of content, fileName or contentType is checked for null here; a null one makes equals
   * throw NullPointerException once the comparison reaches it.
   */
  public UploadFileAction(final long timestamp,
                          final WindowName windowName,
                          final String elementID,
                          final String srcElementID,
                          final Binary content,
                          final String fileName,
                          final String contentType) {
    super(timestamp, windowName, elementID, srcElementID);
    _content = content;
    _fileName = fileName;
    _contentType = contentType;
  }

  public String getName() {
    return "Upload File";
  }

  public Binary getContent() {
    return _content;
  }

  public String getContentType() {
    return _contentType;
  }

  public String getFileName() {
    return _fileName;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    final UploadFileAction other = (UploadFileAction) obj;

    // Stops at the first unequal value, so later getters are called only when the earlier ones
    // match.
    return getContent().equals(other.getContent()) &&
        getContentType().equals(other.getContentType()) &&
        getFileName().equals(other.getFileName());
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();

    hash = 37 * hash + HashCodeUtil.hashCode(getContent());
    hash = 37 * hash + HashCodeUtil.hashCode(getContentType());
    hash = 37 * hash + HashCodeUtil.hashCode(getFileName());

    return hash;
  }
}
