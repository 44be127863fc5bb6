package com.dallator.edf.styletemplates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The style templates of the editor kit's document, in groups by group name. Listeners hear of
 * templates added (after their groups have their formats and actions) and removed (before).
 */
public class StyleTemplateContainer {

  private final StyleTemplateManager manager;
  private final LinkedHashMap groups = new LinkedHashMap();
  private final List templates = new ArrayList();
  private final List listeners = new ArrayList();

  /** Templates in priority order (1 first; 0, a default template, last). */
  private static final Comparator PRIORITY_ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      return rank((StyleTemplate) o1) - rank((StyleTemplate) o2);
    }

    private int rank(StyleTemplate template) {
      return template.getPriority() > 0 ? template.getPriority() : Short.MAX_VALUE + 1;
    }
  };

  StyleTemplateContainer(StyleTemplateManager manager) {
    this.manager = manager;
  }

  StyleTemplateManager getManager() {
    return manager;
  }

  /**
   * Adds the templates (a template replaces the one of its group with the same name), sets up
   * the formats and actions of their groups and tells the listeners.
   */
  void addTemplates(List newTemplates) {
    if (newTemplates == null || newTemplates.isEmpty()) {
      return;
    }
    List sorted = new ArrayList(newTemplates);
    Collections.sort(sorted, PRIORITY_ORDER);
    List touched = new ArrayList();
    for (int i = 0; i < sorted.size(); i++) {
      StyleTemplate template = (StyleTemplate) sorted.get(i);
      StyleTemplateGroup group = (StyleTemplateGroup) groups.get(template.getGroupName());
      if (group == null) {
        group = new StyleTemplateGroup(template.getGroupName(), this);
        groups.put(template.getGroupName(), group);
      }
      StyleTemplate replaced = group.addTemplate(template, false);
      if (replaced != template) {
        templates.remove(replaced);
      }
      templates.add(template);
      if (!touched.contains(group)) {
        touched.add(group);
      }
    }
    for (int i = 0; i < touched.size(); i++) {
      ((StyleTemplateGroup) touched.get(i)).refresh();
    }
    fireContainerChanged(new StyleTemplateContainerEvent(this, null, null, sorted, true));
  }

  /**
   * Removes all templates and groups, with their formats and actions.
   */
  void clear() {
    if (!templates.isEmpty()) {
      fireContainerChanged(new StyleTemplateContainerEvent(this, null, null, new ArrayList(templates), false));
    }
    List all = new ArrayList(groups.values());
    for (int i = 0; i < all.size(); i++) {
      StyleTemplateGroup group = (StyleTemplateGroup) all.get(i);
      group.unregister();
      List groupTemplates = new ArrayList(group.getStyleTemplates());
      for (int j = 0; j < groupTemplates.size(); j++) {
        group.removeTemplate((StyleTemplate) groupTemplates.get(j), false);
      }
    }
    groups.clear();
    templates.clear();
  }

  /**
   * @return all templates, in the order they were added
   */
  public List getStyleTemplates() {
    return Collections.unmodifiableList(templates);
  }

  public StyleTemplateGroup getStyleTemplateGroup(String name) {
    return (StyleTemplateGroup) groups.get(name);
  }

  public String[] getStyleTemplateGroupNames() {
    return (String[]) groups.keySet().toArray(new String[groups.size()]);
  }

  public void addListener(StyleTemplateContainerListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(StyleTemplateContainerListener listener) {
    listeners.remove(listener);
  }

  private void fireContainerChanged(StyleTemplateContainerEvent event) {
    Object[] copy = listeners.toArray();
    for (int i = 0; i < copy.length; i++) {
      ((StyleTemplateContainerListener) copy[i]).containerChanged(event);
    }
  }

  /**
   * Hears of templates added to or removed from the container.
   */
  public interface StyleTemplateContainerListener {
    public void containerChanged(StyleTemplateContainerEvent evt);
  }

  /**
   * A change of the container: a group, a template or a list of templates added or removed.
   */
  public static class StyleTemplateContainerEvent {

    private final StyleTemplateGroup group;
    private final StyleTemplate template;
    private final List templates;
    private final boolean added;

    StyleTemplateContainerEvent(StyleTemplateContainer source, StyleTemplateGroup group, StyleTemplate template, List templates,
        boolean added) {
      this.group = group;
      this.template = template;
      this.templates = templates;
      this.added = added;
    }

    /**
     * @return the group changed, or null
     */
    public StyleTemplateGroup getGroup() {
      return group;
    }

    /**
     * @return the template changed, or null
     */
    public StyleTemplate getTemplate() {
      return template;
    }

    /**
     * @return the templates changed, or null
     */
    public List getTemplates() {
      return templates;
    }

    /**
     * @return true for templates added, false for templates removed
     */
    public boolean isAdded() {
      return added;
    }
  }
}
