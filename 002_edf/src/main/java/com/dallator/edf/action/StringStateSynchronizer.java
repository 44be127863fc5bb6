/*
 * Keeps a text component in step with an action's string property through
 * TextPropertySynchronizer; the XMLAction form binds the "StringState" property.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLAction;
import com.dallator.util.action.TextPropertySynchronizer;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

public class StringStateSynchronizer extends TextPropertySynchronizer {

    public StringStateSynchronizer(XMLAction action, JTextComponent stringStateComponent) {
        this(action, "StringState", stringStateComponent);
    }

    public StringStateSynchronizer(Action action, String stringStatePropertyName, JTextComponent stringStateComponent) {
        super(action, stringStatePropertyName, stringStateComponent);
    }

}
