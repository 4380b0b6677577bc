package com.torvelia.robosuite.api.java.rql.construct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Resource environment
 */
public class ResourceEnvironment implements Environment {
  private static final long serialVersionUID = -502326549774316677L;

  /**
   * Resources in this environment
   */
  private List<Resource> _resources;

  /**
   * Default constructor
   */
  public ResourceEnvironment() {
    _resources = new ArrayList<Resource>();
  }

  /**
   * Constructor based on a list of resources
   *
   * @param resources Resources for this environment
   */
  public ResourceEnvironment(List<Resource> resources) {
    // Copies the given list, so later changes to the caller's list do not reach this environment;
    // a null list throws NullPointerException.
    _resources = new ArrayList<Resource>(resources);
  }

  /**
   * Adds a resource to the resource environment
   *
   * @param resource Resource to be added
   */
  public void add(Resource resource) {
    _resources.add(resource);
  }

  /**
   * Accessor method for the resources
   *
   * @return Resources in this environment
   */
  public List<Resource> getResources() {
    // Returns the internal list itself, so changes made through it change this environment.
    return _resources;
  }

  /**
   * Returns true if this object is the same as the object argument.
   *
   * @param o Object to compare to this object.
   *
   * @return True if the object is the same as this object,
   * false otherwise
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ResourceEnvironment that = (ResourceEnvironment) o;

    // List equality is order-sensitive: the same resources added in a different order are not
    // equal.
    if (!Objects.equals(_resources, that._resources)) return false;

    return true;
  }

  /**
   * Returns a hash code value for the object. This method
   * is supported for the benefit of hashtables such as
   * those provided by Hashtable, HashMap, and HashSet.
   *
   * @return A hash code value for the object.
   */
  public int hashCode() {
    return (_resources != null ? _resources.hashCode() : 0);
  }

  public String toString() {
    return ("ResourceEnvironment{" + "resources=" + _resources + '}');
  }
}
