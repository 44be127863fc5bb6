/*
 * Shows a textarea element as a multi-line text field of the cols and rows attributes (20 by 2
 * by default), a Swing text area or a painted field. Its text is the element's text content; text
 * typed into the Swing area replaces that content when the area loses the focus, and a form reset
 * shows the content again.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Text area form control.
 */
public class TextAreaElement extends FormElement {

  private JTextArea area = null;

  private FileFieldRenderer renderer = null;

  public TextAreaElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      area = new JTextArea();
      // The text goes to the document when the user leaves the area: a change of the element's
      // content builds its box and control anew, which would take the area from under the typing.
      area.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e) {
          if (area != null && !area.getText().equals(getTextContent())) {
            getNode().setTextContent(area.getText());
          }
        }
      });
    }
    else {
      renderer = new FileFieldRenderer(formatter);
    }
  }

  @Override
  public void release() {
    area = null;
    renderer = null;
    super.release();
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    int columns = getIntAttribute("cols", 1, 20);
    int rows = getIntAttribute("rows", 1, 2);
    setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
    if (area != null) {
      showText();
      area.setColumns(columns);
      area.setRows(rows);
      area.setFont(getFont());
      area.setForeground(getForegroundColor());
      area.setEditable(getAttribute("readonly", null) == null);
      area.setEnabled(isEnabled());
    }
    else {
      showText();
      renderer.setFont(getFont());
      renderer.setTextStyle(getTextStyle());
      renderer.setForeground(getForegroundColor());
      renderer.setBackground(hasBackgroundColor() ? formatter.getBackgroundColor() : formatter.getWhite());
      renderer.setColumns(columns);
      renderer.setRows(rows);
      renderer.setEnabled(isEnabled());
      renderer.setPadding(getPadding());
    }
    layout(0, 0);
  }

  private void showText() {
    if (area != null) {
      if (!getTextContent().equals(area.getText())) {
        area.setText(getTextContent());
      }
    }
    else if (renderer != null) {
      renderer.setText(getTextContent());
    }
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (area != null) {
      Dimension size = area.getPreferredSize();
      setWidth(getStyleWidth() >= 0 ? getStyleWidth() : size.width);
      setHeight(getStyleHeight() >= 0 ? getStyleHeight() : size.height);
    }
    else {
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
  public JComponent getComponent() {
    return area;
  }

  @Override
  public void onLoad() {
    showText();
  }
}
