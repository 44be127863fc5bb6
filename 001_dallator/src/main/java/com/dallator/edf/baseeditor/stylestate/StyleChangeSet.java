/*
 * Records the latest change per template id, each as an argument array of name, group, enabled
 * flag, selected flag and one of the REMOVE, UPDATE or ADD codes. Each add, update or remove call
 * first deletes any entry for the id, so the new entry replaces the old one and moves to the end
 * of the iteration order. The tracking flag starts true; once stopTracking clears it,
 * StyleStateTask.run sends nothing.
 */
package com.dallator.edf.baseeditor.stylestate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects template state changes by template id.
 *
 */
public class StyleChangeSet {
   public static final short REMOVE = -1;
   public static final short UPDATE = 0;
   public static final short ADD = 1;


   private boolean tracking = true;
   private Map<String, Object[]> changes;

   public StyleChangeSet() {
      changes = new LinkedHashMap<String, Object[]>();
   }

   public void addChange(String id, String name, String group, boolean enabled, boolean selected) {
      changes.remove(id);
      Object[] params = new Object[] { name, group, enabled, selected, ADD };
      changes.put(id, params);
   }

   public void removeChange(String id, String name, String group, boolean enabled, boolean selected) {
      changes.remove(id);
      Object[] params = new Object[] { name, group, enabled, selected, REMOVE };
      changes.put(id, params);
   }

   public void updateChange(String id, String name, String group, boolean enabled, boolean selected) {
      changes.remove(id);
      Object[] params = new Object[] { name, group, enabled, selected, UPDATE };
      changes.put(id, params);
   }

   public boolean isTracking() {
      return tracking;
   }

   public void stopTracking() {
      this.tracking = false;
   }

   public boolean hasNoChanges() {
      return changes.isEmpty();
   }

   /**
    * Returns the live map, through which StateStore.applyChanges removes entries.
    */
   public Map<String, Object[]> getChanges() {
      return changes;
   }
}
