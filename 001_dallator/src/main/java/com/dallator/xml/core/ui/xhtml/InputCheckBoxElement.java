/*
 * Shows an input of type checkbox either as a Swing check box or as a painted CheckBoxRenderer.
 * init() takes the initial state from the presence of the checked attribute and keeps it as
 * defaultChecked; onLoad() puts the Swing box back to that default. When the user toggles the
 * Swing box, an item listener sets or removes the checked attribute, so the DOM holds the state
 * that updateStyle reads next. The Swing box draws its native look at minimum size and scales it
 * to the area it is given.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * XHTML input element with type checkBox.
 */
public class InputCheckBoxElement extends FormElement {

  /**
   * Read again from the attribute on every updateStyle, whereas defaultChecked is fixed in init.
   */
  private boolean checked = false;

  private boolean defaultChecked = false;

  private CheckBox checkBox = null;

  private CheckBoxRenderer painter = null;

  /**
   * Check box that scales its painting from its minimum size to its actual
   * size.
   */
  private class CheckBox extends JCheckBox {

    /**
     * Created before the constructor body, which calls apply() on it.
     */
    private ButtonStyler styler = new ButtonStyler(getFormatter(), this);

    private class CheckedChangeListener implements ItemListener {

      /**
       * Updates the DOM to reflect the new checked state. If check box is
       * checked:
       * <code>INPUT.setAttribute('checked', 'checked')</code> If check
       * box is not checked: <code>INPUT.removeAttribute('checked');</code>
       * 
       * @param event
       *          check box event.
       */
      public void itemStateChanged(final ItemEvent event) {
        updateCheckedAttribute();
      }
    }

    public CheckBox() {
      // The content area stays unfilled so the element background shows behind the box.
      setContentAreaFilled(false);
      addItemListener(new CheckedChangeListener());
      styler.apply();
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // Setting true and then false after the new UI is installed leaves the content area
      // explicitly unfilled before the formatter restyles.
      setContentAreaFilled(true);
      setContentAreaFilled(false);
      InputCheckBoxElement.this.getFormatter().restyle();
    }

    @Override
    public void paintComponent(final Graphics g) {
      // Native painting happens at the minimum size. For example, a 13x13 minimum drawn into 26x26
      // scales by 2 in each direction.
      Dimension nativeSize = getMinimumSize();
      // Working on a copy keeps the scale, translation and rendering hints out of the caller's
      // Graphics; the copy is disposed at the end.
      Graphics2D g2d = (Graphics2D) g.create();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2d.scale((double) getWidth() / (double) nativeSize.width,
          (double) getHeight() / (double) nativeSize.height);
      g2d.translate(-((getWidth() - nativeSize.width) / 2),
          -((getHeight() - nativeSize.height) / 2));

      super.paintComponent(g2d);

      g2d.dispose();
    }
  }

  public InputCheckBoxElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  public boolean isChecked() {
    return checked;
  }

  public boolean isDefaultChecked() {
    return defaultChecked;
  }

  @Override
  public void init() {
    super.init();

    // Only presence counts: checked="" and checked="false" both mean checked, since only a missing
    // attribute gives null.
    checked = getAttribute("checked", null) != null;
    defaultChecked = checked;
    if (usesComponent()) {
      checkBox = new CheckBox();
      checkBox.setSelected(checked);
    }
    else {
      painter = new CheckBoxRenderer(formatter);
    }
  }

  @Override
  public void release() {
    checked = false;
    defaultChecked = false;
    checkBox = null;
    painter = null;
    super.release();
  }

  @Override
  public void updateStyle() {
    super.updateStyle();

    checked = getAttribute("checked", null) != null;
    if (usesComponent()) {
      checkBox.setSelected(checked);
      checkBox.setFont(getFont());
      checkBox.setForeground(getForegroundColor());
      // No margin and an empty border make the minimum size just the check mark box, and that
      // minimum size, not the preferred size, becomes the element size.
      checkBox.setMargin(new Insets(0, 0, 0, 0));
      checkBox.setBorder(BorderFactory.createEmptyBorder());
      checkBox.setHorizontalAlignment(SwingConstants.CENTER);
      checkBox.setVerticalAlignment(SwingConstants.CENTER);
      checkBox.setContentAreaFilled(false);
      if (hasStyledBorder()) {
        checkBox.setBorderPainted(false);
        setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
      }
      else {
        checkBox.setBorderPainted(true);
      }
      Dimension size = checkBox.getMinimumSize();
      setWidth(size.width);
      setHeight(size.height);
    }
    else {
      // The renderer gets no border width and no padding, so its size comes from the CSS width and
      // height alone.
      setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
      painter.setChecked(checked);
      painter.setForeground(getForegroundColor());
      painter.setWidth(getStyleWidth());
      painter.setHeight(getStyleHeight());
      painter.setBorderWidth(0);
      painter.setPaddingTop(0);
      painter.setPaddingRight(0);
      painter.setPaddingBottom(0);
      painter.setPaddingLeft(0);
      if (hasBackgroundColor()) {
        painter.setBackground(formatter.getBackgroundColor());
      }
      else {
        painter.setBackground(getSilverColor());
        formatter.getView().setBackgroundColor(getSilverColor());
      }
      painter.layout();
      setWidth(painter.getWidth());
      setHeight(painter.getHeight());
    }
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (usesComponent()) {
      Dimension size = checkBox.getMinimumSize();
      setWidth(size.width);
      setHeight(size.height);
    }
    else {
      painter.setWidth(getStyleWidth());
      painter.setHeight(getStyleHeight());
      painter.layout();
      setWidth(painter.getWidth());
      setHeight(painter.getHeight());
    }
  }

  @Override
  public void paint(final Graphics2D g) {
    if (painter != null) {
      painter.paint(g);
    }
  }

  @Override
  public int getOrigin() {
    // Check boxes always report origin 0, whatever the base class would return.
    return 0;
  }

  @Override
  public JComponent getComponent() {
    return checkBox;
  }

  /**
   * Updates <code>checked</code> attribute of DOM node associated with this
   * form element.
   * <ul>
   * <li>If this form element is checked,
   * <code>INPUT.setAttribute('checked', 'checked')</code></li>
   * <li>Otherwise, <code>INPUT.removeAttribute('checked')</code> .</li>
   * </ul>
   */
  private void updateCheckedAttribute() {
    // Presence of the attribute is what init and updateStyle treat as checked, so unchecking must
    // remove it rather than set another value.
    if (checkBox.isSelected() == true) {
      setAttribute("checked", "checked");
    }
    else {
      removeAttribute("checked");
    }
  }

  @Override
  public void onLoad() {
    // setSelected fires the item listener when the state changes, which also puts the checked
    // attribute back to its default.
    if (usesComponent()) {
      checkBox.setSelected(defaultChecked);
    }
  }
}
