/*
 * Styles the Swing button of a form control like the surrounding document: it takes the font and
 * the text color of the box, keeps the button out of the focus cycle of the editor, and lets the
 * box behind show through.
 */
package com.dallator.xml.core.ui.xhtml;

import javax.swing.AbstractButton;

/**
 * Applies the document's styling to a Swing button.
 */
public class ButtonStyler {

    private final FormElementFormatter formatter;

    private final AbstractButton button;

    public ButtonStyler(FormElementFormatter formatter, AbstractButton button) {
        this.formatter = formatter;
        this.button = button;
    }

    public void apply() {
        this.button.setFocusable(false);
        this.button.setOpaque(false);
        this.button.setRolloverEnabled(false);
        final FormElement element = this.formatter.getFormElement();
        if (element != null) {
            this.button.setFont(element.getFont());
            this.button.setForeground(element.getForegroundColor());
            this.button.setEnabled(element.isEnabled());
        }
    }
}
