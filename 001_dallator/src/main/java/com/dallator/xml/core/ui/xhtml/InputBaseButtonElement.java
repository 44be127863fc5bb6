/*
 * Shows an input as a push button labelled with its value attribute, drawn either as a Swing
 * Button or as a painted ButtonRenderer. The choice follows usesComponent() when init() runs.
 * init() has to come first, since it creates whichever object the later calls use; the other stays
 * null. updateStyle() reads the value again, applies font, colour, margin and border handling, and
 * stores the size through setWidth/setHeight; layout() only recomputes that size. paint() draws
 * only in renderer mode, and button actions end in onClick(), which does nothing here.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

/**
 * Base implementation for XHTML input elements shown as a push button labelled
 * with the 'value' attribute.
 */
public class InputBaseButtonElement extends InputElement {

  /**
   * Defines the visual aspects of a button.
   */
  public class Button extends JButton {

    /**
     * Initialised before the constructor body runs, so apply() in the constructor finds the styler
     * ready.
     */
    private ButtonStyler styler = new ButtonStyler(getFormatter(), this);

    public Button() {
      styler.apply();
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // After a look-and-feel switch, the formatter is asked to restyle so the element's font,
      // border and size settings are applied again.
      InputBaseButtonElement.this.getFormatter().restyle();
    }

  }

  private class InputBaseButtonElementClickListener implements ActionListener {

    @Override
    public void actionPerformed(final ActionEvent e) {
      onClick();
    }
  }

  public String getLabel() {
    return label;
  }

  private String label = "";

  private Button button;

  private ButtonStateListener stateListener;

  private ButtonRenderer painter;

  public InputBaseButtonElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();

    // The value attribute defaults to an empty string, so an input without a value gets a button
    // with no text.
    label = getValueAttribute();
    if (usesComponent()) {
      button = new Button();
      button.setText(label);
      button.addActionListener(new InputBaseButtonElementClickListener());
    }
    else {
      painter = new ButtonRenderer(formatter);
    }
  }

  @Override
  public void release() {
    label = null;
    button = null;
    stateListener = null;
    painter = null;
    super.release();
  }

  public String getValueAttribute() {
    return getAttribute("value", "");
  }

  @Override
  public void updateStyle() {
    super.updateStyle();

    label = getValueAttribute();
    if (usesComponent()) {
      button.setText(label);
      button.setFont(getFont());
      button.setForeground(getForegroundColor());
      button.setMargin(new Insets(1, 3, 1, 3));
      // A CSS border replaces Swing's border and fill. The state listener is added only once,
      // however often the style is updated.
      if (hasStyledBorder()) {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        if (stateListener == null) {
          stateListener = new ButtonStateListener(this, button);
          button.getModel().addChangeListener(stateListener);
        }
        setDefaultBorder(2, CSSPropertyConstants.CSS_OUTSET, formatter.getSilver());
      }
      else {
        // A new Button is created only to borrow its default look-and-feel border, and removing
        // the listener stops pressed-state updates once CSS no longer styles the border.
        button.setBorder(new CompoundBorder(new Button().getBorder(),
            BorderFactory.createEmptyBorder()));
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);
        if (stateListener != null) {
          button.getModel().removeChangeListener(stateListener);
          stateListener = null;
        }
      }
      // With the 1,3,1,3 margin, a wider label or larger font directly widens or heightens the
      // recorded size.
      Dimension size = button.getPreferredSize();
      setWidth(size.width);
      setHeight(size.height);
    }
    else {

      // The painted button uses padding 1, 3, 2 and 3 (top, right, bottom, left) around the label.
      setDefaultBorder(2, CSSPropertyConstants.CSS_OUTSET, formatter.getSilver());
      painter.setText(label);
      painter.setFont(getFont());
      painter.setTextStyle(getTextStyle());
      painter.setForeground(getForegroundColor());
      painter.setWidth(getStyleWidth());
      painter.setHeight(getStyleHeight());
      painter.setPaddingTop(1);
      painter.setPaddingRight(3);
      painter.setPaddingBottom(2);
      painter.setPaddingLeft(3);
      // When CSS gives no background, silver is used for both the painter and the view, so no
      // other colour shows around the button.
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

  /**
   * The available size is unused; only the preferred size or the CSS width and height decide the
   * result.
   */
  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (usesComponent()) {
      Dimension size = button.getPreferredSize();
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
    // Painting only happens in renderer mode; Swing draws the component itself.
    if (painter != null) {
      painter.paint(g);
    }
  }

  public Color getSilverColor() {
    return formatter.getSilver();
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  @Override
  public void onLoad() {

  }

  /**
   * Invoked when the user clicks the button.
   */
  public void onClick() {

  }
}
