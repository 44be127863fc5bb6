/*
 * Keeps a list of root components and switches the Swing look and feel, restyling every registered
 * component tree after each switch. The installed look and feels are read once, at construction,
 * and both index and name lookups use that snapshot. setLookAndFeel accepts only class names found
 * in the snapshot. After a switch it walks each registered tree with updateComponentTree, then
 * revalidates and repaints the root and fires a "lookAndFeel" property change. The converter maps
 * each installed class name to its display name.
 */
package com.dallator.util.swing;

import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.LookAndFeelConverter;
import com.dallator.util.beans.LookAndFeelNameMap;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LookAndFeelManager extends BeanObject {

  private UIManager.LookAndFeelInfo[] lookAndFeelInfos;
  private String lookAndFeelClassName;
  /**
   * Holds the registered root components in the order they were added; duplicates are allowed and
   * each root is restyled once per entry.
   */
  private ArrayList components = new ArrayList();
  private LookAndFeelConverter lafConverter;


  public LookAndFeelManager() {
    // The list is captured once here, so look and feels installed after construction are not found
    // by the lookups below.
    lookAndFeelInfos = UIManager.getInstalledLookAndFeels();
    // The starting value is the class name of the active look and feel, so a call that passes that
    // same name does nothing.
    lookAndFeelClassName = UIManager.getLookAndFeel().getClass().getName();
    lafConverter = createConverter();
  }

  public void addComponent(Component component) {
    if (component != null) {
      components.add(component);
    }
  }

  public void removeComponent(Component component) {
    if (component != null) {
      // Only the first matching entry is removed when a component was added more than once.
      components.remove(component);
    }
  }

  public int getCount() {
    return lookAndFeelInfos.length;
  }

  public String getName(int index) {
    // Any out-of-range index, including the -1 that getIndex returns for an unknown class, yields
    // null instead of throwing.
    if (index >= 0 && index < lookAndFeelInfos.length) {
      return lookAndFeelInfos[index].getName();
    } else {
      return null;
    }
  }

  public String getClassName(int index) {
    if (index >= 0 && index < lookAndFeelInfos.length) {
      return lookAndFeelInfos[index].getClassName();
    } else {
      return null;
    }
  }

  public String getClassName(String name) {
    if (name != null) {
      // Compares display names exactly and returns the first match, or null when nothing matches.
      for (int index = 0; index < lookAndFeelInfos.length; index++) {
        if (lookAndFeelInfos[index].getName().equals(name)) {
          return lookAndFeelInfos[index].getClassName();
        }
      }
    }
    return null;
  }

  public int getIndex(String className) {
    if (className != null) {
      // Returns -1 for null or for a class name that is not in the installed snapshot.
      for (int index = 0; index < lookAndFeelInfos.length; index++) {
        if (lookAndFeelInfos[index].getClassName().equals(className)) {
          return index;
        }
      }
    }
    return -1;
  }


  public String getSystemClassName() {
    return UIManager.getSystemLookAndFeelClassName();
  }

  public String getSystemName() {
    // Yields null when the system look and feel is not among the installed ones, because getIndex
    // returns -1 and getName maps that to null.
    return getName(getIndex(UIManager.getSystemLookAndFeelClassName()));
  }

  public String getCrossPlatformClassName() {
    return UIManager.getCrossPlatformLookAndFeelClassName();
  }

  public String getCrossPlatformName() {
    return getName(getIndex(UIManager.getCrossPlatformLookAndFeelClassName()));
  }

  public void setLookAndFeel(String className) {
    // Reapplying the current class name is ignored, so no component refresh and no property event
    // happen for it.
    if (!ObjectUtils.equals(className, lookAndFeelClassName)) {
      if (getIndex(className) != -1) {
        String oldClassName = lookAndFeelClassName;
        // The stored name changes only once the switch has succeeded, and the event below fires
        // only when the stored name changed.
        try {
          UIManager.setLookAndFeel(className);
          lookAndFeelClassName = className;
          int count = components.size();
          for (int index = 0; index < count; index++) {
            Component component = (Component)components.get(index);

            // The tree is restyled first, then invalidated and validated so that sizes from the
            // new UI delegates are recomputed, and then repainted.
            updateComponentTree(component);
            component.invalidate();
            component.validate();
            component.repaint();
          }
        } catch (Throwable t) {
          // An exception from the switch or from any component is printed, and the remaining
          // components in the list are not refreshed.
          t.printStackTrace();
        }

        if (ObjectUtils.equals(className, lookAndFeelClassName)) {
          firePropertyChange("lookAndFeel", oldClassName, lookAndFeelClassName);
        }
      }
    }
  }

  public String getLookAndFeel() {
    return lookAndFeelClassName;
  }

  public void setLafByClassName(String className) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException,
          UnsupportedLookAndFeelException {
    setLookAndFeel(className);
  }

  /**
   * Set the look and feel with the given name.
   * <br>
   * Note: this is only possible for the installed look and feels.
   *
   * @param name           The name of the look and feel to set.
   */
  public void setLafByName(String name) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException,
          UnsupportedLookAndFeelException {
    // An unknown name gives a null class name, which getIndex maps to -1, so nothing changes.
    setLookAndFeel(getClassName(name));
  }


  public LookAndFeelConverter getLAFConverter() {
    return lafConverter;
  }


  private LookAndFeelNameMap createConverter() {
    LookAndFeelNameMap converter = new LookAndFeelNameMap();
    // Builds the converter from the same snapshot, keyed by class name with the display name as
    // value.
    for (int index = 0, count = lookAndFeelInfos.length; index < count; index++) {
      converter.put(lookAndFeelInfos[index].getClassName(),
              lookAndFeelInfos[index].getName());
    }
    return converter;
  }


  /**
   * Updates all components recursively, including menu components, table headers and the
   * components of an <code>IndexedComponentContainer</code>.
   */
  private static void updateComponentTree(Component root) {
    // The root is restyled before its children, so the children are processed under the new look
    // and feel.
    if (root instanceof JComponent) {
      ((JComponent)root).updateUI();
    }

    Component[] components = null;
    if (root instanceof JMenu) {
      // A menu's items live in its popup, not among its own children, so they are fetched through
      // getMenuComponents.
      components = ((JMenu)root).getMenuComponents();
    } else if (root instanceof Container) {
      components = ((Container)root).getComponents();
    }

    if (components != null) {
      for (int index = 0; index < components.length; index++) {
        updateComponentTree(components[index]);
      }
    }

    if (root instanceof IndexedComponentContainer) {
      // Components exposed only through getCount and getComponent are walked as well, because they
      // may not appear among the container's children.
      IndexedComponentContainer container = (IndexedComponentContainer)root;
      int count = container.getCount();
      for (int index = 0; index < count; index++) {
        updateComponentTree(container.getComponent(index));
      }
    }

    if (root instanceof JToolBar) {
      JToolBar toolBar = (JToolBar)root;
      // toggle the rollover state so that the new UI applies it again
      if (toolBar.isRollover()) {
        toolBar.setRollover(false);
        toolBar.setRollover(true);
      }
    }

    if (root instanceof JTable) {
      // The table header is walked separately because it is reached through the table and not
      // through the table's child components.
      updateComponentTree(((JTable)root).getTableHeader());
    }

    if (root instanceof JProgressBar) {
      JProgressBar progressBar = (JProgressBar)root;
      // toggle the indeterminate state so that the new UI applies it again
      if (progressBar.isIndeterminate()) {
        progressBar.setIndeterminate(false);
        progressBar.setIndeterminate(true);
      }
    }

  }

}
