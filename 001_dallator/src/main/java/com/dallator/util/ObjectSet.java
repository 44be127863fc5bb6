/*
 * Stores each element as a key of an IdentityHashMap, so equal but distinct objects are both kept;
 * AbstractSet builds its other set methods on these overrides.
 */
package com.dallator.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that tells its elements apart by identity, not by equals.
 */
public class ObjectSet extends AbstractSet {

  private final IdentityHashMap map = new IdentityHashMap();

  public ObjectSet() {
  }

  public boolean add(Object o) {
    // Every stored value is Boolean.TRUE, so put returns null only when the element was not yet
    // present.
    return map.put(o, Boolean.TRUE) == null;
  }

  public boolean remove(Object o) {
    return map.remove(o) != null;
  }

  public boolean contains(Object o) {
    return map.containsKey(o);
  }

  public Iterator iterator() {
    return map.keySet().iterator();
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }
}
