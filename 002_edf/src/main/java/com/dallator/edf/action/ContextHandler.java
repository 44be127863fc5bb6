package com.dallator.edf.action;

/**
 * A handler that is asked in turn by a ContextHandlerList whether it handles the current context.
 */
public abstract class ContextHandler {

    /**
     * Invoked to let this handler handle the current context.
     *
     * @return true if this context handler has handled the context
     */
    public abstract boolean handle();

}
