package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;

import java.util.Set;

/**
 * A style template, made from a style rule with the -ro-style-template property: a named way to
 * format an element (a heading, a quotation paragraph, ...), in a group of templates that format
 * the same kind of element; the group's format tells which template an element has. A template
 * may have a toggle action (applies it, or removes it when it is applied) and a setter action
 * (applies it), named by the ids of its rule.
 */
public class StyleTemplate {

  private final String name;
  private final short priority;
  private final String groupName;
  private final TransformationSteps steps;
  private Set contextSet;
  private String toggleId;
  private String setterId;
  private StyleTemplateGroup group;
  private FormattingAction toggleAction;
  private FormattingAction setterAction;
  private ContextRequirement toggleRequirement;
  private ContextRequirement setterRequirement;

  public StyleTemplate(String name, short priority, String groupName, TransformationSteps steps) {
    this.name = name;
    this.priority = priority;
    this.groupName = groupName;
    this.steps = steps;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the priority (1 first), 0 for a default template without one
   */
  public short getPriority() {
    return priority;
  }

  public String getGroupName() {
    return groupName;
  }

  public TransformationSteps getSteps() {
    return steps;
  }

  /**
   * Sets the contexts (values of -ro-context) the template may be applied in; null: everywhere.
   */
  public void setContextSet(Set contextSet) {
    this.contextSet = contextSet;
  }

  public Set getContextSet() {
    return contextSet;
  }

  /**
   * Sets the id of the toggle action (toggle true) or of the setter action (false).
   */
  public void setToggleOrSetterId(String id, boolean toggle) {
    if (toggle) {
      toggleId = id;
    } else {
      setterId = id;
    }
  }

  /**
   * @return the id of the toggle action (toggle true) or of the setter action, null if the
   *         template has none
   */
  public String getActionDescriptor(boolean toggle) {
    return toggle ? toggleId : setterId;
  }

  /**
   * @return the toggle action (toggle true) or the setter action, null while there is none
   */
  public FormattingAction getAction(boolean toggle) {
    return toggle ? toggleAction : setterAction;
  }

  /**
   * Sets the toggle or setter action: the one it replaces is taken out of the editor kit and its
   * context requirement released; the new one is put into the editor kit, enabled only in the
   * template's contexts.
   */
  void setTemplateAction(FormattingAction action, boolean toggle) {
    FormattingAction old = toggle ? toggleAction : setterAction;
    if (old == action) {
      return;
    }
    XMLEditorKit editorKit = group != null ? group.getEditorKit() : null;
    ContextRequirement oldRequirement = toggle ? toggleRequirement : setterRequirement;
    if (oldRequirement != null) {
      oldRequirement.unbind();
    }
    if (old != null && editorKit != null) {
      editorKit.removeAction(old);
    }
    ContextRequirement requirement = null;
    if (action != null) {
      action.setContexts(contextSet);
      if (editorKit != null) {
        editorKit.putAction(action);
        requirement = new ContextRequirement(action);
        requirement.bind(editorKit.getStyleTemplateManager().getContextTrackerFactory());
      }
    }
    if (toggle) {
      toggleAction = action;
      toggleRequirement = requirement;
    } else {
      setterAction = action;
      setterRequirement = requirement;
    }
  }

  public StyleTemplateGroup getGroup() {
    return group;
  }

  void setGroup(StyleTemplateGroup group) {
    this.group = group;
  }

  public String toString() {
    return name + " (" + groupName + ", " + priority + "): " + steps; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
