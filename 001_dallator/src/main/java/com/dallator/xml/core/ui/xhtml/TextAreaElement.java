/*
 * Shows a textarea element as a multi-line text field of the cols and rows attributes (20 by 2
 * by default), a Swing text area or a painted field. Its text is the element's text content; text
 * typed into the Swing area replaces that content, and a form reset shows the content again.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text area form control.
 */
public class TextAreaElement extends FormElement {

  private JTextArea area = null;

  private FileFieldRenderer renderer = null;

  /** Nonzero while the area is filled from the document. */
  private int updateDepth = 0;

  public TextAreaElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      area = new JTextArea();
      area.getDocument().addDocumentListener(new DocumentListener() {
        private void write() {
          if (updateDepth <= 0) {
            getNode().setTextContent(area.getText());
          }
        }

        public void insertUpdate(DocumentEvent e) {
          write();
        }

        public void removeUpdate(DocumentEvent e) {
          write();
        }

        public void changedUpdate(DocumentEvent e) {
          write();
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
    setDefaultBorder(2, (short) 44, formatter.getSilver());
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
      updateDepth++;
      try {
        area.setText(getTextContent());
      }
      finally {
        updateDepth--;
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
