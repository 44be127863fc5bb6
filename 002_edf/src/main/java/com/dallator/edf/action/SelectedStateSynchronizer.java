/*
 * Keeps an AbstractButton's selection in step with an action property through
 * SelectedPropertySynchronizer; the XMLAction form binds the "SelectedState" property.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLAction;
import com.dallator.util.action.SelectedPropertySynchronizer;

import javax.swing.AbstractButton;
import javax.swing.Action;

public class SelectedStateSynchronizer extends SelectedPropertySynchronizer {

    public SelectedStateSynchronizer(XMLAction action, AbstractButton selectedComponent) {
        super(action, "SelectedState", selectedComponent);
    }

    public SelectedStateSynchronizer(Action action, String selectedPropertyName, AbstractButton selectedComponent) {
        super(action, selectedPropertyName, selectedComponent);
    }

}
