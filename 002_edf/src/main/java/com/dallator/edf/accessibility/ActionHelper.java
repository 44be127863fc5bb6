package com.dallator.edf.accessibility;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Offers the accessible actions of the component's editor kit to assistive technologies: the
 * kit's actions that are marked accessible, in the order of the kit's action pool.
 */
public class ActionHelper {

  private final JXMLComponent component;

  public ActionHelper(JXMLComponent component) {
    this.component = component;
  }

  private ArrayList getActions() {
    ArrayList actions = new ArrayList();
    XMLEditorKit editorKit = component.getEditorKit();
    if (editorKit != null) {
      int count = editorKit.getActionCount();
      for (int i = 0; i < count; i++) {
        XMLAction action = editorKit.getAction(i);
        if (action != null && action.isAccessible()) {
          actions.add(action);
        }
      }
    }
    return actions;
  }

  public int getCount() {
    return getActions().size();
  }

  public String getDescription(int index) {
    ArrayList actions = getActions();
    if (index >= 0 && index < actions.size()) {
      return ((XMLAction) actions.get(index)).getAccessibleDescription();
    }
    return null;
  }

  /**
   * Performs the action if it is enabled; returns whether it was performed.
   */
  public boolean perform(int index) {
    ArrayList actions = getActions();
    if (index >= 0 && index < actions.size()) {
      XMLAction action = (XMLAction) actions.get(index);
      if (action.isEnabled()) {
        action.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, action.getId()));
        return true;
      }
    }
    return false;
  }
}
