package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.ObjectUtils;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.mozilla.javascript.Scriptable;

/**
 * This class is an equivalent to the JavaScript 'Window' class defined in HTML for
 * client-side scripting.
 */

public class ScriptWindow extends ContextScriptable {

    private JFrame window;
    private Rectangle windowBounds;
    private ScriptTimer timer = new ScriptTimer();
    private HashMap intervals = new HashMap();
    private int nextIntervalId = 1;

    /**
     * Default constructor.
     */
    public ScriptWindow() {
        super();
        timer.setRepeats(false);
    }

    /**
     * Returns the JavaScript class name of this object
     *
     * @return the JavaScript class name of this object
     */
    public String getClassName() {
        return "Window";
    }

    /**
     * Sets the frame used as parent of the dialogs opened by this Window
     *
     * @param window the frame used as parent of the dialogs
     */
    public void setWindow(JFrame window) {
        this.window = window;
    }

    /**
     * Sets the bounds of the window
     *
     * @param windowBounds the bounds you desire to set for the window
     */
    public void setWindowBounds(Rectangle windowBounds) {
        if(!ObjectUtils.isEqual(windowBounds, this.windowBounds)) {
            Rectangle oldBounds = this.windowBounds;
            this.windowBounds = windowBounds;
            firePropertyChangeEvent("windowBounds", oldBounds, this.windowBounds);
        }
    }

    /**
     * Returns the bounds of the window
     *
     * @return the bounds of the window
     */
    public Rectangle getWindowBounds() {
        return windowBounds;
    }

    // wrapped javascript methods

    /**
     * The document object assigned to this window (read-only)
     *
     * @return the document object
     */
    public Scriptable jsGet_document() {
        return getJavaScriptContext().getDocumentWrapper();
    }

    /**
     * Returns whether the frame or window is closed
     *
     * @return whether the frame or window is closed
     */
    public boolean jsGet_closed() {
        return false;
    }
    /**
     * This property must not be used, it's here only for the sake of completeness.
     *
     * @param isClosed whatever is passed, this is ignored
     */
    public void jsSet_closed(boolean isClosed) {}

    /**
     * This call has no effect.
     *
     * @return an empty string all times
     */
    public String jsGet_defaultStatus() {
        return "";
    }
    /**
     * This call has no effect
     *
     * @param status this parameter is ignored
     */
    public void jsSet_defaultStatus(String status) {}

    /**
     * The name of the frame or the window (read-only)
     *
     * @return the name of the frame or the window
     */
    public String jsGet_name() {
        return "WindowName";
    }
    /**
     * This call has no effect
     *
     * @param name this parameter is ignored
     */
    public void jsSet_name(String name) {}

    /**
     * Returns the outer height of the window.
     *
     * @return the outer height of the window.
     */
    public int jsGet_outerHeight() {
        return windowBounds == null ? 0 : windowBounds.height;
    }
    /**
     * Sets the outer height of the window
     *
     * @param outerHeight the outer height of the window
     */
    public void jsSet_outerHeight(int outerHeight) {
        if(getJavaScriptContext().getAllowWindowResizing()) {
            if(windowBounds == null || outerHeight != windowBounds.height) {
                Rectangle rec = new Rectangle();
                rec.height = outerHeight;
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.y = windowBounds.y;
                    rec.width = windowBounds.width;
                }
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Gets the outer width of the window
     *
     * @return the outer width of the window
     */
    public int jsGet_outerWidth() {
        return windowBounds == null ? 0 : windowBounds.width;
    }
    /**
     * Sets the outer width of the window
     *
     * @param outerWidth the desired outer width of the window
     */
    public void jsSet_outerWidth(int outerWidth) {
        if(getJavaScriptContext().getAllowWindowResizing()) {
            if(windowBounds == null || outerWidth != windowBounds.width) {
                Rectangle rec = new Rectangle();
                rec.width = outerWidth;
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.y = windowBounds.y;
                    rec.height = windowBounds.height;
                }
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Returns an object representing the physical screen (read-only)
     *
     * @return an object representing the physical screen
     */
    public ScriptScreen jsGet_screen() {
        return getJavaScriptContext().getScreenWrapper();
    }

    /**
     * The x-coordinate of the window relative to the screen on the left
     *
     * @return the x-coordinate of the window relative to the screen on the left
     */
    public int jsGet_screenX() {
        return windowBounds == null ? 0 : windowBounds.x;
    }
    /**
     * Sets the screen X coordinate of the window
     *
     * @param screenX the desired screen X coordinate of the window
     */
    public void jsSet_screenX(int screenX) {
        if(getJavaScriptContext().getAllowWindowMoving()) {
            if(windowBounds == null || screenX != windowBounds.x) {
                Rectangle rec = new Rectangle();
                rec.x = screenX;
                if(windowBounds != null) {
                    rec.y = windowBounds.y;
                    rec.width = windowBounds.width;
                    rec.height = windowBounds.height;
                }
                setWindowBounds(rec);
            }
        }
    }

    /**
     * The y-coordinate of the window relative to the screen at the top
     *
     * @return the y-coordinate of the window relative to the screen at the top
     */
    public int jsGet_screenY() {
        return windowBounds == null ? 0 : windowBounds.y;
    }
    /**
     * Sets the screen Y coordinate of the window
     *
     * @param screenY the desired screen Y coordinate of the window
     */
    public void jsSet_screenY(int screenY) {
        if(getJavaScriptContext().getAllowWindowMoving()) {
            if(windowBounds == null || screenY != windowBounds.y) {
                Rectangle rec = new Rectangle();
                rec.y = screenY;
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.width = windowBounds.width;
                    rec.height = windowBounds.height;
                }
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Reference to the current window (read-only)
     *
     * @return a reference to the current window
     */
    public ScriptWindow jsGet_self() {
        return this;
    }

    /**
     * Displays a modal dialog box containing a specified message and an OK button
     *
     * @param message the message to display in the dialog, as a String
     */
    public void jsFunction_alert(String message) {
        JOptionPane.showMessageDialog(window, message, "Alert", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Displays a modal dialog box with a specified message along with Yes and No
     * buttons
     *
     * @param message the message to display in the dialog, as a String
     * @return returns true if the user clicks Yes, false otherwise
     */
    public boolean jsFunction_confirm(String message) {
        int response = JOptionPane.showConfirmDialog(window, message, "Confirm", JOptionPane.YES_NO_OPTION);
        return (response == JOptionPane.YES_OPTION);
    }

    /**
     * Displays a modal dialog box containing a specified message as well as an input field
     * where the user can type a response
     *
     * @param message the message to display in the dialog, as a String
     * @param defaultValue represents the default value that should initially be displayed
     * as the input value when the dialog opens
     * @return returns the value typed in the input field
     */
    public String jsFunction_prompt(String message, String defaultValue) {
        return JOptionPane.showInputDialog(window, message, defaultValue);
    }

    /**
     * Moves the current window by a specified amount
     *
     * @param deltaX the amount for the window to move horizontally, in pixels
     * @param deltaY the amount for the window to move vertically, in pixels
     */
    public void jsFunction_moveBy(int deltaX, int deltaY) {
        if(getJavaScriptContext().getAllowWindowMoving()) {
            if(deltaX != 0 || deltaY != 0) {
                Rectangle rec = new Rectangle();
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.y = windowBounds.y;
                    rec.width = windowBounds.width;
                    rec.height = windowBounds.height;
                }
                rec.x += deltaX;
                rec.y += deltaY;
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Moves the current window to a specified x, y location
     *
     * @param x the x coordinate from the upper-left corner of the screen to which the
     * window will be moved
     * @param y the y coordinate from the upper-left corner of the screen to which the
     * window will be moved
     */
    public void jsFunction_moveTo(int x, int y) {
        if(getJavaScriptContext().getAllowWindowMoving()) {
            if(windowBounds == null || x != windowBounds.x || y != windowBounds.y) {
                Rectangle rec = new Rectangle();
                if(windowBounds != null) {
                    rec.width = windowBounds.width;
                    rec.height = windowBounds.height;
                }
                rec.x = x;
                rec.y = y;
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Resizes the current window by a specified amount
     *
     * @param deltaX the amount for the window to be resized horizontally, in pixels
     * @param deltaY the amount for the window to be resized vertically, in pixels
     */
    public void jsFunction_resizeBy(int deltaX, int deltaY) {
        if(getJavaScriptContext().getAllowWindowResizing()) {
            if(deltaX != 0 || deltaY != 0) {
                Rectangle rec = new Rectangle();
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.y = windowBounds.y;
                    rec.width = windowBounds.width;
                    rec.height = windowBounds.height;
                }
                rec.width += deltaX;
                rec.height += deltaY;
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Resizes the current window to a specified width and height
     *
     * @param width the width to which the window will be resized, in pixels
     * @param height the height to which the window will be resized, in pixels
     */
    public void jsFunction_resizeTo(int width, int height) {
        if(getJavaScriptContext().getAllowWindowResizing()) {
            if(windowBounds == null || width != windowBounds.width || height != windowBounds.height) {
                Rectangle rec = new Rectangle();
                if(windowBounds != null) {
                    rec.x = windowBounds.x;
                    rec.y = windowBounds.y;
                }
                rec.width = width;
                rec.height = height;
                setWindowBounds(rec);
            }
        }
    }

    /**
     * Evaluates the expression in the expression argument once the amount of time
     * specified by the msec argument has elapsed, replacing any pending timeout
     *
     * @param expression the expression to evaluate
     * @param msec the number of milliseconds to wait
     */
    public void jsFunction_setTimeout(String expression, int msec) {
        timer.cancel();
        timer.schedule(msec, expression);
    }

    /**
     * Evaluates the expression in the expression argument each time the amount of time
     * specified by the msec argument has elapsed
     *
     * @param expression the expression to evaluate
     * @param msec the number of milliseconds to wait
     * @return the interval ID for later cancellation
     */
    public Object jsFunction_setInterval(String expression, int msec) {
        ScriptTimer newTimer = new ScriptTimer();
        Integer newId = new Integer(nextIntervalId++);
        intervals.put(newId, newTimer);
        newTimer.schedule(msec, expression);
        return newId;
    }

    /**
     * Cancels the interval with the specified ID
     *
     * @param intervalId the ID for the interval
     */
    public void jsFunction_clearInterval(Object intervalId) {
        ScriptTimer existingTimer = (ScriptTimer)intervals.remove(intervalId);
        if(existingTimer != null) {
            existingTimer.cancel();
        }
    }

    private class ScriptTimer extends Timer {

        private boolean scheduled = false;
        private TimeoutEntry entry = null;
        private String script = null;

        public ScriptTimer() {
            super(0, null);
            addActionListener(new ActionHandler());
        }

        public void schedule(int msec, String script) {
            if(!scheduled) {
                setInitialDelay(msec);
                setDelay(msec);
                entry = new TimeoutEntry("XHTML Timeout", msec);
                this.script = script;
                getJavaScriptContext().getTimerList().add(entry);
                start();
                scheduled = true;
            }
        }
        public void cancel() {
            if(scheduled) {
                stop();
                getJavaScriptContext().getTimerList().remove(entry);
                entry = null;
                script = null;
                scheduled = false;
            }
        }

        private class ActionHandler implements ActionListener {

            public void actionPerformed(ActionEvent e) {
                String script = ScriptTimer.this.script;
                if(!isRepeats()) cancel();
                getJavaScriptContext().executeScript(null, script);
            }
        }
    }
}
