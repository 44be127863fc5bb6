package com.dallator.edf;

/**
 * Listener for life cycle events of document views.
 */
public interface DocumentListener {

    /**
     * Called before the view is initialized.
     */
    public void preViewInitialization();
    /**
     * Called after the view has been initialized.
     */
    public void afterViewInitialization();
    /**
     * Called before the view is closed.
     */
    public void preViewClosing();
    /**
     * Called after the view has been closed.
     */
    public void afterViewClosing();
}
