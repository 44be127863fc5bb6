/*
 * Keeps the setter and toggle actions of a component's style template groups registered while its
 * document changes, and reports their state to a StyleStateTask. attach replaces any earlier
 * binding, and initialize listens for the component's document property. That listener moves the
 * container listener from the old template container to the new one, calling syncState around each
 * switch. Container events then register or unregister a group's actions and, when the editor is
 * numbered, record their state through recordState and watch setters so their enabled or selected
 * changes reach notifyActionState. Subclasses supply action lookup, enabling and the reporting
 * hooks.
 */
package com.dallator.edf.baseeditor.stylestate;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.styletemplates.StyleTemplate;
import com.dallator.edf.styletemplates.StyleTemplateContainer;
import com.dallator.edf.styletemplates.StyleTemplateGroup;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.styletemplates.StyleTemplateTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.json.JSONArray;

/**
 * Keeps the style template actions of a component registered and reports their state changes.
 *
 */
public abstract class StyleActionBinder {
   protected JXMLComponent component;
   protected EditorSettings editor;
   private DocumentChangeListener documentListener;
   protected StyleTemplateContainer.StyleTemplateContainerListener containerListener;
   private ActionStateListener actionListener;
   /**
    * Maps each setter action id to its group name, filled when a setter is registered. It is null
    * after detach, which the action listener checks.
    */
   private HashMap<String, String> actionGroups;
   /**
    * Created fresh by each initialize and dropped by detach; StyleStateTask.prepareChanges applies
    * a task's changes to it.
    */
   private StateStore stateStore;
   /**
    * Receives the records from dispatchState, so it must be set before dispatchState runs;
    * releaseState and detach clear it.
    */
   protected StyleStateTask task;

   /**
    * Detaching first removes the listeners from any earlier component before new ones are made.
    */
   public void attach(JXMLComponent component, EditorSettings editor) {
      detach();

      initialize(component, editor);
   }

   /**
    * Only the document listener is registered here; the container listener is added when the
    * document property next changes to a non-null value. onAttach runs last, so subclasses see
    * every field set.
    */
   protected void initialize(JXMLComponent component, EditorSettings editor) {
      this.component = component;
      this.editor = editor;
      this.documentListener = new DocumentChangeListener();
      component.addPropertyChangeListener("document", documentListener);
      this.actionListener = new ActionStateListener();

      this.containerListener = new ContainerChangeListener();
      this.actionGroups = new HashMap<String, String>();
      stateStore = new StateStore();

      onAttach();
   }

   public abstract void onAttach();

   /**
    * Can run when nothing is attached, as attach relies on: the null checks skip the listener
    * removal and the clearing of groups. The container listener is removed from the container that
    * the component's editor kit holds at this moment. The task is forgotten without stopping its
    * tracking.
    */
   public void detach() {
      stateStore = null;
      if (actionGroups != null) {
         actionGroups.clear();
         actionGroups = null;
      }

      actionListener = null;

      if (component != null) {
         component.getEditorKit().getStyleTemplateManager().getContainer().removeListener(containerListener);

         component.removePropertyChangeListener("document", documentListener);
      }

      containerListener = null;
      documentListener = null;
      component = null;
      task = null;
   }

   private void handleDocumentChange(boolean isAttached) {
      syncState(isAttached);
   }

   /**
    * Setters are handled first, with edit choosing which setters are fetched, then toggles. added
    * true registers both, and false unregisters them.
    */
   protected void processGroup(StyleTemplateGroup group, boolean edit, boolean added) {
      applySetterActions(group, edit, added);
      applyToggleActions(group, added);
   }

   public abstract void syncState(boolean isStartingUp);

   public abstract void recordState(String id, String name, String group, boolean enabled, boolean selected, short action);

   /**
    * An unknown action code is ignored.
    */
   protected void dispatchState(String id, String name, String group, boolean enabled, boolean selected, short action) {
      switch (action) {
         case StyleChangeSet.REMOVE:
            task.removeState(id, name, group, enabled, selected);
            break;
         case StyleChangeSet.UPDATE:
            task.updateState(id, name, group, enabled, selected);
            break;
         case StyleChangeSet.ADD:
            task.addState(id, name, group, enabled, selected);
            break;
      }
   }

   /**
    * With cancelTask, the task stops tracking so its run sends nothing. Either way the binder
    * forgets the task; prepareChanges passes false, so a running task still sends its changes.
    */
   protected void releaseState(boolean cancelTask) {
      if (cancelTask && task != null) {
         task.stopTracking();
      }
      task = null;
   }

   /**
    * Sorts the array the container returns and returns that same array.
    */
   protected String[] getSortedGroupNames(StyleTemplateManager templateManager) {
      // sorted list of all group names currently in model
      String[] groupNames = templateManager.getContainer().getStyleTemplateGroupNames();
      Arrays.sort(groupNames);
      return groupNames;
   }

   public StateStore getStateStore() {
      return stateStore;
   }

   /**
    * Each change becomes a six-element array of id, name, group, enabled, selected and action code
    * (-1, 0 or 1), in the change set's order; for example ["t1", "Bold", "fonts", true, false, 1]
    * for an added template. An exception stops the loop, is logged, and the entries built so far
    * are returned.
    */
   public static JSONArray toJson(EditorLogger logger, StyleChangeSet state) {
      JSONArray data =  new JSONArray();
      try {
         for (Map.Entry<String, Object[]> item : state.getChanges().entrySet()) {
            Object[] args = item.getValue();
            String id = item.getKey();
            String name = (String)args[0];
            String group = (String)args[1];
            boolean enabled = (Boolean)args[2];
            boolean selected = (Boolean)args[3];
            short action = (Short)args[4];

            JSONArray params = new JSONArray();
            params.put(id); // templateId
            params.put(name); // templateName
            params.put(group); // groupName
            params.put(enabled);
            params.put(selected);
            params.put(action);
            data.put(params);
            logger.finest("StyleTemplateState changed: [" + id + ", " + name + ", " + group + ", " + enabled + ", " + selected + ", " + action + "]");
         }
      } catch (Exception ex) {
         logger.warning(ex.getMessage());
      }
      return data;
   }

   /**
    * apply all the setter actions of the template group.
    *
    * @param group the group.
    * @param edit passed on to the lookup of the setter actions
    * @param added set true if the actions are to be registered
    */
   private void applySetterActions(StyleTemplateGroup group, boolean edit, boolean added) {
      List actions = StyleTemplateTools.getSetterActions(group, edit);
      if (actions != null)
         for (int i = 0; i < actions.size(); i++) {
            updateSetterAction(group, (XMLAction)actions.get(i), added);
         }
   }

   /**
    * registers or unregisters the given setter action and records its state
    *
    * @param group the group of the setter
    * @param setter the setter action
    * @param active set true if the setter is to be registered
    */
   private void updateSetterAction(StyleTemplateGroup group, XMLAction setter, boolean active) {
      String actionId = setter.getId();

      // When registering, findAction gives three cases. No action under the id: the setter is
      // enabled and mapped to its group. The setter itself: its listener is removed and re-added
      // so it stays registered once. Another action with that id: it is left as it is, and the
      // setter is not mapped to the group.
      if (active) {
         Action a = findAction(actionId);
         if (a == null) {
            enableAction(setter);
            // Setter property changes are watched only when the editor is numbered.
            if (getEditor().isNumbered()) {
               setter.addPropertyChangeListener(actionListener);
            }
            actionGroups.put(actionId, group.getName());
         }
         if (a == setter) {
            if (getEditor().isNumbered()) {
               setter.removePropertyChangeListener(actionListener);
               setter.addPropertyChangeListener(actionListener);
            }
            actionGroups.put(actionId, group.getName());
         }
      } else {
         disableAction(setter);
         setter.removePropertyChangeListener(actionListener);
         // actionGroups is null after detach.
         if (actionGroups != null) {
            actionGroups.remove(actionId);
         }
      }

      // When the editor is numbered the state is recorded on every call, even when another action
      // already held the id.
      short action = active ? StyleChangeSet.ADD : StyleChangeSet.REMOVE;
      if (getEditor().isNumbered()) {
         recordState(actionId, setter.getName(), group.getName(), setter.isEnabled(), setter.getSelectedState(), action);
      }
   }

   /**
    * find the registered action with the given id
    *
    * @param id the action id
    * @return Action
    */
   protected abstract Action findAction(String id);

   protected EditorSettings getEditor() {
      return editor;
   }

   /**
    * apply all toggles of the template group
    *
    * @param group the group
    * @param active set true if the toggles are to be registered
    */
   private void applyToggleActions(StyleTemplateGroup group, boolean active) {
      List toggles = StyleTemplateTools.getToggleActions(group);
      if (toggles != null)
         for (int i = 0; i < toggles.size(); i++) {
            updateToggleAction((XMLAction)toggles.get(i), active);
         }
   }

   /**
    * registers or unregisters a toggle action.
    *
    * @param a the toggle action
    * @param active set true if the toggle is to be registered
    */
   private void updateToggleAction(XMLAction a, boolean active) {
      if (active) {
         enableAction(a);
      } else {
         disableAction(a);
      }
   }

   protected abstract void enableAction(XMLAction a);

   protected abstract void disableAction(XMLAction a);

   /**
    * On a document switch, the container listener leaves the container before syncState(false) and
    * joins it after syncState(true).
    */
   private class DocumentChangeListener implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent event) {
         if (event.getOldValue() != null) {
            component.getEditorKit().getStyleTemplateManager().getContainer().removeListener(containerListener);
            handleDocumentChange(false);
         }

         if (event.getNewValue() != null) {
            handleDocumentChange(true);
            component.getEditorKit().getStyleTemplateManager().getContainer().addListener(containerListener);
         }
      }
   }

   /**
    * Reacts on template container changes by updating the actions of the affected groups.
    *
    */
   private class ContainerChangeListener implements StyleTemplateContainer.StyleTemplateContainerListener {

      @Override
      public void containerChanged(StyleTemplateContainer.StyleTemplateContainerEvent evt) {
         // Editor visibility decides which setters processGroup looks up. An event names a group,
         // a single template or a list of templates, and each template's group is processed, so a
         // group can be processed once per template in the list.
         boolean edit = getEditor().isVisible();
         if (evt.getGroup() != null) {
            processGroup(evt.getGroup(), edit, evt.isAdded());
         } else {
            StyleTemplate t = evt.getTemplate();
            if (t != null) {
               processGroup(t.getGroup(), edit, evt.isAdded());
            } else {
               List source = evt.getTemplates();
               boolean insert = evt.isAdded();
               if (source != null) {
                  for (int i = 0; i < source.size(); i++) {
                     StyleTemplate style = (StyleTemplate)source.get(i);
                     processGroup(style.getGroup(), edit, insert);
                  }
               }
            }
         }
      }
   }

   /**
    * Listens for action property changes
    * 
    */
   private class ActionStateListener implements PropertyChangeListener {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         XMLAction a = (XMLAction)evt.getSource();

         if (actionGroups == null) {
            // already detached
            return;
         }

         String name = evt.getPropertyName();
         // Only enabled and SelectedState changes are passed on; the group name is null for an id
         // not in actionGroups.
         if (name.equals("enabled") || name.equals("SelectedState")) {
            // notify update
            String actionId = a.getId();
            String groupName = actionGroups.get(actionId);
            notifyActionState(actionId, a.getName(), groupName, a.isEnabled(), a.getSelectedState());
         }
      }
   }

   protected abstract void notifyActionState(String actionId, String name, String groupName, boolean enabled, boolean selected);

}
