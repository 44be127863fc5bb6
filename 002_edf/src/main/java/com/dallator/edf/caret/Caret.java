/*
 * Keeps a caret over the styled view of an XML document: a dot, an optional mark and a list of
 * selected ranges. It paints itself as a blinking bar or a dashed line and notifies caret
 * listeners when these change. setComponent attaches listeners to the component, its view root and
 * a page scroller, then creates the SelectionManager and MainNavigator. It then calls setDocument,
 * which creates the blink timer and puts the dot at the document start. The move and select
 * overloads turn their arguments into boundaries or a SelectionDescriptor and end in the
 * eight-argument select, which records changes, updates the highlight, scrolls and fires events.
 * While autoUpdate is off, select only stores the request as pending, and ModifiedListener puts
 * the dot back by text index after the view tree is modified.
 */
package com.dallator.edf.caret;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.ListenerList;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Paintable;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupEvent;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupListener;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.AbstractTextColorAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;
import com.dallator.xml.core.view.css.selection.StyleRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class Caret extends BeanObject implements Paintable {
    /**
     * Colors are read once from the platform's text field defaults through SwingToolkit and serve
     * as the initial values of color, selectionColor and selectionBackgroundColor.
     */
    public static final Color DEFAULT_COLOR = SwingToolkit.getDefaultTextFieldColor("caretForeground");
    public static final Color FOREGROUND = SwingToolkit.getDefaultTextFieldColor("selectionForeground");
    public static final Color BACKGROUND = SwingToolkit.getDefaultTextFieldColor("selectionBackground");
    /**
     * Smallest caret height in view units before zoom; computeCaretRectangle pads the rectangle up
     * to this value.
     */
    private static int minimumHeight = 4;
    private static final int defaultBlinkDelay = 500;
    /**
     * One stateless handler is shared by all carets; it only casts the listener and event and
     * calls caretUpdate.
     */
    private static final CaretUpdateHandler caretUpdateHandler = new CaretUpdateHandler();
    private JXMLComponent component;
    private XMLEditorKit editorKit;
    /**
     * Caret thickness; setWidth never stores less than 1, and computeCaretRectangle uses it
     * without scaling by zoom.
     */
    private int width = 2;
    /**
     * Last height computed by computeCaretRectangle, before zoom is applied; it starts at
     * minimumHeight.
     */
    private int height = minimumHeight;
    private boolean dashed;
    /**
     * When false, select stores its arguments in the pending fields instead of applying them.
     */
    private boolean autoUpdate = true;
    /**
     * Created in setComponent and set to null when the component is detached; almost every
     * navigation method checks it for null before use.
     */
    SelectionManager selectionManager;
    MainNavigator mainNavigator;
    private int blinkDelay = defaultBlinkDelay;
    /**
     * Blink phase: BlinkTimerListener toggles it on each tick, and select and prompt force it back
     * to true so the caret shows at once after a change.
     */
    private boolean visible;
    /**
     * One of the DOT_* constants, used while the component has focus; inactivePolicy applies when
     * it has none, and isPaintable only checks either one against DOT_NONE.
     */
    private int activePolicy = DOT_BLINK;
    private int inactivePolicy = DOT_NONE;
    private Color color = DEFAULT_COLOR;
    private Color selectionColor = FOREGROUND;
    private Color selectionBackgroundColor = BACKGROUND;
    /**
     * View root of the current component, cached in setComponent because listeners and the
     * selection style range are registered on it and must be removed from the same object.
     */
    private ViewRoot viewRoot;
    /**
     * Registered last with the view root's style range manager; select gives it a new
     * SelectionModel each time the selection changes, and this is how selected text gets
     * highlighted.
     */
    private StyleRange selectionStyleRange;

    private ModifiedListener modifiedListener;
    private ComponentFocusListener focusListener;
    private ComponentViewportListener viewportListener;
    private ComponentZoomListener zoomListener;
    private ComponentDocumentListener documentListener;
    private ComponentEnabledListener enabledListener;
    private PageScrollerListenerImpl pageScrollerListener;
    private PageScroller pageScroller;
    private PSVIDocumentImplExt document;
    private UndoGroupListener undoGroupListener;
    private Timer blinkTimer;
    private BlinkTimerListener blinkTimerListener;
    /**
     * caretTypeListeners are told only when the caret type changes; caretListeners are told on
     * every change of dot, mark or selection.
     */
    private ListenerList caretTypeListeners = new ListenerList();
    private ListenerList caretListeners = new ListenerList();

    /**
     * While false, isSameBoundary reports every pair of boundaries as different, so the next
     * select adopts its values even when they equal the current ones. It is cleared when a view
     * modification starts or autoUpdate is toggled, and set again after a select that changed
     * something.
     */
    boolean modelIsValid;
    /**
     * Caret position; null means no caret. The mark is the fixed end used when a selection is
     * extended.
     */
    private BoxViewBoundary dot;
    /**
     * Lazily filled by getDotBlock and reset to null whenever the dot changes.
     */
    private Block dotBlock;
    /**
     * Text index of the dot, saved when the dot is set. reselectSavedDot uses it after the dot's
     * box has been removed, because the old boundary can no longer be resolved then.
     * Integer.MIN_VALUE stands for no dot.
     */
    private int dotIndex = Integer.MIN_VALUE;
    private BoxViewBoundary mark;
    /**
     * Either null or an array that holds at least one non-collapsed range, because
     * validateSelection drops any list without one.
     */
    private BoundaryContainer[] selection;
    private int selectionType = SELECTION_TYPE_DEFAULT_VALUE;

    private int caretType = CARET_TYPE_NONE;
    /**
     * Pending fields hold the latest select request made while autoUpdate was off; a later request
     * overwrites an earlier one.
     */
    private boolean hasPendingSelection;
    private BoxViewBoundary pendingDot;
    private BoxViewBoundary pendingMark;
    private BoundaryContainer[] pendingSelection;
    private int pendingSelectionType;
    private boolean focused;
    /**
     * Caret rectangle in component coordinates after zoom; null when there is no dot or no
     * laid-out view. It is used for painting, repainting and scrolling.
     */
    private Rectangle caretRectangle;
    /**
     * Created on first use by getWordBreakIterator and then reused.
     */
    private BreakIterator wordBreakIterator;
    /**
     * Color passed to setXORMode when painting; null paints without XOR.
     */
    private Color xorMode = Color.WHITE;

    public Caret() {
    }

    public Caret(JXMLComponent component) {
        setComponent(component);
    }

    /**
     * Detaches everything from the old component, attaches to the new one, then fires a
     * "component" property change. Each phase is wrapped in a catch that prints the exception, so
     * a failure part way through does not stop the component field from being replaced.
     */
    public void setComponent(JXMLComponent component) {
        if (!SystemToolkit.objectEquals(component, this.component)) {
            if (this.component != null) {
                try {
                    // The document is dropped first, while viewRoot, the selection style range and
                    // the page scroller still exist, because the clear() inside setDocument runs a
                    // select that uses all three.
                    setDocument(null);
                    viewRoot
                        .getStyleRangeManager()
                        .removeStyleRange(selectionStyleRange);
                    selectionStyleRange = null;
                    viewRoot.removeBoxModifiedListener(modifiedListener);
                    modifiedListener = null;
                    viewRoot = null;
                    selectionManager = null;
                    mainNavigator = null;
                    this.component.removePropertyChangeListener("document",
                        documentListener);
                    documentListener = null;
                    this.component.removeFocusListener(focusListener);
                    focusListener = null;
                    this.component
                        .getScrollableSupport()
                        .removeViewportChangeListener(viewportListener);
                    viewportListener = null;
                    this.component.removePropertyChangeListener("zoom",
                        zoomListener);
                    zoomListener = null;
                    this.component.removePropertyChangeListener("enabled",
                        enabledListener);
                    enabledListener = null;
                    pageScroller.removePageScrollerListener(pageScrollerListener);
                    pageScrollerListener = null;
                    pageScroller.setComponent(null);
                    pageScroller = null;
                    this.component.getPaintSupport().removePaintable(this);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The previous component is kept only to be the old value of the property change
            // event.
            JXMLComponent previousComponent = this.component;
            this.component = component;

            if (this.component != null) {
                try {
                    viewRoot = this.component.getViewRoot();
                    // A new style range is made for each component and added as the last style
                    // range of that component's view root.
                    selectionStyleRange = new SelectionStyleRange();
                    viewRoot
                        .getStyleRangeManager()
                        .addLastStyleRange(selectionStyleRange);

                    modifiedListener = new ModifiedListener();
                    viewRoot.addBoxModifiedListener(modifiedListener);

                    documentListener = new ComponentDocumentListener();
                    this.component.addPropertyChangeListener("document",
                        documentListener);

                    focusListener = new ComponentFocusListener();
                    this.component.addFocusListener(focusListener);

                    viewportListener = new ComponentViewportListener();
                    this
                        .component
                        .getScrollableSupport()
                        .addViewportChangeListener(viewportListener);

                    zoomListener = new ComponentZoomListener();
                    this.component.addPropertyChangeListener("zoom",
                        zoomListener);

                    enabledListener = new ComponentEnabledListener();
                    this.component.addPropertyChangeListener("enabled",
                        enabledListener);

                    // The page scroller carries out page up and down; its listener gets this caret
                    // so it can move or select once a scroll is done.
                    pageScroller = new PageScroller(this.component);
                    pageScrollerListener = new PageScrollerListenerImpl(this);
                    pageScroller.addPageScrollerListener(pageScrollerListener);

                    // SelectionManager has to exist before setDocument below, because
                    // moveDocumentStart does nothing while selectionManager is null; MainNavigator
                    // wraps it for the select-style navigation.
                    selectionManager = new SelectionManager(this);

                    mainNavigator = new MainNavigator(selectionManager);

                    this.component.getPaintSupport().addPaintable(this);

                    // A document the component already shows is taken over at once; later ones
                    // arrive through the document listener.
                    setDocument(this.component.getDocument());
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            firePropertyChange("component", previousComponent, this.component);
        }
    }

    public JXMLComponent getComponent() {
        return component;
    }

    public void setEditorKit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }

    /**
     * Replaces the document only when it differs. For the old document it stops and drops the
     * blink timer, removes the undo listener and clears the selection. For the new one it
     * registers the undo listener, creates a timer with the current blinkDelay and moves to the
     * document start.
     */
    final void setDocument(PSVIDocumentImplExt document) {
        if (!SystemToolkit.objectEquals(document, this.document)) {
            if (this.document != null) {
                // The timer is thrown away rather than reused; the new document gets a new one
                // built with the current blinkDelay.
                blinkTimer.removeActionListener(blinkTimerListener);
                blinkTimerListener = null;
                blinkTimer.stop();
                blinkTimer = null;
                this.document
                    .getUndoableEditManager()
                    .removeUndoableEditGroupListener(undoGroupListener);
                // The undo listener object is kept when switching straight to another document,
                // and dropped only when the caret is left without one.
                if (document == null) {
                    undoGroupListener = null;
                }
                // clear() runs before this.document changes, because select ignores calls while
                // there is no document; listeners are thus told that dot and selection went away.
                clear();
            }

            this.document = document;

            if (this.document != null) {
                if (undoGroupListener == null) {
                    undoGroupListener = new UndoGroupListener();
                }
                this.document
                    .getUndoableEditManager()
                    .addUndoableEditGroupListener(undoGroupListener);
                blinkTimerListener = new BlinkTimerListener();
                // The timer is only created here. moveDocumentStart leads through select to
                // updateBlinkTimer, which starts it if the component is focused and there is a dot
                // without a selection.
                blinkTimer = new Timer(blinkDelay, blinkTimerListener);
                moveDocumentStart();
            }
        }
    }

    private boolean hasDocument() {
        return document != null;
    }

    /**
     * Stores at least 1, so setWidth(0) or setWidth(-3) both give width 1. It recomputes the
     * rectangle and repaints the union of old and new areas, so a wider old caret is erased as
     * well.
     */
    public void setWidth(int width) {
        int max = Math.max(1, width);
        if (max != this.width) {
            this.width = max;
            Rectangle previousRectangle = caretRectangle;
            caretRectangle = computeCaretRectangle();
            // Only the rectangle is repainted, and only when both rectangles exist and the
            // component is set; otherwise the new width shows on the next paint.
            if (caretRectangle != null
                    && previousRectangle != null
                    && component != null) {
                component
                    .repaint(previousRectangle.union(caretRectangle));
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setColor(Color color) {
        if (!SystemToolkit.objectEquals(color, this.color)) {
            this.color = color;
            repaint();
        }
    }

    public Color getColor() {
        return color;
    }

    public void setSelectionColor(Color selectionColor) {
        if (!SystemToolkit.objectEquals(selectionColor, this.selectionColor)) {
            this.selectionColor = selectionColor;
            repaint();
        }
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionBackgroundColor(Color selectionBackgroundColor) {
        if (!SystemToolkit.objectEquals(selectionBackgroundColor,
            this.selectionBackgroundColor)) {
            this.selectionBackgroundColor = selectionBackgroundColor;
            repaint();
        }
    }

    public Color getSelectionBackgroundColor() {
        return selectionBackgroundColor;
    }

    /**
     * Switching dashed mode calls prompt, which restarts the blink cycle and repaints when the
     * timer is running.
     */
    public void setDashed(boolean dashed) {
        if (dashed != this.dashed) {
            this.dashed = dashed;
            prompt();
        }
    }

    public boolean isDashed() {
        return dashed;
    }

    /**
     * Toggling invalidates the model, so the next select treats all values as changed. When
     * updates are turned back on with a stored request, that request is applied once with
     * scrolling and all update flags on, and the pending fields are reset.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        if (autoUpdate != this.autoUpdate) {
            this.autoUpdate = autoUpdate;

            modelIsValid = false;

            if (this.autoUpdate && hasPendingSelection) {
                hasPendingSelection = false;
                try {
                    // The pending dot is resolved again from its container and offset, since the
                    // layout may have changed while updates were off; the pending mark and list
                    // are used as stored.
                    BoxViewBoundary boundary = null;
                    if (pendingDot != null) {
                        boundary =
                            getBoxViewBoundary(pendingDot.getContainer(),
                                pendingDot.getOffset());
                    }
                    select(boundary, pendingMark, pendingSelection, true, true,
                        true, true, pendingSelectionType);
                }
                catch (Throwable e) {
                    // A failure while applying the pending request is logged through the component
                    // rather than thrown, and the pending fields below are reset anyway.
                    if (component != null) {
                        component.getLog().throwable(e);
                    }
                }

                pendingDot = null;
                pendingMark = null;
                pendingSelection = null;
                pendingSelectionType = SELECTION_TYPE_DEFAULT_VALUE;
            }
        }
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A focus change forces the caret visible and repaints, so it shows at once whatever the blink
     * phase was, then starts or stops blinking for the new state.
     */
    private void setFocused(boolean focused) {
        if (focused != this.focused) {
            this.focused = focused;
            visible = true;
            repaint();
            updateBlinkTimer();
        }
    }

    public void setActivePolicy(int activePolicy) {
        if (activePolicy != this.activePolicy) {
            this.activePolicy = activePolicy;
            repaint();
        }
    }

    public int getActivePolicy() {
        return activePolicy;
    }

    public void setInactivePolicy(int inactivePolicy) {
        if (inactivePolicy != this.inactivePolicy) {
            this.inactivePolicy = inactivePolicy;
            repaint();
        }
    }

    public int getInactivePolicy() {
        return inactivePolicy;
    }

    /**
     * A running timer gets both its first delay and its period changed; a timer created later by
     * setDocument reads the field.
     */
    public void setBlinkDelay(int blinkDelay) {
        if (blinkDelay != this.blinkDelay) {
            this.blinkDelay = blinkDelay;
            if (blinkTimer != null) {
                blinkTimer.setInitialDelay(this.blinkDelay);
                blinkTimer.setDelay(this.blinkDelay);
            }
        }
    }

    public int getBlinkDelay() {
        return blinkDelay;
    }

    /**
     * Blinking runs only with a document, focus and a dot without a selection. restart is called
     * only when the timer is stopped, so repeated calls do not reset the blink phase.
     */
    private void updateBlinkTimer() {
        if (blinkTimer != null) {
            if (hasDocument() && focused && hasDot() && !hasSelection()) {
                if (!blinkTimer.isRunning()) {
                    blinkTimer.restart();
                }
            } else {
                if (blinkTimer.isRunning()) {
                    blinkTimer.stop();
                }
            }
        }
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Compares by identity, so passing a distinct but equal Color still stores it and repaints.
     */
    public void setXORMode(Color xorMode) {
        if (this.xorMode != xorMode) {
            this.xorMode = xorMode;
            repaint();
        }
    }

    public Color getXORMode() {
        return xorMode;
    }

    /**
     * Returns true when the type changed; select uses this to decide whether caretTypeListeners
     * must be told.
     */
    private boolean updateCaretType() {
        int type = computeCaretType();
        if (type != caretType) {
            caretType = type;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A selection outranks a dot: with both, the type is CARET_TYPE_SELECTION.
     */
    private int computeCaretType() {
        if (hasSelection()) {
            return CARET_TYPE_SELECTION;
        } else if (hasDot()) {
            return CARET_TYPE_DOT;
        } else {
            return CARET_TYPE_NONE;
        }
    }

    public int getCaretType() {
        return caretType;
    }

    public boolean hasDot() {
        return dot != null;
    }

    public boolean hasDotOnly() {
        return hasDot() && !hasSelection();
    }

    /**
     * Wraps the internal boundary in a new BoundaryPoint instead of returning the field itself;
     * returns null with no dot.
     */
    public BoundaryPoint getDot() {
        if (dot != null) {
            return new BoundaryPoint(dot);
        } else {
            return null;
        }
    }

    /**
     * Computed fresh from the view character sequence; Integer.MIN_VALUE means there is no dot or
     * no character sequence, while getMarkIndex uses -1 for the same case.
     */
    public int getDotIndex() {
        if (dot != null) {
            ViewCharSequence viewCharSequence =
                viewRoot.getViewCharSequence();
            if (viewCharSequence != null) {
                return viewCharSequence.getFirstIndexForBoundaryPoint(dot);
            }
        }
        return Integer.MIN_VALUE;
    }

    public BoxView getDotBoxView() {
        if (dot != null) {
            return dot.getView();
        } else {
            return null;
        }
    }

    public Point getDotPosition() {
        if (dot != null) {
            return dot.getPosition();
        } else {
            return null;
        }
    }

    /**
     * The block is looked up on demand and cached until the dot changes. If the dot's element is
     * not a Block the cache stays null and the lookup runs again on each call.
     */
    public Block getDotBlock() {
        if (dotBlock == null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement instanceof Block) {
                dotBlock = (Block) dotElement;
            }
        }
        return dotBlock;
    }

    /**
     * False without a dot or when the dot is not inside a Block; otherwise it returns the block's
     * own isSpaceOnly answer.
     */
    public boolean isDotBlockSpaceOnly() {
        if (dot != null) {
            Block dotBlock = getDotBlock();
            return dotBlock != null ? dotBlock.isSpaceOnly() : false;
        } else {
            return false;
        }
    }

    /**
     * The editor kit finds the editable block element around the dot; without an editor kit or a
     * dot this is always null.
     */
    public BoundaryContainer getDotElement() {
        if (dot != null && editorKit != null) {
            return (BoundaryContainer) editorKit
                .getEditableBlockElement(dot);
        } else {
            return null;
        }
    }

    public boolean isDotAtBlockStart() {
        if (dot != null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement != null && dotElement instanceof Block) {
                return ((Block) dotElement).isFirstPosition(dot);
            }
        }
        return false;
    }

    public boolean isDotAtBlockEnd() {
        if (dot != null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement != null && dotElement instanceof Block
                    && ((Block) dotElement).isLastPosition(dot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the element holding the dot is not a Block, i.e. the caret stands on an element
     * rather than inside editable text.
     */
    public boolean isElementDot() {
        if (dot != null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement != null) {
                return !(dotElement instanceof Block);
            }
        }
        return false;
    }

    /**
     * For a non-Block element the dot's direction tells its side: forwards is the element start,
     * and not forwards is the end, in isDotAtElementEnd.
     */
    public boolean isDotAtElementStart() {
        if (dot != null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement != null) {
                return !(dotElement instanceof Block) && dot.isForwards();
            }
        }
        return false;
    }

    public boolean isDotAtElementEnd() {
        if (dot != null) {
            BoundaryContainer dotElement = getDotElement();
            if (dotElement != null) {
                return !(dotElement instanceof Block) && !dot.isForwards();
            }
        }
        return false;
    }

    /**
     * Gives the dot to start navigation from. With no dot but a selection, it takes the selection
     * end opposite the mark, so extension keeps the mark fixed. Without a mark it takes the max
     * end when preferMax is set and the min end otherwise. Example: selection from 5 to 9 with
     * mark at 5 gives min.compareTo(mark) == 0, so the dot is the end at 9.
     */
    BoxViewBoundary getCurrentDot(boolean preferMax) {
        if (dot != null) {
            return dot;
        } else if (selection != null) {
            if (mark != null) {
                BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
                if (minBoundaryPoint.compareTo(mark) >= 0) {
                    return getBoxViewBoundary(getMaxBoundaryPoint());
                } else {
                    return getBoxViewBoundary(minBoundaryPoint);
                }
            } else if (preferMax) {
                return getBoxViewBoundary(getMaxBoundaryPoint());
            } else {
                return getBoxViewBoundary(getMinBoundaryPoint());
            }
        }

        return null;
    }

    public boolean hasMark() {
        return mark != null;
    }

    public BoundaryPoint getMark() {
        if (mark != null) {
            return new BoundaryPoint(mark);
        } else {
            return null;
        }
    }

    public int getMarkIndex() {
        if (mark != null) {
            ViewCharSequence viewCharSequence =
                viewRoot.getViewCharSequence();
            if (viewCharSequence != null) {
                return viewCharSequence.getFirstIndexForBoundaryPoint(mark);
            }
        }
        return -1;
    }

    /**
     * Gives the anchor for extending from point. With a selection it returns the stored mark, or
     * the selection end opposite point: for a range 5 to 9 and point at 9, min 5 is before point,
     * so the mark is at 5. Without a selection it returns a copy of the dot, or the boundary at
     * point itself.
     */
    public BoxViewBoundary getCurrentMark(BoundaryPoint point) {
        if (hasSelection()) {
            if (mark != null) {
                return mark;
            } else if (selection != null) {
                BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
                if (minBoundaryPoint.compareTo(point) >= 0) {
                    return getBoxViewBoundary(getMaxBoundaryPoint());
                } else {
                    return getBoxViewBoundary(minBoundaryPoint);
                }
            }
        }

        if (hasDot()) {
            return new BoxViewBoundary(dot);
        } else {
            return getBoxViewBoundary(point);
        }
    }

    /**
     * A non-null empty array counts as no selection; validateSelection keeps such arrays out of
     * the field anyway.
     */
    public boolean hasSelection() {
        return selection != null && selection.length > 0;
    }

    /**
     * Returns only the first range. With no selection but a dot it returns a collapsed fragment at
     * the dot, so callers always get a range whenever a caret exists.
     */
    public DomFragment getSelection() {
        if (selection != null && selection.length > 0) {
            BoundaryContainer container = selection[0];
            if (container != null) {
                return new DomFragment(container);
            } else {
                return null;
            }
        } else if (dot != null) {
            return new DomFragment(dot, dot);
        } else {
            return null;
        }
    }

    public boolean hasSelectionList() {
        return selection != null && selection.length > 1;
    }

    /**
     * Entries whose range is null stay null in the returned array; no selection at all returns
     * null.
     */
    public DomFragment[] getSelectionList() {
        if (selection != null) {
            int length = selection.length;
            DomFragment[] list = new DomFragment[length];
            for (int i=0; i< length; i++) {
                BoundaryContainer container = selection[i];
                if (container != null) {
                    list[i] = new DomFragment(container);
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Resolves the start point to a view boundary and returns its text index; with no selection
     * and no dot the result is 0.
     */
    public int getSelectionStartIndex() {
        BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
        if (minBoundaryPoint != null) {
            BoxViewBoundary boxViewBoundary =
                getBoxViewBoundary(minBoundaryPoint);
            if (boxViewBoundary != null) {
                return boxViewBoundary.getIndex();
            }
        }
        return 0;
    }

    /**
     * Asks the editor kit's block level iterator for the element at the selection start;
     * getSelectionEndElement passes true as the first flag for the end.
     */
    public BoundaryContainer getSelectionStartElement() {
        if (selection != null && editorKit != null) {
            return editorKit.getBlockLevelIterator().getElement(
                getMinBoundaryPoint(), false, false);
        } else {
            return null;
        }
    }

    public int getSelectionEndIndex() {
        BoundaryPoint maxBoundaryPoint = getMaxBoundaryPoint();
        if (maxBoundaryPoint != null) {
            BoxViewBoundary boxViewBoundary =
                getBoxViewBoundary(maxBoundaryPoint);
            if (boxViewBoundary != null) {
                return boxViewBoundary.getIndex();
            }
        }
        return 0;
    }

    public BoundaryContainer getSelectionEndElement() {
        if (selection != null && editorKit != null) {
            return editorKit.getBlockLevelIterator().getElement(
                getMaxBoundaryPoint(), true, false);
        } else {
            return null;
        }
    }

    /**
     * Cuts the text between the start and end indices out of the component's character sequence.
     * With only a dot both indices are equal, so the result is an empty string.
     */
    public String getSelectedText() {
        if (component != null) {
            ViewCharSequence viewCharSequence =
                component.getViewCharSequence();
            if (viewCharSequence != null) {
                return viewCharSequence
                    .subSequence(getSelectionStartIndex(),
                        getSelectionEndIndex()).toString();
            }
        }
        return "";
    }

    public int getSelectionType() {
        return selectionType;
    }

    public boolean hasWordSelection() {
        return hasSelection() && selectionType == SELECTION_TYPE_WORD;
    }

    /**
     * Only for word selections: it finds the word around the start of the current selection with
     * the word break iterator and returns its range. If no word is found it returns the selection
     * itself.
     */
    public BoundaryContainer getWordSelection() {
        if (selectionType == SELECTION_TYPE_WORD) {
            BoundaryContainer selection = getSelection();
            if (selection != null) {
                ViewCharSequence viewCharSequence =
                    getComponent().getViewCharSequence();
                Span currentWord =
                    StringToolkit
                        .getCurrentWord(viewCharSequence, viewCharSequence
                            .getFirstIndexForBoundaryPoint(selection
                                .getStartBoundaryPoint()),
                            getWordBreakIterator());
                if (currentWord != null) {
                    return viewCharSequence
                        .getBoundaryContainer(currentWord.index,
                            currentWord.getEnd());
                }
            }

            if (hasSelection()) {
                return getSelection();
            }
        }
        return null;
    }

    /**
     * The min point comes from the first range and is marked forwards before it is returned; with
     * no selection the dot itself is returned, not a copy.
     */
    public BoundaryPoint getMinBoundaryPoint() {
        if (hasSelection()) {
            if (selection.length > 0) {
                BoundaryPoint minBoundaryPoint =
                    selection[0].getMinBoundaryPoint();
                minBoundaryPoint.setForwards(true);
                return minBoundaryPoint;
            }
        } else if (hasDot()) {
            return dot;
        }
        return null;
    }

    /**
     * The max point comes from the last range in the list, so for several ranges the list order
     * decides which end this is; otherwise it falls back to the dot.
     */
    public BoundaryPoint getMaxBoundaryPoint() {
        if (hasSelection()) {
            int length = selection.length;
            if (length > 0) {
                return selection[length - 1].getMaxBoundaryPoint();
            }
        }

        if (hasDot()) {
            return dot;
        } else {
            return null;
        }
    }

    public SelectionDescriptor getSelectionDescriptor() {
        return createSelectionDescriptor(dot, mark, selection,
            selectionType);
    }

    /**
     * Unlike getSelectionDescriptor, dot and mark are derived through getCurrentDot and
     * getCurrentMark, so navigation works when the caret has a selection but no dot.
     */
    public SelectionDescriptor getCurrentSelectionDescriptor(boolean preferMax) {
        BoxViewBoundary currentDot = getCurrentDot(preferMax);
        BoxViewBoundary currentMark = getCurrentMark(currentDot);

        return createSelectionDescriptor(currentDot, currentMark, selection,
            selectionType);
    }

    /**
     * Each boundary and each range is copied into a new object, so changing the descriptor does
     * not alter the caret's fields.
     */
    private SelectionDescriptor createSelectionDescriptor(BoxViewBoundary dot,
                                                          BoxViewBoundary mark,
                                                          Range[] ranges,
                                                          int selectionType) {
        SelectionDescriptor descriptor = new SelectionDescriptor();
        if (dot != null) {
            descriptor.setDot(new BoxViewBoundary(dot));
        }
        if (mark != null) {
            descriptor.setMark(new BoxViewBoundary(mark));
        }
        if (ranges != null) {
            int length = ranges.length;
            BoundaryContainer[] containers = new BoundaryContainer[length];
            for (int i=0; i< length; i++) {
                containers[i] = new BoundaryContainer(ranges[i]);
            }
            descriptor.setRangeList(containers);
        }
        descriptor.setSelectionType(selectionType);
        return descriptor;
    }

    /**
     * A point counts as inside only when its nearest boundary lies in some selected range and the
     * point also falls within that boundary's box. A click beside the text whose nearest boundary
     * is selected therefore counts as outside.
     */
    public boolean isInsideSelection(int x, int y) {
        if (hasSelection()) {
            BoxViewBoundary boxViewBoundary =
                selectionManager.getBoxViewBoundary(x, y);
            if (boxViewBoundary != null) {
                return BoundaryContainer.contains(getSelectionList(),
                    boxViewBoundary)
                    && boxViewBoundary.getView().contains(x, y);
            }
        }
        return false;
    }

    public boolean isInsideSelection(Point point) {
        return point != null ? isInsideSelection(point.x, point.y) : false;
    }

    /* Navigation modal functions */
    public void moveUp() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeVerticalDotBoundary(
                getCurrentDot(false), true), true);
        }
    }

    /**
     * Extension goes through MainNavigator with a full descriptor, so the mark and the range list
     * are taken into account, not just the dot.
     */
    public void selectUp() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeVerticalSelection(
                getCurrentSelectionDescriptor(false), true, false));
        }
    }

    public void moveDown() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeVerticalDotBoundary(
                getCurrentDot(true), false), true);
        }
    }

    public void selectDown() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeVerticalSelection(
                getCurrentSelectionDescriptor(true), false, false));
        }
    }

    public void moveLeft() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeHorizontalDotBoundary(
                getCurrentDot(false), true), true);
        }
    }

    public void selectLeft() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(false), true, false, true));
        }
    }

    public void moveRight() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeHorizontalDotBoundary(
                getCurrentDot(true), false), true);
        }
    }

    public void selectRight() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(true), false, false, true));
        }
    }

    /* Word modal functions */
    public void selectWord() {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getWordSelection(getCurrentDot(false)));
        }
    }

    public void selectWord(BoundaryPoint point) {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getWordSelection(point));
        }
    }

    public void selectWord(int x, int y) {
        if (hasDocument() && selectionManager != null) {
            BoxViewBoundary boxViewBoundary =
                selectionManager.getBoxViewBoundary(x, y);
            select(selectionManager.getWordSelection(boxViewBoundary));
        }
    }

    /**
     * moveNextWord and moveWordRight both move forwards through getRelativeWordBoundary but pass a
     * different last flag; movePreviousWord and moveWordLeft are the backward pair.
     */
    public void moveNextWord() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeWordBoundary(
                getCurrentSelectionDescriptor(true), true, false), true);
        }
    }

    public void selectNextWord() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(false), false, true, false));
        }
    }

    public void movePreviousWord() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeWordBoundary(
                getCurrentSelectionDescriptor(false), false, false), true);
        }
    }

    public void selectPreviousWord() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(false), true, true, false));
        }
    }

    public void moveWordLeft() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeWordBoundary(
                getCurrentSelectionDescriptor(false), false, true), true);
        }
    }

    public void selectWordLeft() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(false), true, true, true));
        }
    }

    public void moveWordRight() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeWordBoundary(
                getCurrentSelectionDescriptor(true), true, true), true);
        }
    }

    public void selectWordRight() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeHorizontalSelection(
                getCurrentSelectionDescriptor(false), false, true, true));
        }
    }

    /* Sentence modal functions */
    public void selectSentence() {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getSentenceSelection(getCurrentDot(false)));
        }
    }

    public void selectSentence(int x, int y) {
        if (hasDocument() && selectionManager != null) {
            BoxViewBoundary boxViewBoundary =
                selectionManager.getBoxViewBoundary(x, y);
            select(selectionManager.getSentenceSelection(boxViewBoundary));
        }
    }

    /* Line modal functions */
    public void selectLine() {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getLineSelection(getCurrentDot(false)));
        }
    }

    public void moveLineStart() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalLineBoundary(getCurrentDot(false),
                false), true);
        }
    }

    /**
     * selectBoundary extends from the current mark to the line start, unlike moveLineStart, which
     * collapses the caret there.
     */
    public void selectLineStart() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalLineBoundary(
                getCurrentDot(false), false), true);
        }
    }

    public void moveLineEnd() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalLineBoundary(getCurrentDot(true),
                true), true);
        }
    }

    public void selectLineEnd() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalLineBoundary(getCurrentDot(
                true), true), true);
        }
    }

    /* Block modal functions */
    public void selectBlock() {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getBlockSelection(getCurrentDot(false)));
        }
    }

    public void selectBlock(int x, int y) {
        if (hasDocument() && selectionManager != null) {
            BoxViewBoundary boxViewBoundary =
                selectionManager.getBoxViewBoundary(x, y);
            select(selectionManager.getBlockSelection(boxViewBoundary));
        }
    }

    public void moveNextBlock() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeBlockDotBoundary(
                getCurrentDot(true), false, false), true);
        }
    }

    public void selectNextBlock() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeVerticalSelection(
                getCurrentSelectionDescriptor(true), false, true));
        }
    }

    public void movePreviousBlock() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeBlockDotBoundary(
                getCurrentDot(false), true, true), true);
        }
    }

    public void selectPreviousBlock() {
        if (hasDocument() && selectionManager != null) {
            select(mainNavigator.getRelativeVerticalSelection(
                getCurrentSelectionDescriptor(false), true, true));
        }
    }

    /* Table Cell modal functions */
    public void moveNextTableCell() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeTableCellBoundary(
                getCurrentDot(true), false), true);
        }
    }

    public void movePreviousTableCell() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativeTableCellBoundary(
                getCurrentDot(false), true), true);
        }
    }

    /* Page modal functions */
    public void selectPage() {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getPageSelection(getCurrentDot(false)));
        }
    }

    public void selectPage(int x, int y) {
        if (hasDocument() && selectionManager != null) {
            BoxViewBoundary boxViewBoundary =
                selectionManager.getBoxViewBoundary(x, y);
            select(selectionManager.getPageSelection(boxViewBoundary));
        }
    }

    /**
     * Looks up the page by index in the view root and hands it to the PageBox overload.
     */
    public void moveToPage(int pageIndex, boolean atStart, boolean scroll) {
        if (hasDocument() && selectionManager != null) {
            moveToPage(viewRoot.getPage(pageIndex), atStart, scroll);
        }
    }

    public void moveNextPage() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativePageDotBoundary(getCurrentDot(
                true), false), true);
        }
    }

    public void selectNextPage() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getRelativePageSelectionBoundary(
                getCurrentDot(true), false), true);
        }
    }

    public void movePreviousPage() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getRelativePageDotBoundary(getCurrentDot(
                false), true), true);
        }
    }

    public void selectPreviousPage() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getRelativePageSelectionBoundary(
                getCurrentDot(true), true), true);
        }
    }

    public void movePageStart() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalPageBoundary(getCurrentDot(false),
                true), true);
        }
    }

    public void selectPageStart() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalPageBoundary(
                getCurrentDot(false), true), true);
        }
    }

    public void movePageEnd() {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalPageBoundary(getCurrentDot(true),
                false), true);
        }
    }

    public void selectPageEnd() {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalPageBoundary(
                getCurrentDot(true), false), true);
        }
    }

    /* Selection modal functions */
    public void selectAll() {
        // Select-all does not scroll, so the view stays where it is.
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getDocumentSelection(), false);
        }
    }

    /* Document modal functions */
    public void moveDocumentStart() {
        moveDocumentStart(true);
    }

    /**
     * Also used by setDocument and the enabled listener to put the caret at the start of a
     * document.
     */
    public void moveDocumentStart(boolean scroll) {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalDocumentBoundary(true), scroll);
        }
    }

    public void selectDocumentStart() {
        selectDocumentStart(true);
    }

    public void selectDocumentStart(boolean scroll) {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalDocumentBoundary(true),
                scroll);
        }
    }

    public void moveDocumentEnd() {
        moveDocumentEnd(true);
    }

    public void moveDocumentEnd(boolean scroll) {
        if (hasDocument() && selectionManager != null) {
            move(selectionManager.getLocalDocumentBoundary(false), scroll);
        }
    }

    public void selectDocumentEnd() {
        selectDocumentEnd(true);
    }

    public void selectDocumentEnd(boolean scroll) {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getLocalDocumentBoundary(false),
                scroll);
        }
    }

    /* Misc functions */
    public void moveToPoint(int x, int y) {
        // A hit test may return a whole range list, which is selected as such; otherwise only its
        // dot is used. Neither path scrolls.
        if (hasDocument() && selectionManager != null) {
            SelectionDescriptor atPoint = selectionManager.getAtPoint(x, y);
            if (atPoint != null) {
                if (atPoint.hasRangeList()) {
                    select(atPoint, false);
                } else if (atPoint.hasDot()) {
                    move(atPoint.getDot(), false);
                }
            }
        }
    }

    public void moveToPoint(Point point) {
        if (point != null) {
            moveToPoint(point.x, point.y);
        }
    }

    /**
     * Extends from the current mark to the boundary under the point without scrolling.
     */
    public void selectToPoint(int x, int y) {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getBoxViewBoundary(x, y), false);
        }
    }

    /* Page scrolling */
    public void movePageUp() {
        // The flag tells the page scroller listener whether the scroll it reports moves the caret
        // or extends the selection; PageScroller does the scrolling.
        if (hasDocument()) {
            pageScrollerListener.setSelect(false);
            pageScroller.scroll(true);
        }
    }

    public void movePageDown() {
        if (hasDocument()) {
            pageScrollerListener.setSelect(false);
            pageScroller.scroll(false);
        }
    }

    public void selectPageUp() {
        if (hasDocument()) {
            pageScrollerListener.setSelect(true);
            pageScroller.scroll(true);
        }
    }

    public void selectPageDown() {
        if (hasDocument()) {
            pageScrollerListener.setSelect(true);
            pageScroller.scroll(false);
        }
    }

    public void move(BoundaryPoint point) {
        if (point != null) {
            move(point.getContainer(), point.getOffset());
        }
    }

    public void move(BoundaryPoint point, boolean scroll) {
        if (point != null) {
            move(point.getContainer(), point.getOffset(), scroll);
        }
    }

    /**
     * Resolves a DOM node and offset into a view boundary; this overload always scrolls.
     */
    public void move(Node node, int offset) {
        if (selectionManager != null) {
            move(selectionManager.getCaretDot(node, offset), true);
        }
    }

    public void move(Node node, int offset, boolean scroll) {
        if (selectionManager != null) {
            move(selectionManager.getCaretDot(node, offset), scroll);
        }
    }

    /**
     * Null or empty lists are ignored, and a single range goes through the range overload. For
     * several ranges the dot is resolved from the last range, the mark is null and the whole list
     * becomes the selection of the default type.
     */
    public void select(BoundaryContainer[] list) {
        if (list != null) {
            if (list.length > 0) {
                if (list.length == 1) {
                    select(list[0]);
                } else {
                    Range range = list[list.length - 1];
                    select(selectionManager.getCaretDot(range
                        .getStartContainer(), range.getStartOffset(), range
                        .getEndContainer(), range.getEndOffset(), false,
                        false), null, list, true, true, true, true,
                        SELECTION_TYPE_DEFAULT_VALUE);
                }
            }
        }
    }

    public void select(Node startNode, int startOffset, Node endNode,
                       int endOffset, boolean scroll) {
        if (selectionManager != null) {
            select(selectionManager.getSelection(startNode, startOffset,
                endNode, endOffset, false), scroll);
        }
    }

    public void select(Node startNode, int startOffset, Node endNode,
                       int endOffset) {
        select(startNode, startOffset, endNode, endOffset, true);
    }

    public void select(Range range) {
        if (range != null) {
            select(range.getStartContainer(), range.getStartOffset(), range
                .getEndContainer(), range.getEndOffset());
        }
    }

    public void selectNode(Node node) {
        if (node != null) {
            select(new BoundaryContainer(node));
        }
    }

    public void selectNodes(Node[] nodes) {
        if (nodes != null) {
            int length = nodes.length;
            if (length > 0) {
                BoundaryContainer[] list = new BoundaryContainer[length];
                for (int i=0; i < length; i++) {
                    list[i] = new BoundaryContainer(nodes[i]);
                }
                select(list);
            }
        }
    }

    /**
     * Collection elements are cast to Node in iteration order, and each becomes a range covering
     * that node.
     */
    public void selectNodes(Collection collection) {
        if (collection != null && !collection.isEmpty()) {
            BoundaryContainer[] list =
                new BoundaryContainer[collection.size()];
            Iterator iterator = collection.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Node node = (Node) iterator.next();
                list[i++] = new BoundaryContainer(node);
            }
            select(list);
        }
    }

    /**
     * An empty list model builds an empty array, which select(BoundaryContainer[]) ignores.
     */
    public void selectNodes(ListModel model) {
        if (model != null) {
            int size = model.getSize();
            BoundaryContainer[] list = new BoundaryContainer[size];
            for (int i=0; i < size; i++) {
                Node node = (Node) model.getElementAt(i);
                list[i] = new BoundaryContainer(node);
            }
            select(list);
        }
    }

    public void selectNodeContents(Node node) {
        select(BoundaryContainer.fromNodeContents(node));
    }

    public void select(BoundaryPoint start, BoundaryPoint end) {
        select(start, end, true);
    }

    public void select(BoundaryPoint start, BoundaryPoint end, boolean scroll) {
        if (start != null && end != null) {
            select(start.getContainer(), start.getOffset(), end.getContainer(),
                end.getOffset(), scroll);
        }
    }

    /**
     * Builds the selection from text indices in the view's text layer.
     */
    public void select(int startIndex, int endIndex) {
        if (hasDocument() && selectionManager != null) {
            select(selectionManager.getFromTextLayer(startIndex, endIndex));
        }
    }

    public void select(BoundaryPoint point) {
        if (point != null) {
            select(point.getContainer(), point.getOffset());
        }
    }

    /**
     * Extends from the current mark to the given DOM position and scrolls.
     */
    public void select(Node node, int offset) {
        if (hasDocument() && selectionManager != null) {
            selectBoundary(selectionManager.getCaretDot(node, offset), true);
        }
    }

    private void selectBoundary(BoxViewBoundary boxViewBoundary,
                                boolean scroll) {
        select(selectionManager
            .getMarkedSelection(boxViewBoundary, null), scroll);
    }

    /**
     * All update flags are on with nulls: the dot goes, which also drops the mark, and the
     * selection is emptied.
     */
    public void clear() {
        select(null, null, null, true, true, true, true,
            SELECTION_TYPE_DEFAULT_VALUE);
    }

    public void select(SelectionDescriptor descriptor) {
        select(descriptor, true);
    }

    public void select(SelectionDescriptor descriptor, boolean scroll) {
        if (descriptor != null) {
            select(descriptor.getDot(), descriptor.getMark(), descriptor
                .getRangeList(), true, true, true, scroll, descriptor
                .getSelectionType());
        }
    }

    /**
     * Applies the requested changes to dot, selection and mark, each only if its update flag is
     * set and the value differs. Then it scrolls if asked, restarts blinking, resets the page
     * scroller and fires events. Without a document or component the call does nothing and is not
     * stored as pending.
     */
    public void select(BoxViewBoundary dot, BoxViewBoundary mark,
                       BoundaryContainer[] list, boolean updateDot,
                       boolean updateMark, boolean updateSelection,
                       boolean scroll, int selectionType) {

        if (hasDocument() && component != null) {
            if (isAutoUpdate()) {
                boolean valueChanged = false;
                boolean dotChanged = false;
                boolean selectionChanged = false;

                if (updateDot && !isSameBoundary(dot, this.dot)) {
                    valueChanged = true;
                    dotChanged = true;
                    // The first repaint erases the caret at its old rectangle; the second, after
                    // the rectangle is recomputed, draws it at the new place.
                    repaint();
                    if (dot != null) {
                        this.dot = dot;
                        dotBlock = null;
                        dotIndex = getDotIndex();
                        caretRectangle = computeCaretRectangle();
                        repaint();
                        visible = true;
                    } else {
                        // Removing the dot also removes the mark. The mark step below can still
                        // set a new mark in the same call, since it compares against this cleared
                        // value.
                        this.dot = null;
                        dotBlock = null;
                        dotIndex = Integer.MIN_VALUE;
                        this.mark = null;
                        caretRectangle = null;
                        visible = false;
                    }
                }

                if (updateSelection) {
                    // A list with no non-collapsed range is replaced by null, so a collapsed
                    // selection becomes no selection. The selection type is stored only together
                    // with a changed selection.
                    BoundaryContainer[] validatedSelection =
                        validateSelection(list);
                    if (!SystemToolkit.arrayEquals(validatedSelection,
                        this.selection)) {
                        valueChanged = true;
                        selectionChanged = true;
                        this.selection = validatedSelection;
                        this.selectionType = selectionType;
                        selectionStyleRange
                            .setStyleRanges(new SelectionModel(this.selection));
                    }
                }

                if (updateMark && !isSameBoundary(mark, this.mark)) {
                    valueChanged = true;
                    this.mark = mark;
                }

                // After any change the model counts as valid again, so later selects compare
                // boundaries by value.
                if (valueChanged) {
                    modelIsValid = true;
                }

                // Scrolling happens whenever asked, even if nothing changed, so repeating a
                // command brings a scrolled-away caret back into view.
                if (scroll) {
                    scrollToViewport();
                }

                if (dotChanged || selectionChanged) {
                    updateBlinkTimer();
                    prompt();
                }

                if (valueChanged) {
                    try {
                        pageScroller.reset();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Type listeners are told before general listeners, and only when the caret
                    // type really changed; general listeners hear every change.
                    CaretEvent event =
                        new CaretEvent(this, dotChanged, selectionChanged);

                    if (updateCaretType()) {
                        caretTypeListeners.fireEvent(event, caretUpdateHandler);
                    }
                    caretListeners.fireEvent(event, caretUpdateHandler);
                }
            } else {
                // Only the latest request is kept; it is applied when setAutoUpdate(true) is
                // called.
                hasPendingSelection = true;
                pendingDot = dot;
                pendingMark = mark;
                this.pendingSelection = list;
                pendingSelectionType = selectionType;
            }
        }
    }

    /**
     * While the model is invalid nothing counts as the same. Otherwise two boundaries match only
     * if they are equal and also share view, position and magic position. A dot at the same DOM
     * place but on a moved box therefore counts as changed, and its rectangle is recomputed.
     */
    private boolean isSameBoundary(BoxViewBoundary b0, BoxViewBoundary b1) {
        return modelIsValid
                && (b0 == b1
                        || (b0 != null
                                && b1 != null
                                && b0.equals(b1)
                                && SystemToolkit.objectEquals(
                                    b0.getView(),
                                    b1.getView())
                                && SystemToolkit.objectEquals(
                                    b0.getPosition(),
                                    b1.getPosition())
                                && SystemToolkit.objectEquals(
                                    b0.getMagicPosition(),
                                    b1.getMagicPosition())));
    }

    /**
     * Example: a list holding one collapsed range and one range from 2 to 5 is kept whole,
     * collapsed entry included; a list of only collapsed or null ranges gives null.
     */
    private BoundaryContainer[] validateSelection(BoundaryContainer[] selection) {
        return hasNonCollapsedRange(selection) ? selection : null;
    }

    private boolean hasNonCollapsedRange(Range[] ranges) {
        if (ranges != null) {
            for (int i = 0; i < ranges.length; i++) {
                if (ranges[i] != null && !ranges[i].getCollapsed()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addCaretListener(CaretListener l) {
        addCaretListener(true, l);
    }

    /**
     * general chooses between the list told on every change and the list told only on caret type
     * changes.
     */
    public void addCaretListener(boolean general, CaretListener l) {
        if (general) {
            caretListeners.add(l);
        } else {
            caretTypeListeners.add(l);
        }
    }

    public void removeCaretListener(CaretListener l) {
        removeCaretListener(true, l);
    }

    public void removeCaretListener(boolean general, CaretListener l) {
        if (general) {
            caretListeners.remove(l);
        } else {
            caretTypeListeners.remove(l);
        }
    }

    /**
     * The caret is drawn only in an editable component with a dot and a rectangle. A selection
     * hides it unless it is dashed, and the policy for the current focus state must not be
     * DOT_NONE.
     */
    private boolean isPaintable() {
        return component != null && component.isEditable() && dot != null
                && caretRectangle != null && (!hasSelection() || dashed)
                && (focused && activePolicy != DOT_NONE || !focused
                        && inactivePolicy != DOT_NONE);
    }

    /**
     * Solid mode fills the rectangle, in XOR mode when xorMode is set, so a second paint over the
     * same spot restores the pixels below. Dashed mode draws a dotted vertical line through the
     * rectangle's centre.
     */
    public void paint(Graphics graphics) {
        if (isPaintable() && visible && color != null) {
            Graphics2D graphics2D = (Graphics2D) graphics;
            if (!dashed) {
                graphics2D.setColor(color);
                if (xorMode != null) {
                    graphics2D.setXORMode(xorMode);
                }
                graphics2D.fillRect(caretRectangle.x, caretRectangle.y,
                    caretRectangle.width, caretRectangle.height);
                if (xorMode != null) {
                    graphics2D.setPaintMode();
                }
            } else {
                graphics2D.setColor(color);
                // Without XOR, antialiasing is switched off while the dashes are drawn and the
                // earlier hint is put back afterwards; with XOR the hint is not touched.
                Object antialiasingHint = RenderingHints.VALUE_ANTIALIAS_ON;
                if (xorMode != null) {
                    graphics2D.setXORMode(xorMode);
                } else {
                    antialiasingHint =
                        graphics2D
                            .getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    graphics2D.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                }
                graphics2D.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{1.0f}, 0f));
                // Example: rectangle x=100, y=10, width 2, height 16 with width 2 gives a line at
                // x=101 from y=11 to y=25, inset by width/2 at both ends.
                graphics2D.draw(new Line2D.Float(caretRectangle.x
                        + caretRectangle.width / 2f, caretRectangle.y
                        + width / 2, caretRectangle.x + caretRectangle.width / 2f,
                        caretRectangle.y + caretRectangle.height - width / 2));
                if (xorMode != null) {
                    graphics2D.setPaintMode();
                } else {
                    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingHint);
                }
            }
        }
    }

    /**
     * Does nothing unless the timer is running. Restarting it begins a new blink cycle with the
     * caret shown, so the caret stays solid right after an action.
     */
    public void prompt() {
        if (hasDocument() && blinkTimer != null && blinkTimer.isRunning()) {
            blinkTimer.restart();
            visible = true;
            repaint();
        }
    }

    public void repaint() {
        if (hasDocument() && component != null && caretRectangle != null) {
            component.repaint(caretRectangle);
        }
    }

    /**
     * Scrolls only when the caret is not fully inside the viewport. The target is widened by a
     * third of the viewport width on each side and 1 pixel vertically. Example: viewport width 600
     * and caret x=1000, width 2 give a target at x=800 with width 402.
     */
    public void scrollToViewport() {
        if (component != null && caretRectangle != null) {
            Rectangle viewPortRectangle = component.getViewPortRectangle();
            if (!viewPortRectangle.contains(caretRectangle)) {
                int horizontalMargin = viewPortRectangle.width / 3;
                int verticalMargin = 1;

                Rectangle rectangle = new Rectangle(caretRectangle);
                rectangle.x -= horizontalMargin;
                rectangle.y -= verticalMargin;
                rectangle.width += 2 * horizontalMargin;
                rectangle.height += 2 * verticalMargin;

                component.scrollRectToVisible(rectangle);
            }
        }
    }

    /**
     * h1 is the part above the dot position and h2 the part below. Inline views use the font
     * ascent, at least 1, and descent; block views span from the view's top to its bottom. The
     * result is padded to minimumHeight and then scaled by zoom times the CSS pixel size.
     */
    private Rectangle computeCaretRectangle() {
        if (dot != null && component != null) {
            Point position = dot.getPosition();
            BoxView view = dot.getView();

            if (position != null && view != null && view.getViewRoot() != null) {
                int h1, h2;
                
                if (view.isInline()) {
                    h1 = Math.max(getFontAscent2(), 1);
                    h2 = getFontDescent2();
                }
                else {
                    h1 = Math.max(getFontAscent2(), 1);
                    h2 = getFontDescent2();
                }

                if (!view.isInline()) {
                    h1 = position.y - view.getY();
                    h2 = view.getY() + view.getHeight() - position.y;
                }

                // Example: h1=1, h2=0 gives height 1, so dif=3 and halfDif=1, making h2=1, h1=3
                // and height 4; an odd extra pixel goes above the position.
                height = h1 + h2;
                if (height < minimumHeight) {
                    int dif = minimumHeight - height;
                    int halfDif = dif / 2;
                    h2 += halfDif;
                    h1 += dif - halfDif;
                    height = minimumHeight;
                }

                // The rectangle starts one unit left of the dot position, so a 2-unit caret sits
                // across the boundary.
                Rectangle rectangle =
                    new Rectangle(position.x - 1, position.y - h1, width, height);

                // x, y and height are scaled but the width is not, so caret thickness stays the
                // same at any zoom; height never drops below 1. Example: zoom 2 with a CSS pixel
                // of 1 maps x=99 to 198.
                float zoom = component.getZoom() * viewRoot.getCssPixel(1.0F);
                rectangle.x = Math.round(rectangle.x * zoom);
                rectangle.y = Math.round(rectangle.y * zoom);
                rectangle.height = Math.max(Math.round(rectangle.height * zoom), 1);
                return rectangle;
            }
        }
        return null;
    }

    /**
     * These read the dot view's font metrics and return 0 without a view; callers have already
     * checked that the dot exists.
     */
    private int getFontAscent2() {
        if (dot.getView() != null) {
            return dot.getView().getFontData().getFontAscent();
        }
        return 0;
    }

    private int getFontDescent2() {
        if (dot.getView() != null) {
            return dot.getView().getFontData().getFontDescent();
        }
        return 0;
    }

    private BreakIterator getWordBreakIterator() {
        if (wordBreakIterator == null) {
            wordBreakIterator = BreakIteratorFactory.getWordInstance();
        }
        return wordBreakIterator;
    }

    
    /**
     * Finds the first inline box of the page when before is true, or the last one otherwise, and
     * returns the caret at its start or end; null when the page has no inline box.
     */
    BoxViewBoundary getPageBoundary(PageBox page, boolean before) {
        if (page != null) {
            InlineBoxView inlineBox =
                viewRoot.getCaretToolkit().getInlineBox(page, before);
            if (inlineBox != null) {
                if (before) {
                    return viewRoot.getCaretToolkit().getStartCaret(inlineBox);
                } else {
                    return viewRoot.getCaretToolkit().getEndCaret(inlineBox);
                }
            }
        }
        return null;
    }

    /**
     * Hit-tests the point and returns the text index of the resulting dot, or -1 when nothing is
     * found.
     */
    public int getIndexAtPoint(int x, int y) {
        if (selectionManager != null) {
            SelectionDescriptor atPoint = selectionManager.getAtPoint(x, y);
            if (atPoint != null) {
                BoxViewBoundary dot = atPoint.getDot();
                if (dot != null) {
                    return dot.getIndex();
                }
            }
        }
        return -1;
    }

    public int getIndexAtPoint(Point point) {
        if (point != null) {
            return getIndexAtPoint(point.x, point.y);
        }
        return -1;
    }

    public BoxViewBoundary getBoxViewBoundary(Node node, int offset) {
        return selectionManager.getCaretDot(node, offset);
    }

    public BoxViewBoundary getBoxViewBoundary(BoundaryPoint point) {
        if (point != null) {
            return getBoxViewBoundary(point.getContainer(), point.getOffset());
        } else {
            return null;
        }
    }

    public void move(BoxViewBoundary boundary) {
        move(boundary, true);
    }

    /**
     * The mark is a separate copy of the same boundary, and the list is null, so a move collapses
     * any selection onto the new dot.
     */
    public void move(BoxViewBoundary boundary, boolean scroll) {
        if (boundary != null) {
            select(boundary, new BoxViewBoundary(boundary), null, true, true,
                true, scroll, SELECTION_TYPE_DEFAULT_VALUE);
        }
    }

    /**
     * The page boundary is passed through the selection manager again to get a full caret dot
     * before moving.
     */
    public void moveToPage(PageBox page, boolean atStart, boolean scroll) {
        if (selectionManager != null) {
            move(selectionManager.getCaretDot(getPageBoundary(page, atStart)),
                scroll);
        }
    }

    public void select(BoxViewBoundary start, BoxViewBoundary end) {
        if (start != null && end != null) {
            select(start.getContainer(), start.getOffset(), end.getContainer(),
                end.getOffset());
        }
    }
    
    public StyleRange getSelectionStyleRange() {
        return selectionStyleRange;
    }

    /**
     * The new property value is cast to the document type; setDocument handles the null and equal
     * cases.
     */
    final class ComponentDocumentListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            setDocument((PSVIDocumentImplExt) evt.getNewValue());
        }
    }

    /**
     * Adds a caret state edit to each undo group when it is created, with false, and when it is
     * closed, with true, so the group holds the caret before and after its edits.
     */
    final class UndoGroupListener implements UndoableEditGroupListener {
        public void groupCreated(UndoableEditGroupEvent evt) {
            evt.getManager().getCurrentGroup().addEdit(
                new UndoableCaretState(Caret.this, false));
        }

        public void groupClosed(UndoableEditGroupEvent evt) {
            evt.getManager().getCurrentGroup().addEdit(
                new UndoableCaretState(Caret.this, true));
        }
    }

    /**
     * Exceptions from focus handling are logged through the component instead of being thrown into
     * the AWT event dispatch.
     */
    final class ComponentFocusListener implements FocusListener {
        public void focusGained(FocusEvent evt) {
            try {
                setFocused(true);
            }
            catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
        }

        public void focusLost(FocusEvent evt) {
            try {
                setFocused(false);
            }
            catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
        }
    }

    /**
     * Any viewport change restarts the blink cycle so the caret shows while scrolling.
     */
    final class ComponentViewportListener implements ChangeListener {
        public void stateChanged(ChangeEvent evt) {
            prompt();
        }
    }

    /**
     * Zoom changes the scale used in computeCaretRectangle, so the rectangle is rebuilt; no
     * repaint is issued here.
     */
    final class ComponentZoomListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            try {
                caretRectangle = computeCaretRectangle();
            }
            catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
        }
    }

    /**
     * Enabling puts the caret at the document start; disabling clears dot, mark and selection.
     */
    final class ComponentEnabledListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (component.isEnabled()) {
                moveDocumentStart();
            } else {
                clear();
            }
        }
    }

    /**
     * Colors are read from the caret's fields at the time of each call, so the colour setters show
     * after their repaint with no new style range.
     */
    final class SelectionStyleRange extends StyleRange {
        private Annotator annotator;

        public Color getBackgroundColor(BoxViewNode node) {
            return selectionBackgroundColor;
        }

        /**
         * Generated content keeps the base class relations; every other box uses
         * OVERLAY_RELATIONS.
         */
        protected short[] getOverlayRelations(BoxView boxView) {
            if (boxView.isGeneratedContent()) {
                return super.getOverlayRelations(boxView);
            } else {
                return OVERLAY_RELATIONS;
            }
        }

        protected Color getOverlayColor(BoxView boxView) {
            return selectionBackgroundColor;
        }

        /**
         * One annotator is created on first use and returned for every node.
         */
        public Annotator getAnnotator(BoxViewNode node) {
            if (annotator == null) {
                annotator = new TextAnnotator();
            }
            return annotator;
        }

        final class TextAnnotator extends AbstractTextColorAnnotator {
            protected Color getTextColor() {
                return selectionColor;
            }

            protected Color getBackgroundColor() {
                return selectionBackgroundColor;
            }
        }
    }

    /**
     * Tracks what happened to the dot's box during one view modification. STATE_NONE,
     * STATE_CHANGED and STATE_REMOVED rise in that order, and at the end the dot is placed again
     * by text index.
     */
    final class ModifiedListener implements BoxModifiedListener {
        private static final short STATE_NONE = 0;
        private static final short STATE_CHANGED = 1;
        private static final short STATE_REMOVED = 2;

        private short state = STATE_NONE;
        private boolean treeReleased = false;

        public ModifiedListener() {
        }

        /**
         * Invalidating the model makes the select done in modificationEnd adopt the new boundary
         * and recompute the rectangle, even when the boundary compares equal.
         */
        public void modificationStart() {
            modelIsValid = false;
        }

        public void modificationEnd() {
            // When the whole view tree is released to be built again (a style sheet changed),
            // the dot is selected again after the layout of the new tree.
            if (treeReleased) {
                treeReleased = false;
                return;
            }
            // A removed box can no longer give an index, so the index saved when the dot was set
            // is used; a changed box still gives its current index.
            if (state == STATE_REMOVED) {
                reselectSavedDot();
            } else if (state == STATE_CHANGED) {
                reselectDot();
            }
            state = STATE_NONE;
        }

        public void boxAdded(BoxViewNode node) {
        }

        public void boxChanged(BoxViewNode node) {
            // A change only raises NONE to CHANGED; it never lowers a REMOVED state.
            if (dot != null && node == dot.getView() && state < STATE_CHANGED) {
                state = STATE_CHANGED;
            }
        }

        public void boxRemoved(BoxViewNode node) {
            if (dot != null && node == dot.getView()) {
                state = STATE_REMOVED;
            }
            // Removal of the view root marks the whole tree as released, which makes
            // modificationEnd skip reselection once.
            treeReleased |= node == viewRoot;
        }

        /**
         * Reselects a collapsed position at the dot's current index without scrolling, so layout
         * updates do not move the viewport.
         */
        private void reselectDot() {
            if (selectionManager != null) {
                int index = dot.getIndex();
                SelectionDescriptor atIndex = selectionManager.getFromTextLayer(
                        index, index);
                if (atIndex != null) {
                    select(atIndex.getDot(), atIndex.getMark(), atIndex
                            .getRangeList(), true, true, true, false, atIndex
                            .getSelectionType());
                }
            }
        }

        private void reselectSavedDot() {
            if (selectionManager != null) {
                SelectionDescriptor atIndex = selectionManager.getFromTextLayer(
                        dotIndex, dotIndex);
                if (atIndex != null) {
                    select(atIndex.getDot(), atIndex.getMark(), atIndex
                            .getRangeList(), true, true, true, false, atIndex
                            .getSelectionType());
                }
            }
        }
    }

    /**
     * Casts the listener and event and calls caretUpdate; ListenerList calls it once per
     * registered listener.
     */
    static final class CaretUpdateHandler implements
            ListenerList.SingleParamHandler {
        public void handleEvent(Object listener, Object event) {
            ((CaretListener) listener).caretUpdate((CaretEvent) event);
        }
    }

    /* TIMERS */
    final class BlinkTimerListener implements ActionListener {
        /**
         * Each tick flips visibility and repaints the caret area; with the default 500 ms delay a
         * full on-off cycle takes one second.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                visible = !visible;
                repaint();
            }
            catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
        }
    }

    /**
     * Overlay relations used by SelectionStyleRange for boxes that are not generated content.
     */
    static final short[] OVERLAY_RELATIONS = new short[] { 1 };

    /**
     * Values for activePolicy and inactivePolicy; isPaintable only tests for DOT_NONE.
     */
    public final static int DOT_NONE = 0;
    public final static int DOT_SHOW = 1;
    public final static int DOT_BLINK = 2;

    /**
     * Values returned by getCaretType, as chosen by computeCaretType.
     */
    public final static int CARET_TYPE_NONE = 0;
    public final static int CARET_TYPE_DOT = 1;
    public final static int CARET_TYPE_SELECTION = 2;

    /**
     * Values stored with a selection by select; getWordSelection and hasWordSelection act only on
     * SELECTION_TYPE_WORD.
     */
    public final static int SELECTION_TYPE_NORMAL = 0;
    public final static int SELECTION_TYPE_WORD = 1;
    public final static int SELECTION_TYPE_SENTENCE = 2;
    public final static int SELECTION_TYPE_LINE = 3;
    public final static int SELECTION_TYPE_BLOCK = 4;
    public final static int SELECTION_TYPE_PAGE = 5;
    public final static int SELECTION_TYPE_ALL = 6;

    public final static int SELECTION_TYPE_DEFAULT_VALUE =
        SELECTION_TYPE_NORMAL;
}
