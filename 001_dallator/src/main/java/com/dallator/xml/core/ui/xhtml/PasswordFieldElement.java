/*
 * Shows a password input as a text field whose characters are shown as bullets.
 */
package com.dallator.xml.core.ui.xhtml;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Password field form control.
 */
public class PasswordFieldElement extends TextFieldElement {

  private static final char MASK = '\u2022';

  public PasswordFieldElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  protected JTextField createField() {
    JPasswordField field = new JPasswordField();
    field.setEchoChar(MASK);
    return field;
  }

  @Override
  protected String getDisplayText(String value) {
    StringBuffer masked = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      masked.append(MASK);
    }
    return masked.toString();
  }
}
