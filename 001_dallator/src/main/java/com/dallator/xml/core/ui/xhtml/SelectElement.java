/*
 * Base of the controls of select elements: it reads the option elements (also those inside
 * option groups) with their texts and selected states, selects options by writing the selected
 * attributes, and on a form reset puts back the selection the element had when shown.
 */
package com.dallator.xml.core.ui.xhtml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Form control of a select element.
 */
abstract class SelectElement extends FormElement {

  private boolean[] defaultSelection = new boolean[0];

  protected SelectElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  /**
   * @return the option elements in document order
   */
  protected List<Element> getOptions() {
    List<Element> options = new ArrayList<Element>();
    collectOptions(getNode(), options);
    return options;
  }

  private static void collectOptions(Node node, List<Element> options) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String local = (child.getLocalName() != null) ? child.getLocalName() : child.getNodeName();
        if ("option".equalsIgnoreCase(local)) {
          options.add((Element) child);
        }
        else if ("optgroup".equalsIgnoreCase(local)) {
          collectOptions(child, options);
        }
      }
    }
  }

  /**
   * @return the text of each option, white space collapsed
   */
  protected String[] getOptionTexts() {
    List<Element> options = getOptions();
    String[] texts = new String[options.size()];
    for (int i = 0; i < texts.length; i++) {
      Element option = options.get(i);
      String label = option.getAttribute("label");
      texts[i] = (label.length() > 0) ? label : option.getTextContent().trim().replaceAll("\\s+", " ");
    }
    return texts;
  }

  protected boolean[] getSelection() {
    List<Element> options = getOptions();
    boolean[] selected = new boolean[options.size()];
    for (int i = 0; i < selected.length; i++) {
      selected[i] = options.get(i).hasAttribute("selected");
    }
    return selected;
  }

  /**
   * @return the first selected option, or 0 when none is selected and there are options
   */
  protected int getSelectedIndex() {
    boolean[] selected = getSelection();
    for (int i = 0; i < selected.length; i++) {
      if (selected[i]) {
        return i;
      }
    }
    return (selected.length > 0) ? 0 : -1;
  }

  /**
   * Writes the selection to the selected attributes of the options.
   */
  protected void setSelection(boolean[] selection) {
    List<Element> options = getOptions();
    for (int i = 0; i < options.size(); i++) {
      boolean select = i < selection.length && selection[i];
      if (select && !options.get(i).hasAttribute("selected")) {
        options.get(i).setAttribute("selected", "selected");
      }
      else if (!select && options.get(i).hasAttribute("selected")) {
        options.get(i).removeAttribute("selected");
      }
    }
  }

  /**
   * Selects only the option at the index.
   */
  protected void selectOnly(int index) {
    boolean[] selection = new boolean[getOptions().size()];
    if (index >= 0 && index < selection.length) {
      selection[index] = true;
    }
    setSelection(selection);
  }

  @Override
  public void init() {
    super.init();
    defaultSelection = getSelection();
  }

  /**
   * Shows the current selection in the control.
   */
  protected abstract void showSelection();

  @Override
  public void onLoad() {
    setSelection(defaultSelection);
    showSelection();
  }
}
