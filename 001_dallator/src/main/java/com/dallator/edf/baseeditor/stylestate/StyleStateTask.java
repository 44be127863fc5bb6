/*
 * Gathers template state changes in a StyleChangeSet and hands them, as JSON, to a subclass. reset
 * must run before any add, update or remove call, since it creates the change set, and its flag
 * chooses whether run calls onInitialize or onUpdate. run first applies the changes to the
 * binder's StateStore, which drops those that did not alter it. It then returns early if tracking
 * was stopped or nothing is left.
 */
package com.dallator.edf.baseeditor.stylestate;

import com.dallator.edf.baseeditor.EditorLogger;

import org.json.JSONArray;

public abstract class StyleStateTask implements java.lang.Runnable {

   public static final String UPDATE_STATES_SUFFIX = ".updateStyleTemplateStates";
   protected StyleChangeSet state;
   protected boolean initial;
   protected static final String UPDATE_TEMPLATES_SUFFIX = ".updateStyleTemplates";
   protected static final String INITIALIZE_TEMPLATES_SUFFIX = ".initializeStyleTemplates";

   protected void reset(boolean isInitialTask) {
      state = new StyleChangeSet();
      this.initial = isInitialTask;
   }

   void addState(String id, String name, String group, boolean enabled, boolean selected) {
      state.addChange(id, name, group, enabled, selected);
   }

   void removeState(String id, String name, String group, boolean enabled, boolean selected) {
      state.removeChange(id, name, group, enabled, selected);
   }

   void updateState(String id, String name, String group, boolean enabled, boolean selected) {
      state.updateChange(id, name, group, enabled, selected);
   }

   @Override
   public void run() {
      prepareChanges();

      if (!state.isTracking() || state.hasNoChanges()) {
         return;
      }

      // Exceptions from the conversion or the handler are logged rather than passed to the caller.
      try {
         JSONArray data = StyleActionBinder.toJson(getLogger(), state);

         if (initial) {
            onInitialize(data);
         } else {
            onUpdate(data);
         }
      } catch (Exception ex) {
         getLogger().warning(ex.toString());
      }
   }

   protected void prepareChanges() {
      // drop the binder's pending task and apply the collected changes to its state store;
      // changes the store accepts are removed from this task
      StyleActionBinder binder = getBinder();
      // The binder forgets this task before its changes are applied, so records dispatched
      // afterwards no longer reach this task's change set.
      binder.releaseState(false);
      binder.getStateStore().applyChanges(state, true);
   }

   protected abstract void onInitialize(JSONArray data);

   protected abstract void onUpdate(JSONArray data);

   protected abstract StyleActionBinder getBinder();

   protected abstract EditorLogger getLogger();

   void stopTracking() {
      state.stopTracking();
   }
}
