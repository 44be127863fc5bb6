/*
 * Shows the pressed state of a Swing button whose border the CSS styles: while the button is
 * pressed the control's default border is inset, otherwise outset, and the box is repainted.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Follows the pressed state of a button.
 */
public class ButtonStateListener implements ChangeListener {

    private final FormElement element;

    private final AbstractButton button;

    private boolean pressed = false;

    public ButtonStateListener(FormElement element, AbstractButton button) {
        this.element = element;
        this.button = button;
    }

    public void stateChanged(ChangeEvent event) {
        final boolean nowPressed = this.button.getModel().isPressed() && this.button.getModel().isArmed();
        if (nowPressed != this.pressed) {
            this.pressed = nowPressed;
            this.element.setDefaultBorder(this.element.getDefaultBorderWidth(),
                nowPressed ? CSSPropertyConstants.CSS_INSET : CSSPropertyConstants.CSS_OUTSET,
                this.element.getDefaultBorderColor());
            this.element.getFormatter().getView().repaint();
        }
    }
}
