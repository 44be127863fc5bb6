package com.dallator.edf.action;

import com.dallator.edf.XMLAction;

import java.awt.event.ActionEvent;

/**
 * An observer for actions. This observer can be used to filter actions and be invoked after
 * actions have been performed.
 */
public interface ActionObserver {

    /**
     * Invoked before an action is performed.
     *
     * @return true if this event should not be processed further
     */
    boolean filter(XMLAction action, ActionEvent actionEvent);
    
    /**
     * Invoked after an action has been performed.
     *
     * @param event contains the action performed and some additional information
     *        such as the time needed to execute the action's actionPerformed(ActionEvent) method.
     */
    void performed(ActionPerformedEvent event);

}
