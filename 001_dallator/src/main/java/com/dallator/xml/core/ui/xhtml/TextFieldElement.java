/*
 * Shows a text input as a one-line text field, a Swing text field or a painted field, sized by
 * the size attribute in characters (20 by default). Text typed into the Swing field is written to
 * the value attribute; a form reset puts the field back to the value attribute's text.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Text field form control.
 */
public class TextFieldElement extends InputElement {

  private JTextField field = null;

  private FileFieldRenderer renderer = null;

  /** Nonzero while the field is filled from the document, so the write-back is skipped. */
  private int updateDepth = 0;

  public TextFieldElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  /**
   * @return the Swing field to use, so subclasses can mask the text
   */
  protected JTextField createField() {
    return new JTextField();
  }

  /**
   * @return the text as shown; subclasses mask it
   */
  protected String getDisplayText(String value) {
    return value;
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      field = createField();
      field.getDocument().addDocumentListener(new ValueWriter(field));
    }
    else {
      renderer = new FileFieldRenderer(formatter);
    }
  }

  @Override
  public void release() {
    field = null;
    renderer = null;
    super.release();
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    final int columns = getIntAttribute("size", 1, 20);
    setDefaultBorder(2, CSSPropertyConstants.CSS_INSET, formatter.getSilver());
    if (usesComponent()) {
      setFieldText(getValue());
      field.setColumns(columns);
      field.setFont(getFont());
      field.setForeground(getForegroundColor());
      field.setEditable(getAttribute("readonly", null) == null);
      field.setEnabled(isEnabled());
      field.setMargin(new Insets(0, 0, 0, 0));
    }
    else {
      renderer.setText(getDisplayText(getValue()));
      renderer.setFont(getFont());
      renderer.setTextStyle(getTextStyle());
      renderer.setForeground(getForegroundColor());
      renderer.setBackground(hasBackgroundColor() ? formatter.getBackgroundColor() : formatter.getWhite());
      renderer.setColumns(columns);
      renderer.setRows(1);
      renderer.setTextAlign(getTextAlign());
      renderer.setEnabled(isEnabled());
      renderer.setPadding(getPadding());
    }
    layout(0, 0);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    if (usesComponent()) {
      Dimension size = field.getPreferredSize();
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
    return field;
  }

  /**
   * Shows the value attribute's text again.
   */
  @Override
  public void onLoad() {
    if (field != null) {
      setFieldText(getValue());
    }
    else if (renderer != null) {
      renderer.setText(getDisplayText(getValue()));
    }
  }

  private void setFieldText(String text) {
    if (text.equals(field.getText())) {
      // the text came from the field (or is shown already): setting it again would move the caret
      return;
    }
    updateDepth++;
    try {
      field.setText(text);
    }
    finally {
      updateDepth--;
    }
  }

  /**
   * Writes the text of the Swing field to the value attribute.
   */
  private final class ValueWriter implements DocumentListener {

    private final JTextComponent component;

    ValueWriter(JTextComponent component) {
      this.component = component;
    }

    private void write() {
      if (updateDepth <= 0) {
        setValue(component.getText());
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
  }
}
