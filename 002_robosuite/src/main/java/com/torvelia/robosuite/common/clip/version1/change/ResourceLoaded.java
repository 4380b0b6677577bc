/*
 * Result of fetching a resource: the status code, the binary body, and the content type,
 * disposition and file name. It implements the change interface directly, so it names no window.
 * Every field except the status code is compared null-safely. hashCode mixes the same five fields
 * that equals compares, so equal objects hash alike.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

public final class ResourceLoaded implements Change
{
  private static final long serialVersionUID = 8713852290813306318L;

  private final int _statusCode;
  private final Binary _content;
  private final String _contentType;
  private final String _contentDisposition;
  private final String _filename;

  public ResourceLoaded
      (int statusCode,
       Binary content,
       String contentType,
       String contentDisposition,
       String filename)
  {
    _statusCode = statusCode;
    _content = content;
    _contentType = contentType;
    _contentDisposition = contentDisposition;
    _filename = filename;
  }

  public int getStatusCode()
  {
    return _statusCode;
  }

  public Binary getContent()
  {
    return _content;
  }

  public String getContentType()
  {
    return _contentType;
  }

  public String getContentDisposition()
  {
    return _contentDisposition;
  }

  public String getFilename()
  {
    return _filename;
  }

  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    // Only another ResourceLoaded can be equal. Null and every other class return false here.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    ResourceLoaded other = (ResourceLoaded) o;

    return
        getStatusCode() == other.getStatusCode() &&
        EqualsUtil.equal(getContent(), other.getContent()) &&
        EqualsUtil.equal(getContentType(), other.getContentType()) &&
        EqualsUtil.equal(getContentDisposition(), other.getContentDisposition()) &&
        EqualsUtil.equal(getFilename(), other.getFilename());
  }

  public int hashCode()
  {
    int hash = 17;
    // The hash starts at 17. For each field it multiplies the running value by 37 before adding
    // that field's hash, so the order of the fields changes the result.
    hash = 37 * hash + HashCodeUtil.hashCode(getStatusCode());
    hash = 37 * hash + HashCodeUtil.hashCode(getContent());
    hash = 37 * hash + HashCodeUtil.hashCode(getContentType());
    hash = 37 * hash + HashCodeUtil.hashCode(getContentDisposition());
    hash = 37 * hash + HashCodeUtil.hashCode(getFilename());
    return hash;
  }
}
