/*
 * Shows a form control as a push button labelled with the element's text content. When init()
 * runs, usesComponent() decides whether that is a Swing Button or a painted ButtonRenderer; only
 * one of the two is ever created. init() must therefore run before updateStyle(), layout() or
 * paint(). updateStyle() refreshes label and styling and records the resulting size through
 * setWidth/setHeight, layout() only recomputes that size, and paint() draws only in renderer mode.
 * Clicks on the Swing button end in onClick(), which subclasses override.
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
 * Abstract base implementation for form elements shown as a push button.
 */
public abstract class ButtonElement extends FormElement {

  public String getLabel() {
    return label;
  }

  /**
   * Forwards Swing action events, from mouse clicks or keyboard activation, to onClick(), so
   * subclasses handle clicks without dealing with Swing listeners.
   */
  private class ButtonElementClickListener implements ActionListener {

    @Override
    public void actionPerformed(final ActionEvent e) {
      onClick();
    }
  }

  /**
   * Defines the visual aspects of a button.
   */
  public class Button extends JButton {

    /**
     * Field initialisers run before the constructor body, so the styler already exists when
     * apply() is called below.
     */
    private ButtonStyler styler = new ButtonStyler(getFormatter(), this);

    public Button() {
      styler.apply();
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // A look-and-feel switch replaces Swing's styling, so the owning formatter is asked to
      // restyle the element afterwards.
      ButtonElement.this.getFormatter().restyle();
    }

  }

  private String label = "";

  private Button button;

  private ButtonStateListener stateListener;

  private ButtonRenderer painter;

  public ButtonElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();
    // The label is read again on every updateStyle, so changed DOM text appears after a restyle.
    label = getTextContent();
    if (usesComponent()) {
      button = new Button();
      button.setText(label);
      button.addActionListener(new ButtonElementClickListener());
    }
    else {
      painter = new ButtonRenderer(formatter);
    }
  }

  @Override
  public void release() {
    // Drops the Swing and painter references before the base class releases its own state.
    label = null;
    button = null;
    painter = null;
    super.release();
  }

  @Override
  public void updateStyle() {
    super.updateStyle();

    label = getTextContent();
    if (usesComponent()) {
      button.setText(label);
      button.setFont(getFont());
      button.setForeground(getForegroundColor());
      button.setMargin(new Insets(1, 3, 1, 3));
      // With a CSS-styled border, Swing's own border and fill are switched off so the CSS box
      // shows instead. The state listener is attached only once and then kept.
      if (hasStyledBorder()) {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        if (stateListener == null) {
          stateListener = new ButtonStateListener(this, button);
          button.getModel().addChangeListener(stateListener);
        }
        setDefaultBorder(2, CSSPropertyConstants.CSS_OUTSET,
            formatter.getSilver());
      }
      else {
        // A throwaway JButton is built only to borrow its look-and-feel border, which brings back
        // the native look when CSS does not style the border. The state listener is detached so
        // pressed states no longer reach it.
        button.setBorder(new CompoundBorder(new JButton().getBorder(),
            BorderFactory.createEmptyBorder()));
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);
        if (stateListener != null) {
          button.getModel().removeChangeListener(stateListener);
          stateListener = null;
        }
      }
      // The reported size is the button's preferred size, so the text, the font and the 1,3,1,3
      // margin all feed into the width and height.
      Dimension size = button.getPreferredSize();
      setWidth(size.width);
      setHeight(size.height);
    }
    else {

      // Renderer padding is 1 top, 3 right, 2 bottom and 3 left, which matches the Swing margin
      // except for one extra pixel at the bottom.
      setDefaultBorder(2, CSSPropertyConstants.CSS_OUTSET,
          formatter.getSilver());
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
      // Without a CSS background, the button and the view behind it are both set to the
      // formatter's silver so they match.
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
   * The available width and height are ignored; the size comes from the button or from the CSS
   * width and height handed to the renderer.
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
    // In component mode painter is null and Swing paints the button, so nothing is drawn here.
    if (painter != null) {
      painter.paint(g);
    }
  }

  public Color getSilverColor() {
    return formatter.getSilver();
  }

  @Override
  public JComponent getComponent() {
    // Returns null in renderer mode, where no Swing button exists.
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
