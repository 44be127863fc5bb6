/*
 * Applet entry point that hands init, start, stop and destroy to an Editor; destroy also climbs to
 * the top-level container and empties and disposes the whole component tree.
 */
package com.dallator.eong;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JApplet;

public class Main extends JApplet {

    Editor editor = null;

    public Main() {
            // The applet itself takes no focus but is a focus cycle root.
            this.setFocusable(false);
            this.setFocusCycleRoot(true);
    }

    public void init() {
        editor = new Editor(this);
        editor.init();
    }

    public void start() {
        editor.start();
    }

    public void stop() {
        editor.stop();
    }

    public void destroy() {
        editor.destroy();
        editor = null;
        // Starts from the outermost ancestor so the browser-side window holding the applet is
        // disposed too.
        Container c = this;
        while (c.getParent() != null) {
            c = c.getParent();
        }
        disposeRecursively(c);
    }

    /**
     * Recursively removes all children of the given component and disposes windows.
     */
    private void disposeRecursively(Component c) {
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                disposeRecursively(container.getComponent(i));
            }
            container.removeAll();
        }
        if (c instanceof Window) {
            ((Window) c).dispose();
        }
    }

}
