package com.dallator.edf.caret;

import com.dallator.edf.JXMLComponent;

import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Keeps the caret of an editor shown while a window that works on it (a dialog) is open: the
 * window takes the focus from the editor, and the caret's inactive policy, which applies without
 * the focus, is set to {@link Caret#DOT_SHOW} while the window is open. When the window closes,
 * the former policy is put back and the synchronizer lets go of the window; hiding the window
 * counts as closing it.
 */
public class InactivePolicySynchronizer {
    private final Window window;
    private final Caret caret;
    private final boolean focusOnClose;
    private final WindowHandler windowHandler = new WindowHandler();
    private final VisibilityHandler visibilityHandler = new VisibilityHandler();
    private int savedPolicy;
    private boolean active;

    public InactivePolicySynchronizer(Window window, Caret caret) {
        this(window, caret, false);
    }

    /**
     * With focusOnClose, the caret's component gets the focus back when the window closes.
     */
    protected InactivePolicySynchronizer(Window window, Caret caret, boolean focusOnClose) {
        this.window = window;
        this.caret = caret;
        this.focusOnClose = focusOnClose;
        if (window != null && caret != null) {
            window.addWindowListener(windowHandler);
            window.addComponentListener(visibilityHandler);
            if (window.isShowing()) {
                activate();
            }
        }
    }

    public Window getWindow() {
        return window;
    }

    public Caret getCaret() {
        return caret;
    }

    private void activate() {
        if (!active) {
            active = true;
            savedPolicy = caret.getInactivePolicy();
            caret.setInactivePolicy(Caret.DOT_SHOW);
        }
    }

    private void release() {
        window.removeWindowListener(windowHandler);
        window.removeComponentListener(visibilityHandler);
        if (active) {
            active = false;
            caret.setInactivePolicy(savedPolicy);
            JXMLComponent component = caret.getComponent();
            if (focusOnClose && component != null) {
                component.requestFocusInWindow();
            }
        }
    }

    final class WindowHandler extends WindowAdapter {
        public void windowOpened(WindowEvent event) {
            activate();
        }

        public void windowClosed(WindowEvent event) {
            release();
        }
    }

    /**
     * A hidden window counts as closed.
     */
    final class VisibilityHandler extends ComponentAdapter {
        public void componentShown(ComponentEvent event) {
            activate();
        }

        public void componentHidden(ComponentEvent event) {
            release();
        }
    }
}
