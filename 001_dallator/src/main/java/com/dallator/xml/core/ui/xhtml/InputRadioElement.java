/*
 * Shows a radio input as a Swing radio button or a painted round button. Checking it writes the
 * checked attribute and removes it from the other radio inputs of the same name in the same form
 * (or the document); a form reset puts back the checked state the element had when shown.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Radio button form control.
 */
public class InputRadioElement extends InputElement {

  /**
   * The checked state read in init; onLoad restores it on a form reset, whatever the attribute has
   * become since.
   */
  private boolean defaultChecked = false;

  private JRadioButton radioButton = null;

  /**
   * Only one of radioButton and renderer is created in init, as usesComponent decides; release
   * sets both to null.
   */
  private RadioRenderer renderer = null;

  public InputRadioElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  public boolean isChecked() {
    return getAttribute("checked", null) != null;
  }

  @Override
  public void init() {
    super.init();
    // This is read before the control is built, so the reset state matches the checked attribute
    // as the element was first shown.
    defaultChecked = isChecked();
    if (usesComponent()) {
      radioButton = new JRadioButton();
      radioButton.setOpaque(false);
      radioButton.setSelected(defaultChecked);
      // This mirrors the Swing selection into the checked attribute. That attribute change reaches
      // the formatter's restyle, and updateStyle then sets the selection from the attribute again.
      radioButton.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (radioButton.isSelected()) {
            check();
          }
          else {
            removeAttribute("checked");
          }
        }
      });
    }
    else {
      renderer = new RadioRenderer(formatter);
    }
  }

  @Override
  public void release() {
    radioButton = null;
    renderer = null;
    super.release();
  }

  /**
   * Checks this radio input and unchecks the others of its group.
   */
  void check() {
    // The group is the radio inputs with the same name inside the form, or inside the owner
    // document when there is no form. With an empty name, no other input is unchecked, but this
    // one is still checked.
    String name = getName();
    Node scope = formatter.getForm();
    if (scope == null) {
      scope = getNode().getOwnerDocument();
    }
    if (name.length() > 0 && scope != null) {
      uncheckOthers(scope, name);
    }
    setAttribute("checked", "checked");
  }

  /**
   * This walks every descendant of node depth first. It skips only this element itself, but still
   * descends into it. The type is matched ignoring case and surrounding spaces, while the name
   * must match exactly. Example: for a (name x, checked), b (name x) and c (name y, checked),
   * checking b removes checked from a only.
   */
  private void uncheckOthers(Node node, String name) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child != getNode() && child.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) child;
        // Nodes without a namespace-aware local name fall back to their node name.
        String local = (element.getLocalName() != null) ? element.getLocalName() : element.getNodeName();
        if ("input".equalsIgnoreCase(local) && "radio".equalsIgnoreCase(element.getAttribute("type").trim())
            && name.equals(element.getAttribute("name")) && element.hasAttribute("checked")) {
          element.removeAttribute("checked");
        }
      }
      uncheckOthers(child, name);
    }
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    if (usesComponent()) {
      radioButton.setSelected(isChecked());
      radioButton.setEnabled(isEnabled());
      radioButton.setForeground(getForegroundColor());
    }
    else {
      renderer.setChecked(isChecked());
      renderer.setForeground(getForegroundColor());
      renderer.setBackground(null);
    }
    layout(0, 0);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (usesComponent()) {
      // The size is the radio button's minimum size; the available size and the CSS size are
      // ignored.
      Dimension size = radioButton.getMinimumSize();
      setWidth(size.width);
      setHeight(size.height);
    }
    else {
      // The CSS width and height are passed on, with -1 meaning auto.
      renderer.setWidth(getStyleWidth());
      renderer.setHeight(getStyleHeight());
      renderer.layout();
      setWidth(renderer.getWidth());
      setHeight(renderer.getHeight());
    }
  }

  @Override
  public void paint(final Graphics2D g) {
    if (renderer != null) {
      renderer.paint(g);
    }
  }

  @Override
  public int getOrigin() {
    // Unlike the base class, this puts the origin at the top of the control instead of a computed
    // text baseline.
    return 0;
  }

  @Override
  public JComponent getComponent() {
    return radioButton;
  }

  /**
   * Puts back the checked state the element had when shown.
   */
  @Override
  public void onLoad() {
    // check is used here rather than only setting the attribute, so the other inputs of the group
    // are unchecked too.
    if (defaultChecked) {
      check();
    }
    else {
      removeAttribute("checked");
    }
    if (radioButton != null) {
      radioButton.setSelected(defaultChecked);
    }
    else if (renderer != null) {
      renderer.setChecked(defaultChecked);
    }
  }

  /**
   * Paints a round radio button, with a dot when checked.
   */
  static final class RadioRenderer extends CheckBoxRenderer {

    private boolean dot = false;

    RadioRenderer(FormElementFormatter formatter) {
      super(formatter);
    }

    @Override
    public void setChecked(boolean checked) {
      super.setChecked(checked);
      dot = checked;
    }

    @Override
    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
      // The circle uses the shorter side so that it fits. Example: content of 16 by 12 gives size
      // 12, an outline of 11 by 11, and an inset of max(2, 3) = 3, so the dot is 6 wide at (3, 3).
      int size = Math.min(contentWidth, contentHeight);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(getForeground());
      g.setStroke(new BasicStroke(1f));
      g.drawOval(0, 0, size - 1, size - 1);
      if (dot) {
        int inset = Math.max(2, size / 4);
        g.fillOval(inset, inset, size - 2 * inset, size - 2 * inset);
      }
    }
  }
}
