/*
 * Watches the actions of one style template group and tracks whether any of them is enabled. start
 * fetches the group's actions, hangs a property listener on each through ActionEnabledTracker, and
 * listens on the template container. A container event touching a template of this group that has
 * an action re-fetches the list and moves the property listeners to it. stop removes the container
 * listener and the property listeners. NoOpListener is the only enabled listener registered here,
 * so the transitions found reach a listener that ignores them.
 */
package com.dallator.edf.baseeditor.stylestate;

import com.dallator.edf.styletemplates.StyleTemplate;
import com.dallator.edf.styletemplates.StyleTemplateContainer;
import com.dallator.edf.styletemplates.StyleTemplateGroup;
import com.dallator.edf.styletemplates.StyleTemplateTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class StyleTemplateActionTracker {
   private StyleTemplateGroup group;
   private List actions;
   private ContainerListener groupListener;
   private ActionEnabledTracker actionListener;
   private NoOpListener noopListener;
   private StyleTemplateContainer container;

   /**
    * Scaffolding for actions monitoring.
    * 
    * @param group group to track
    * @param container the template container
    */
   public StyleTemplateActionTracker(StyleTemplateGroup group, StyleTemplateContainer container) {
      this.group = group;
      this.container = container;
      groupListener = new ContainerListener();
      noopListener = new NoOpListener();
      actionListener = new ActionEnabledTracker();
   }

   public void start() {
      // watch the current actions of the group
      actions = StyleTemplateTools.getActions(group, true);
      actionListener.setActions(actions);
      actionListener.addListener(noopListener);
      container.addListener(groupListener);
   }

   public void stop() {
      container.removeListener(groupListener);
      actionListener.removeListener(noopListener);
      actionListener.clearActions();
   }

   private void refresh() {
      // re-read the group's actions and watch them instead of the old ones
      actionListener.clearActions();
      actions = StyleTemplateTools.getActions(group, true);
      actionListener.setActions(actions);
   }

   // Screen for changes of templates of the tracked group that have
   // an action, then point the actions to monitor at the latest.
   private class ContainerListener implements StyleTemplateContainer.StyleTemplateContainerListener {
      /**
       * A single template is checked first. Otherwise the list is scanned and refreshes at most
       * once, on the first matching template. Templates of other groups, or without an action,
       * cause no refresh.
       */
      public void containerChanged(StyleTemplateContainer.StyleTemplateContainerEvent evt) {
         StyleTemplate t = evt.getTemplate();
         List source = evt.getTemplates();
         if (t != null && t.getGroup() == group && t.getAction(true) != null) {
            refresh();
         } else if (source != null && !source.isEmpty()) {
            for (int i = 0; i < source.size(); i++) {
               t = (StyleTemplate)source.get(i);
               if (t != null && t.getGroup() == group && t.getAction(true) != null) {
                  refresh();
                  return;
               }
            }
         }
      }
   }


   public List getActions() {
      return actions;
   }

   private static interface EnabledListener {
      public void onEnabledChanged(boolean enabled);
   }

   private class NoOpListener implements EnabledListener {

      public void onEnabledChanged(boolean enabled) {
         // does nothing
      }
   }
   
   /**
    * Hangs one shared EnabledWatcher on every action in its list and tells its listeners when the
    * answer to whether any action is enabled flips.
    */
   private class ActionEnabledTracker {
      private List actions;
      private List listeners;

      private class EnabledWatcher implements PropertyChangeListener {
         /**
          * Evaluated when the tracker is built, before any actions are set, so the first state is
          * false. It is not reset when the action list is replaced.
          */
         boolean lastEnabled = anyEnabled();

         /**
          * Any property change of any watched action rechecks all of them, and listeners hear only
          * transitions. For example, with two disabled actions, the first to become enabled
          * reports true and the second reports nothing.
          */
         public void propertyChange(PropertyChangeEvent evt) {
            boolean enabled = anyEnabled();
            if (enabled != lastEnabled) {
               notifyListeners(enabled);
               lastEnabled = enabled;
            }
         }
      }
      // listen to property change
      private EnabledWatcher enabledWatcher = new EnabledWatcher();

      public ActionEnabledTracker() {}

      /**
       * The list is used as given and each action gets the watcher; refresh calls clearActions
       * first so the previous list loses its watcher.
       */
      public void setActions(List list) {
         actions = list; 
         updateListeners(true);
      }

      public void clearActions() {
         updateListeners(false);
         actions = null;
      }

      /**
       * A null list does nothing.
       */
      private void updateListeners(boolean add) {
         if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
               if (add) {
                  ((Action)actions.get(i)).addPropertyChangeListener(enabledWatcher);
               } else {
                  ((Action)actions.get(i)).removePropertyChangeListener(enabledWatcher);
               }
            }
         }
      }

      /**
       * Returns at the first enabled action; a null or empty list gives false.
       */
      public boolean anyEnabled() {
         if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
               boolean enabled = ((Action)actions.get(i)).isEnabled();
               if (enabled) {
                  return true;
               }
            }
         }
         return false;
      }

      private void notifyListeners(boolean enabled) {
         for (int i = 0; i < listeners.size(); i++) {
            ((EnabledListener)listeners.get(i)).onEnabledChanged(enabled);
         }
      } 

      public void addListener(EnabledListener listener) {
         if (listeners == null) {
            listeners = new ArrayList();
         }
         listeners.add(listener);
      }

      public void removeListener(EnabledListener listener) {
         listeners.remove(listener);
      }
   }
}
