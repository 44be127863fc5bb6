package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * Event management for triggering context menus.<br>
 * Context menu triggers are either any of a set of <i>accelerators
 * </i> (an accelerator is a full key stroke) or a mouse popup trigger.
 */
public class ContextTrigger {
    /**
     * Standard keystroke used to invoke a context menu on Windows, used as an
     * accelerator, if supported. The value is null, if the constant
     * VK_CONTEXT_MENU is not found.
     */
    public static final KeyStroke WINDOWS_CONTEXT_MENU_KEY_STROKE = findContextMenuKey();
    /**
     * Shift+F10 keystroke used for invoking a context menu on Windows; null on
     * other platforms.
     */
    public static final KeyStroke WINDOWS_SHIFT_F10_KEY_STROKE = findShiftF10Key();
    /**
     * the component the trigger listens to
     */
    JXMLComponent component;
    /**
     * Mouse listener that is registered on the component.
     */
    private ComponentMouseListener mouseListener;
    /**
     * Key listener that is registered on the component.
     */
    private ComponentKeyListener keyListener;
    /**
     * the listeners registered to be notified by trigger events.
     */
    private ListenerList triggerListeners;
    /**
     * The list of accelerator keys used for key trigger. Key pressed and key
     * released events are matched against them.
     */
    ArrayList accelerators;

    /**
     * Constructtor.
     */
    public ContextTrigger() {
        // Registers the platform default accelerators.
        this(true);
    }

    /**
     * Constructor that allows to suppress the registration of platform default
     * trigger keys.<br>
     * 
     * @param useDefaults
     *            boolean : <code>true</code> - set default triggers <br>
     *            <code>false</code> - don't set any default triggers
     */
    public ContextTrigger(boolean useDefaults) {
        if (useDefaults) {
            // This calls an overridable method from the constructor, so a subclass override runs
            // before the subclass's own fields are initialised.
            registerPlatformAccelerators();
        }
    }

    /**
     * Adds a new accelerator to the list of context menu trigger keys. If <i>keyStroke
     * </i> is null, it is ignored.
     * 
     * @param keyStroke
     *            KeyStroke : the key to be used as trigger
     */
    public void addAccelerator(KeyStroke keyStroke) {
        if (keyStroke != null) {
            if (accelerators == null) {
                accelerators = new ArrayList();
            }
            // Duplicates are not filtered; adding the same stroke twice needs two removes.
            accelerators.add(keyStroke);
        }
    }

    /**
     * Removes a trigger key from the list of accelerators.
     * 
     * @param keyStroke
     *            KeyStroke : the key stroke to remove
     */
    public void removeAccelerator(KeyStroke keyStroke) {
        if (keyStroke != null && accelerators != null) {
            accelerators.remove(keyStroke);
        }
    }

    /**
     * Removes all registered accelerators from the list of trigger keys.
     */
    public void removeAllAccelerators() {
        if (accelerators != null) {
            accelerators.clear();
        }
    }

    /**
     * Adds the platform defined accelerators to the list of trigger keys. The
     * default implementation takes the Windows context menu keystroke and
     * Shift+F10, if available. Subclasses may override this method in order
     * to support other platforms.
     */
    protected void registerPlatformAccelerators() {
        // Null strokes are skipped by addAccelerator, so on platforms without these keys nothing
        // is added.
        addAccelerator(WINDOWS_CONTEXT_MENU_KEY_STROKE);
        addAccelerator(WINDOWS_SHIFT_F10_KEY_STROKE);
    }

    /**
     * Adds a context trigger listener to the list of listeners, that will be
     * notified, if a trigger event is fired.
     * 
     * @param listener
     *            ContextTriggerListener : the listener
     */
    public void addTriggerListener(ContextTriggerListener listener) {
        if (triggerListeners == null) {
            triggerListeners = new ListenerList();
        }
        triggerListeners.add(listener);
    }

    /**
     * Removes a trigger listener from the list of listeners.
     * 
     * @param listener
     *            ContextTriggerListener : listener to be removed
     */
    public void removeTriggerListener(ContextTriggerListener listener) {
        if (triggerListeners != null) {
            triggerListeners.remove(listener);
        }
    }

    /**
     * Redirects the trigger to a new component. If a component is set while
     * another is already set, then the old component is replaced by the new one.
     * 
     * @param comp
     *            JXMLComponent : the component to listen to
     */
    public void setComponent(JXMLComponent comp) {
        // Setting the same component again is a no-op, which avoids registering the listeners
        // twice.
        if (!SystemToolkit.objectEquals(comp, component)) {
            // unregister listeners from current component
            if (component != null) {
                component.removeMouseListener(mouseListener);
                mouseListener = null;
                component.removeKeyListener(keyListener);
                keyListener = null;
            }
            // set new component
            component = comp;
            // register listeners
            if (component != null) {
                mouseListener = new ComponentMouseListener();
                component.addMouseListener(mouseListener);
                keyListener = new ComponentKeyListener();
                component.addKeyListener(keyListener);
            }
        }
    }

    /**
     * Returns the currently used component.
     * 
     * @return JXMLComponent
     */
    public JXMLComponent getComponent() {
        return component;
    }

    void fireTrigger(ContextTriggerEvent triggerEvent) {
        if (triggerListeners != null) {
            int len = triggerListeners.size();
            if (len > 0) {
                // Listeners are copied first, so a handler that adds or removes listeners does not
                // disturb this loop. One failing listener does not stop the others.
                Object[] listeners = triggerListeners.toArray();
                for (int i = 0; i < len; i++) {
                    try {
                        ((ContextTriggerListener) listeners[i])
                                .handleEvent(triggerEvent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    void reportError(Throwable e) {
        if (component != null) {
            component.getLog().throwable(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "context menu" key, looked up by reflection. If the constant
     * does not exist, the value of the key stroke is null.
     * @return KeyStroke
     */
    private static final KeyStroke findContextMenuKey() {
        try {
            // Looked up by reflection, so the class also loads on runtimes without this constant,
            // which yields null.
            Field f = KeyEvent.class.getField("VK_CONTEXT_MENU");
            if (f == null) return null;
            // Matches on key release (onKeyRelease true) only.
            return KeyStroke.getKeyStroke(f.getInt(null), 0, true);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (Throwable e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a keystroke for Shift+F10 on Windows, that can be used in place of
     * the context menu key; null on other platforms.
     * @return shift + F10
     */
    private static final KeyStroke findShiftF10Key() {
        if (SystemToolkit.isWindows()) {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);
        }
        return null;
    }

    final class ComponentMouseListener extends MouseAdapter {
        /**
         * Evaluates <i>e</i> and fires a trigger event on the component's
         * listeners.
         * 
         * @param e
         *            MouseEvent
         */
        public void mousePressed(MouseEvent e) {
            handlePopup(e);
        }

        /**
         * Evaluates <i>e</i> and fires a trigger event on the component's
         * listeners.
         * 
         * @param e
         *            MouseEvent
         */
        public void mouseReleased(MouseEvent e) {
            handlePopup(e);
        }

        /**
         * Selects the appropriate sub-text at the point and fires a popup event, if popup trigger is active.
         * @param e MouseEvent
         */
        public void handlePopup(MouseEvent e) {
            try {
                // Both press and release are checked because which of them reports the popup
                // trigger differs between platforms.
                if (e.isPopupTrigger() && !e.isConsumed()
                        && component.isInitialized()) {
                    int x = e.getX();
                    int y = e.getY();
                    try {
                        // The selection is updated before listeners are notified, so a menu sees
                        // the clicked location selected. A failure here is logged but the menu
                        // still fires.
                        selectAtPoint(component.normalize(x),
                                component.normalize(y));
                    } catch (Throwable t) {
                        reportError(t);
                    }
                    // The event carries the raw component coordinates, while the selection uses
                    // the normalized ones.
                    fireTrigger(new ContextTriggerEvent(e, component, x, y));
                }
            } catch (Throwable t) {
                reportError(t);
            }
        }

        /**
         * Checks if the event occurred inside the current selection. If yes, then
         * the selection is left as it is. If no, then the previous selection is
         * substituted by the new location, unless the new dot lies in the
         * ranges of the previous selection.
         * 
         * @param x
         *            int
         * @param y
         *            int
         */
        private void selectAtPoint(int x, int y) {
            Caret caret = component.getCaret();
            if (caret != null) {
                // A click inside the current selection keeps it, so the menu acts on the existing
                // selection.
                if (!caret.isInsideSelection(x, y)) {
                    // save selection
                    SelectionDescriptor storedSelection = caret
                            .getSelectionDescriptor();
                    // select text where the point is
                    SelectionDescriptor newSelection = caret
                            .getSelectionManager().getAtPoint(x, y);
                    // Nothing is selected when there is no hit at the point.
                    if (newSelection != null) {
                        BoxViewBoundary newDot = newSelection.getDot();
                        if (storedSelection == null || !BoundaryContainer.contains(storedSelection
                                .getRangeList(), newDot)) {
                            // this selects text only with the point not already in the
                            // old selection
                            caret.select(newSelection, true);
                        }
                    }
                }
            }
        }

    }

    final class ComponentKeyListener extends KeyAdapter {
        /**
         * Checks whether the event matches any of the accelerators. If so, then
         * a trigger event is fired on the listeners of this trigger.
         * 
         * @param e
         *            KeyEvent
         */
        public void keyPressed(KeyEvent e) {
            handleKey(e);
        }

        /**
         * Checks whether the event matches any of the accelerators. If so, then
         * a trigger event is fired on the listeners of this trigger.
         * 
         * @param e
         *            KeyEvent
         */
        public void keyReleased(KeyEvent e) {
            handleKey(e);
        }

        private void handleKey(KeyEvent e) {
            try {
                // A consumed event is ignored, so another handler can suppress the menu.
                if (matchesAccelerator(e) && !e.isConsumed()) {
                    Point p = getPopupLocation();
                    fireTrigger(new ContextTriggerEvent(e, component, p.x, p.y));
                }
            } catch (Throwable t) {
                reportError(t);
            }
        }

        /**
         * Checks if the the event matches any of the accelerators.
         * 
         * @param e
         *            KeyEvent
         * @return boolean
         */
        private boolean matchesAccelerator(KeyEvent e) {
            if (accelerators != null) {
                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
                if (ks != null) {
                    int len = accelerators.size();
                    for (int i=0; i<len; i++) {
                        // KeyStroke equality includes the press/release kind, so a press stroke
                        // will not match a release event.
                        if (ks.equals(accelerators.get(i))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private Point getPopupLocation() {
            if (component != null) {
                // For key triggers the menu is placed at the caret, since no mouse position
                // exists; (10, 10) is the fallback when the caret has no position.
                Point p = component.getCaret().getDotPosition();
                if (p != null) {
                    return component.makeAbsolute(p);
                }
            }
            return new Point(10, 10);
        }

    }
}
