package com.dallator.xml.core.ui.xhtml.script;

/**
 * This class wraps simple information about a user-created timer, and is inserted in
 * the timer list.
 */

public class TimeoutEntry {
    
    private String message = null;
    private int delay = 0;

    /**
     * Creates a TimeoutEntry with the specified message and delay.
     *
     * @param message the message associated to this timer
     * @param delay the timer expiration delay, in milliseconds
     */
    public TimeoutEntry(String message, int delay) {
        this.message = message;
        this.delay = delay;
    }

    /**
     * Returns the message associated to this timer
     *
     * @return the message associated to this timer
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the expiration delay of the timer, in milliseconds
     *
     * @return the expiration delay of the timer, in milliseconds
     */
    public int getDelay() {
        return delay;
    }

}
