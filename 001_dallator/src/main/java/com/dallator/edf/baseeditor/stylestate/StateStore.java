/*
 * Holds the last known name, enabled and selected flags of each template id, grouped by group
 * name, and reconciles them with incoming change sets. applyChanges reads each entry's argument
 * array in the order name, group, enabled, selected, change type and applies it to that group's
 * GroupStates. It can also drop from the change set the entries that made no new addition, removal
 * or update. createChangeSet goes the other way and turns every stored template into a change of
 * one given type. Groups and templates sit in LinkedHashMaps, so both directions keep insertion
 * order.
 */
package com.dallator.edf.baseeditor.stylestate;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the template states known to the StyleActionBinder, per group.
 *
 */
public class StateStore {
   /**
    * Maps each group name to its templates. A group is created on its first ADD and is never
    * removed here, even after its last template goes.
    */
   private LinkedHashMap<String, GroupStates> groups = new LinkedHashMap<String, GroupStates>();

   public void applyChanges(StyleChangeSet changes, boolean removeInvalid) {
      Iterator<Map.Entry<String, Object[]>> iterator = changes.getChanges().entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry<String, Object[]> entry = iterator.next();
         Object[] args = entry.getValue();
         String id = entry.getKey();
         String name = (String)args[0];
         String groupName = (String)args[1];
         boolean enabled = (Boolean)args[2];
         boolean selected = (Boolean)args[3];
         // The values are cast and unboxed, so each argument array must hold a String, String,
         // Boolean, Boolean and Short in that order.
         short changeType = (Short)args[4];

         // success starts true, so an entry with an unknown change type counts as one to drop.
         boolean success = true;
         switch (changeType) {
            case StyleChangeSet.REMOVE:
               success = removeStyleState(groupName, id);
               break;
            case StyleChangeSet.UPDATE:
               success = updateStyleState(groupName, id, name, enabled, selected);
               break;
            case StyleChangeSet.ADD:
               success = setStyleState(groupName, id, name, enabled, selected);
               break;
            default:
               break;
         }

         // The sub-methods return true when the change had nothing to do as given: an ADD for an
         // id already stored, which is updated instead, or a REMOVE or UPDATE for an absent group
         // or id. With removeInvalid, those entries are removed from the caller's change set
         // through its own map, so only real additions, removals and updates remain. For example,
         // ADD t1 to an empty store keeps the entry, and the same ADD again is dropped.
         if (success && removeInvalid) {
            iterator.remove();
         }
      }
   }

   private boolean setStyleState(String groupName, String id, String name, boolean enabled, boolean selected) {
      GroupStates state = groups.get(groupName);
      if (state == null) {
         state = new GroupStates();
         groups.put(groupName, state);
      }
      return state.setState(id, name, enabled, selected);
   }

   private boolean removeStyleState(String groupName, String id) {
      GroupStates state = groups.get(groupName);
      if (state == null) {
         return true;
      } else {
         return state.removeState(id);
      }
   }

   private boolean updateStyleState(String groupName, String id, String name, boolean enabled, boolean selected) {
      GroupStates state = groups.get(groupName);
      if (state == null) {
         return true;
      } else {
         return state.updateState(id, name, enabled, selected);
      }
   }

   /**
    * Applies the changes under the name the update task uses (see applyChanges).
    */
   public void mergeChanges(StyleChangeSet changes, boolean removeInvalid) {
      applyChanges(changes, removeInvalid);
   }

   /**
    * The states as a change set under the name the update task uses (see createChangeSet).
    */
   public StyleChangeSet getChangeSet(short actionType) {
      return createChangeSet(actionType);
   }

   /**
    * Every stored template becomes one entry of the given type, and an unknown type yields an
    * empty set. If one id is stored in two groups, the later group's entry replaces the earlier
    * one, because the set is keyed by id.
    */
   public StyleChangeSet createChangeSet(short actionType) {
      StyleChangeSet changes = new StyleChangeSet();

      for (Map.Entry<String, GroupStates> item : groups.entrySet()) {
         addGroupChanges(changes, item.getKey(), item.getValue(), actionType);
      }

      return changes;
   }

   private void addGroupChanges(StyleChangeSet changes, String group, GroupStates groupStates, short actionType) {
      for (Map.Entry<String, TemplateState> item : groupStates.templates.entrySet()) {
         String id = item.getKey();
         TemplateState state = item.getValue();

         switch (actionType) {
            case StyleChangeSet.REMOVE:
               changes.removeChange(id, state.name, group, state.enabled, state.selected);
               break;
            case StyleChangeSet.UPDATE:
               changes.updateChange(id, state.name, group, state.enabled, state.selected);
               break;
            case StyleChangeSet.ADD:
               changes.addChange(id, state.name, group, state.enabled, state.selected);
               break;
         }
      }
   }

   /**
    * Holds one group's templates keyed by id. Each method returns false when it added a new id or
    * removed or updated an existing one, and true otherwise; applyChanges reads true as a change
    * to drop.
    */
   private class GroupStates {
      private LinkedHashMap<String, TemplateState> templates = new LinkedHashMap<String, TemplateState>();

      /**
       * An id that is already stored is updated in place and reported as true.
       */
      private boolean setState(String id, String name, boolean enabled, boolean selected) {
         TemplateState state = templates.get(id);
         if (state != null) {
            updateState(id, name, enabled, selected);
            return true;
         }

         templates.put(id, new TemplateState(name, enabled, selected));
         return false;
      }

      private boolean removeState(String id) {
         if (templates.get(id) == null) {
            return true;
         } else {
            templates.remove(id);
            return false;
         }
      }

      private boolean updateState(String id, String name, boolean enabled, boolean selected) {
         TemplateState state = templates.get(id);
         if (state == null) {
            return true;
         }

         state.setName(name);
         state.setSelected(selected);
         state.setEnabled(enabled);
         return false;
      }
   }

   /**
    * Mutable record of one template's name and flags; addGroupChanges reads its fields directly.
    */
   private class TemplateState {
      private String name;
      private boolean enabled;
      private boolean selected;

      public TemplateState(String name, boolean enabled, boolean selected) {
         this.name = name;
         this.enabled = enabled;
         this.selected = selected;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public boolean isSelected() {
         return selected;
      }

      public void setSelected(boolean selected) {
         this.selected = selected;
      }

      public boolean isEnabled() {
         return enabled;
      }

      public void setEnabled(boolean enabled) {
         this.enabled = enabled;
      }
   }
}
