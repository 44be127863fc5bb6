package com.dallator.util;

import java.util.HashMap;

/**
 * Assigns keys (such as author names) to a fixed number of groups (such as highlight colors):
 * each new key gets the next group in turn, cycling through the groups, and keeps it.
 */
public class GroupMap {

  private final int groupCount;
  private final HashMap groups = new HashMap();

  public GroupMap(int groupCount) {
    this.groupCount = groupCount;
  }

  public int getGroupCount() {
    return groupCount;
  }

  /**
   * Returns the group of the key, assigning the next one if the key is new; -1 if there are no
   * groups. A null key is a key like any other.
   */
  public int createGroupMapping(String key) {
    if (groupCount <= 0) {
      return -1;
    }
    Integer group = (Integer)groups.get(key);
    if (group == null) {
      group = Integer.valueOf(groups.size() % groupCount);
      groups.put(key, group);
    }
    return group.intValue();
  }
}
