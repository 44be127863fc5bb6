package com.dallator.edf.action;

import com.dallator.edf.XMLAction;

import java.awt.event.ActionEvent;

/**
 * An object of this class is passed to the ActionObserver method
 * performed(ActionPerformedEvent).
 */
public class ActionPerformedEvent {

    /**
     * The xmlAction that was performed.
     */
    private XMLAction action;

    /**
     * The event that caused the action to be invoked.
     */
    private ActionEvent actionEvent;

    /**
     * The throwable that represents an error thrown while the action was performed.
     * If no error occured during the performance of this action, this member variable
     * will be null.
     */
    private Throwable throwable;
    
    /**
     * The number of milliseconds the execution of the action's actionPerformed(ActionEvent) method took.
     */
    private long time;
    
    /**
     * Constructor.
     */
    public ActionPerformedEvent(XMLAction action, ActionEvent actionEvent, Throwable throwable, long time) {
        // Stores the values as given, without checks. A null throwable is what marks a successful
        // run, so callers pass null rather than any placeholder when nothing failed.
        this.action = action;
        this.actionEvent = actionEvent;
        this.throwable = throwable;
        this.time = time;
    }
    
    /**
     * Returns the xmlAction that was performed.
     */
    public XMLAction getAction() {
        return action;
    }
    
    /**
     * Returns the event that caused the action to be invoked.
     */
    public ActionEvent getActionEvent() {
        return actionEvent;
    }
    
    /**
     * Returns th throwable that represents an error thrown while the action was performed.
     * If no error occured during the performance of this action, null will be returned.
     */
    public Throwable getThrowable() {
        return throwable;
    }
    
    /**
     * Returns the number of milliseconds the execution of the action's actionPerformed(ActionEvent) method took.
     */
    public long getTime() {
        // DefaultXMLAction measures this from before the format update switch to after the caret
        // prompt, so it covers slightly more than actionPerformedImpl(ActionEvent) alone.
        return time;
    }
    
}
