package com.dallator.edf;

/**
 * Listener that reacts on trigger events, that indicate, that
 * a context menu shall be created.
 */
public interface ContextTriggerListener {
    /**
     * Method to be called, if an event was trapped.
     * @param triggerEvent ContextTriggerEvent : the trigger event
     */
    public void handleEvent(ContextTriggerEvent triggerEvent);

}
