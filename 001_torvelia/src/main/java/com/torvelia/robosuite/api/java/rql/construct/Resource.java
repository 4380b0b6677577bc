package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.Objects;

/**
 * Resource
 */
public class Resource implements Serializable {
  private static final long serialVersionUID = -4298383760583805553L;

  /**
   * Name
   */
  private String _name;

  /**
   * Resource identifier (server reference)
   */
  private String _identifier;

  /**
   * Authentication credentials
   */
  private String _authenticationToken;

  /**
   * Constructor
   *
   * @param name Name (identifier for this resource reference
   * within the RQL script, etc)
   *
   * @param identifier Resource identifier (server reference)
   *
   * @param authenticationToken Authentication credentials
   */
  public Resource(String name, String identifier, String authenticationToken) {
    // No argument is validated; any field may be null, and equals, hashCode and toString all allow
    // for that.
    _name = name;
    _identifier = identifier;
    _authenticationToken = authenticationToken;
  }

  /**
   * Accessor method
   *
   * @return Resource identifier (server reference)
   */
  public String getIdentifier() {
    return _identifier;
  }

  /**
   * Accessor method
   *
   * @return Authentication credentials
   */
  public String getAuthenticationToken() {
    return _authenticationToken;
  }

  /**
   * Accessor method
   *
   * @return Name
   */
  public String getName() {
    return _name;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Resource resource = (Resource) o;

    if (!Objects.equals(_name, resource._name)) return false;
    if (!Objects.equals(_identifier, resource._identifier)) return false;
    if (!Objects.equals(_authenticationToken, resource._authenticationToken))
      return false;

    return true;
  }

  public int hashCode() {
    // Multiplier-31 hash over name, identifier and token in that order; a null field contributes
    // 0.
    int result = _name != null ? _name.hashCode() : 0;
    result = 31 * result + (_identifier != null ? _identifier.hashCode() : 0);
    result =
        31 * result +
        (_authenticationToken != null ? _authenticationToken.hashCode() : 0);
    return result;
  }

  public String toString() {
    // Format is name@identifier:token with null printed as "null"; a resource with no token prints
    // as "r1@srv:null".
    return (_name + "@" + _identifier + ":" + _authenticationToken);
  }
}
