/*
 * Holds the editing cursor (dot), its anchor (mark) and the selected ranges of an XML editing
 * component, and turns navigation and pointer requests into new positions. The public move and
 * select methods ask the selection manager for a Boundary or a selection descriptor. They then
 * feed the eight-argument select, which applies the change, repaints, scrolls, updates blinking
 * and notifies listeners. setComponent wires listeners to the component and its view root, and the
 * "document" listener then calls setDocument, which creates the blink timer and undo hook and
 * moves to the document start. A component must therefore be set before a document can arrive.
 * Box, zoom and focus listeners keep the dot's screen rectangle, position and visibility in line
 * with layout changes.
 */
package com.dallator.edf.caret;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.ListenerList;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.locale.BreakIterators;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.text.TextSpan;
import com.dallator.util.textdraw.ShapePainter;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.undo.DocumentEditListener;
import com.dallator.xml.core.model.dom.undo.LayoutBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.Boundary;
import com.dallator.xml.core.view.css.ContentBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.event.CssModifyListener;
import com.dallator.xml.core.view.css.paint.PaintListener;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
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

import javax.swing.Timer;
import javax.swing.UIManager;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A Caret object represents the cursor and the selection inside a
 * {@link com.dallator.edf.JXMLComponent}.
 */
public class Caret extends BeanObject {
	/**
	 * Read once when the class loads from the look and feel defaults, so later changes to the look
	 * and feel do not reach these constants; the per-instance fields below start from them.
	 */
	public static final Color caretColor = UIManager.getDefaults().getColor("TextPane.caretForeground");
	public static final Color selectionForeground = UIManager.getDefaults().getColor("TextPane.selectionForeground");
	public static final Color selectionBackground = UIManager.getDefaults().getColor("TextPane.selectionBackground");
	/**
	 * Minimum caret height in layout units before zoom scaling; computeBounds pads shorter carets
	 * up to this value.
	 */
	private static int minHeight = 4;
	/**
	 * Default for blinkDelay; each new blink timer is created with the instance's blinkDelay, not
	 * with this constant directly.
	 */
	private static final int blinkRate = UIManager.getDefaults().getInt("TextPane.caretBlinkRate");
	/**
	 * One stateless dispatcher shared by all carets; it only casts each target and event and calls
	 * the listener.
	 */
	private static final ActionRunner notifier = new ActionRunner();
	/**
	 * Display policies used by canPaintCaret; only POLICY_OFF versus any other value is tested
	 * there, and the timer in updateBlink runs whenever the caret is focused, whatever the policy.
	 */
	public static final int POLICY_OFF = 0;
	public static final int POLICY_ON = 1;
	public static final int POLICY_BLINK = 2;
	/**
	 * Caret types derived by computeCaretType: a selection wins over a dot, and no dot and no
	 * selection gives TYPE_NONE.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DOT = 1;
	public static final int TYPE_SELECTION = 2;
	/**
	 * Selection granularities stored in selectionType. SELECTION_NONE shares the value 0 with
	 * SELECTION_CHARACTER, so a comparison cannot tell the two apart.
	 */
	public static final int SELECTION_CHARACTER = 0;
	public static final int SELECTION_WORD = 1;
	public static final int SELECTION_LINE = 2;
	public static final int SELECTION_SENTENCE = 3;
	public static final int SELECTION_BLOCK = 4;
	public static final int SELECTION_PAGE = 5;
	public static final int SELECTION_DOCUMENT = 6;
	public static final int SELECTION_NONE = 0;
	private JXMLComponent component;
	private ViewRoot viewRoot;
	private PaintListener selectionStyle;
	private BoxListener boxListener;
	private FocusHandler focusHandler;
	private ZoomListener zoomListener;
	private DocumentListener2 documentListener;
	private PageScrollListener scrollerListener;
	private PageScroller pageScroller;
	private ValidatingDocument document;
	private UndoListener undoListener;
	private Timer blinkTimer;
	private BlinkListener blinkListener;
	private ListenerList typeListeners = new ListenerList();
	private ListenerList moveListeners = new ListenerList();
	/**
	 * The active end of the caret; null means there is no caret to paint. It is only replaced
	 * inside the core select method, which also resets dotBlock, dotIndex and bounds with it.
	 */
	private Boundary dot;
	/**
	 * Lazily filled cache for getDotBlock; cleared whenever the dot changes so it never refers to
	 * an old block.
	 */
	private BlockRange dotBlock;
	/**
	 * Character index of the dot taken at the last dot change; BoxListener.restoreDotIndex relies
	 * on it after the dot's box was removed, when the dot can no longer report an index itself.
	 * Integer.MIN_VALUE means no dot.
	 */
	private int dotIndex = Integer.MIN_VALUE;
	/**
	 * Anchor from which selections are extended; move sets it to a new Boundary built from the
	 * dot, and clearing the dot clears it too.
	 */
	private Boundary mark;
	/**
	 * Either null or an array holding at least one non-collapsed range (see filterSelections).
	 * getMinBoundaryPoint takes the start of the first entry and getMaxBoundaryPoint the end of
	 * the last, so entries are expected in document order.
	 */
	private DomFragment[] selections;
	private int selectionType = SELECTION_CHARACTER;
	private int caretType = TYPE_NONE;
	/**
	 * Set while auto update is off and a select request arrived; the four pending fields hold only
	 * the most recent request.
	 */
	private boolean pendingUpdate;
	private Boundary pendingDot;
	private Boundary pendingMark;
	private DomFragment[] pendingSelections;
	private int pendingType;
	private boolean focused;
	/**
	 * Caret rectangle in device pixels, recomputed from the dot by computeBounds; null when there
	 * is no dot or no layout location, which also disables painting, repainting and scrolling.
	 */
	private Rectangle bounds;
	private BreakIterator wordBreakIterator;
	private int width = 2;
	/**
	 * Caret height in unscaled layout units, as last computed by computeBounds; the painted height
	 * in bounds is scaled by zoom.
	 */
	private int height = minHeight;
	private boolean dashed;
	private boolean autoUpdate = true;
	/**
	 * Created in setComponent and nulled on detach, so every navigation method checks it;
	 * package-private so helpers in this package can reach it.
	 */
	DefaultSelectionManager selectionManager;
	private int blinkDelay = blinkRate;
	/**
	 * Current blink phase; the blink timer flips it and paint only draws while it is true.
	 */
	private boolean visible;
	private int activePolicy = POLICY_BLINK;
	private int inactivePolicy = POLICY_OFF;
	private Color color = caretColor;
	private Color selectionColor = selectionForeground;
	private Color selectionBackgroundColor = selectionBackground;

	/**
	 * Leaves the caret detached; every navigation method does nothing until a component is set and
	 * that component reports a document.
	 */
	public Caret() {
	}

	/**
	 * Wires the caret to the component at once; see setComponent.
	 */
	public Caret(final JXMLComponent component) {
		setComponent(component);
	}

	/**
	 * Sets the {@link com.dallator.edf.JXMLComponent} which provides this
	 * Caret's context.
	 * 
	 * @param component
	 *            the new context.
	 */
	public void setComponent(final JXMLComponent component) {
		// Setting the current component again does nothing: no rewiring and no property change
		// event.
		if (!ObjectUtils.equals(component, this.component)) {
			if (this.component != null) {
				// Detaches everything added by the attach block below. All steps share one try, so
				// an exception stops the remaining steps and leaves those fields at their old
				// values; the exception is only printed.
				try {
					setDocument(null);
					viewRoot.removeStyleRange(selectionStyle);
					selectionStyle = null;
					viewRoot.removeBoxModifiedListener(boxListener);
					boxListener = null;
					viewRoot = null;
					selectionManager = null;
					this.component.removePropertyChangeListener("document", documentListener);
					documentListener = null;
					this.component.removeFocusListener(focusHandler);
					focusHandler = null;
					this.component.removePropertyChangeListener("zoom", zoomListener);
					zoomListener = null;
					pageScroller.removePageScrollerListener(scrollerListener);
					scrollerListener = null;
					// The scroller is unbound from the component before it is dropped, so it does
					// not keep a reference to the old component.
					pageScroller.setComponent(null);
					pageScroller = null;
				} catch (final Throwable exception) {
					exception.printStackTrace();
				}
			}
			// Kept only to report the old value in the property change event.
			final JXMLComponent oldComponent = this.component;
			this.component = component;
			if (this.component != null) {
				// viewRoot has to be fetched first because the selection style and box listener
				// are registered on it. Nothing here reads the component's current document; the
				// caret only receives one when the component fires a "document" property change.
				try {
					viewRoot = this.component.getViewRoot();
					selectionStyle = new SelectionStyle();
					viewRoot.addStyleRange(selectionStyle);
					boxListener = new BoxListener();
					viewRoot.addBoxModifiedListener(boxListener);
					documentListener = new DocumentListener2();
					this.component.addPropertyChangeListener("document", documentListener);
					focusHandler = new FocusHandler();
					this.component.addFocusListener(focusHandler);
					zoomListener = new ZoomListener();
					this.component.addPropertyChangeListener("zoom", zoomListener);
					pageScroller = new PageScroller(this.component);
					scrollerListener = new PageScrollListener(this);
					pageScroller.addPageScrollerListener(scrollerListener);
					// The selection manager is created last and receives this caret, so it can use
					// the fields assigned above.
					selectionManager = new DefaultSelectionManager(this);
				} catch (final Throwable exception) {
					exception.printStackTrace();
				}
			}
			// Fired after the wiring, so listeners already see the new component's state when they
			// query the caret.
			firePropertyChange("component", oldComponent, this.component);
		}
	}

	/**
	 * Returns the {@link com.dallator.edf.JXMLComponent} which provides this
	 * Caret's context.
	 * 
	 * @return the context.
	 */
	public JXMLComponent getComponent() {
		return component;
	}

	/**
	 * Sets the Caret's {@link ValidatingDocument}.
	 * 
	 * @param document
	 *            the Caret's document.
	 */
	final void setDocument(final ValidatingDocument document) {
		// Setting the same document again is a no-op, so the timer and undo listener are not
		// recreated.
		if (!ObjectUtils.equals(document, this.document)) {
			if (this.document != null) {
				// The old timer is stopped and dropped; every document gets a fresh timer created
				// with the current blinkDelay.
				blinkTimer.removeActionListener(blinkListener);
				blinkListener = null;
				blinkTimer.stop();
				blinkTimer = null;
				this.document.getUndoableEditManager().removeEditListener(undoListener);
				// When switching directly to another document the undo listener instance is kept
				// and registered again below.
				if (document == null) {
					undoListener = null;
				}
				// clear must run while this.document still holds the old document: the core select
				// returns at once without a document, so clearing after the assignment to null
				// would leave the old dot and selection in place.
				clear();
			}
			this.document = document;
			if (this.document != null) {
				// Created on first use or after a detach, then registered with the new document's
				// undoable edit manager.
				if (undoListener == null) {
					undoListener = new UndoListener();
				}
				this.document.getUndoableEditManager().addEditListener(undoListener);
				blinkListener = new BlinkListener();
				// The timer is created stopped; updateBlink starts it only when the caret is
				// focused, has a dot and has no selection.
				blinkTimer = new Timer(blinkDelay, blinkListener);
				// Places the caret at the document start with scrolling; this needs the selection
				// manager, so nothing moves without a component.
				moveDocumentStart();
			}
		}
	}

	/**
	 * Checks, whether this Caret's document is not <code>null</code>.
	 * 
	 * @return true, if a document is set.
	 */
	private boolean hasDocument() {
		return document != null;
	}

	/**
	 * Sets the Caret's width (at least 1) and repaints the affected area.
	 * 
	 * @param width
	 *            the new width.
	 */
	public void setWidth(final int width) {
		// Widths below 1 are raised to 1, so setWidth(0) and setWidth(-5) both give width 1; an
		// unchanged result returns without repainting.
		final int max = Math.max(1, width);
		if (max != this.width) {
			this.width = max;
			final Rectangle previousBounds = this.bounds;
			// The width is part of the caret rectangle, so bounds must be rebuilt before painting.
			this.bounds = computeBounds();
			if (this.bounds != null && previousBounds != null && component != null) {
				// Repainting the union clears the pixels of a wider old caret and draws the new
				// one in one request; nothing is repainted when either rectangle is missing.
				component.repaint(previousBounds.union(this.bounds));
			}
		}
	}

	/**
	 * Returns the Caret's width.
	 * 
	 * @return the width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the Caret's height.
	 * 
	 * @return the height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Sets the Caret's current color.
	 * 
	 * @param color
	 *            the new color.
	 */
	public void setColor(final Color color) {
		// A null color is ignored and the previous color stays.
		if (color != null) {
			this.color = color;
			repaint();
		}
	}

	/**
	 * Returns the Caret's current color.
	 * 
	 * @return the color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the selection color (a.k.a. "selection text color").
	 * 
	 * @param selectionColor
	 *            the new selection color.
	 */
	public void setSelectionColor(final Color selectionColor) {
		// A null value is ignored, so the selection style's fallback to the look and feel default
		// only matters if the initial default was null.
		if (selectionColor != null) {
			this.selectionColor = selectionColor;
			repaint();
		}
	}

	/**
	 * Returns the selection color (a.k.a. "selection text color").
	 * 
	 * @return the selection color.
	 */
	public final Color getSelectionColor() {
		return selectionColor;
	}

	/**
	 * Sets the selection background color (a.k.a. "selection color").
	 * 
	 * @param selectionBackgroundColor
	 *            the new selection background color.
	 */
	public void setSelectionBackgroundColor(final Color selectionBackgroundColor) {
		if (selectionBackgroundColor != null) {
			this.selectionBackgroundColor = selectionBackgroundColor;
			repaint();
		}
	}

	/**
	 * Returns the selection background color (a.k.a. "selection color").
	 * 
	 * @return the selection background color.
	 */
	public final Color getSelectionBackgroundColor() {
		return selectionBackgroundColor;
	}

	/**
	 * Sets, whether the Caret is drawn as a dashed line. A dashed Caret is also
	 * painted while there is a selection.
	 * 
	 * @param dashed
	 *            true, if the Caret is dashed.
	 */
	public void setDashed(final boolean dashed) {
		// prompt only acts while the blink timer runs; otherwise the change appears at the next
		// repaint.
		if (dashed != this.dashed) {
			this.dashed = dashed;
			prompt();
		}
	}

	/**
	 * Checks, whether the Caret is in dashed mode.
	 * 
	 * @return true, the Caret is in dashed mode, false, if not.
	 */
	public boolean isDashed() {
		return dashed;
	}

	/**
	 * Sets, whether the Caret applies position and selection changes
	 * immediately. While disabled, the last requested change is kept and applied
	 * when it is enabled again.
	 * 
	 * @param autoUpdate
	 *            true, for automatic updates, false, for manual updates.
	 */
	public void setAutoUpdate(final boolean autoUpdate) {
		// Only the change from manual back to automatic applies pending work; switching off only
		// stops later select calls from taking effect.
		if (autoUpdate != this.autoUpdate) {
			this.autoUpdate = autoUpdate;
			if (this.autoUpdate && pendingUpdate) {
				pendingUpdate = false;
				try {
					// The pending dot is resolved again from its container and offset because the
					// layout may have changed while updates were paused; the mark and ranges are
					// used as they were stored.
					Boundary pendingBoundary = null;
					if (pendingDot != null) {
						pendingBoundary = getBoxViewBoundary(pendingDot.getContainer(), pendingDot.getOffset());
					}
					// The replay updates dot, mark and ranges and scrolls, whatever flags the
					// stored request had, since only its values were kept.
					select(pendingBoundary, pendingMark, pendingSelections, true, true, true, true, pendingType);
				} catch (final Throwable exception) {
					// A failure is logged through the component; the pending fields below are
					// still cleared, so a failing request is not retried.
					if (component != null) {
						component.getLog().throwable(exception);
					}
				}
				// Runs after the replay whether it succeeded or not, so old pending values can
				// never be applied twice.
				pendingDot = null;
				pendingMark = null;
				pendingSelections = null;
				pendingType = Caret.TYPE_NONE;
			}
		}
	}

	/**
	 * Checks, whether the Caret applies position and selection changes
	 * immediately.
	 * 
	 * @return true, for automatic updates, false, for manual updates.
	 */
	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	/**
	 * Checks, whether the Caret is visible or not.
	 * 
	 * @return true, if the Caret is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets, whether the Caret is currently focused.
	 * 
	 * @param focused
	 *            true, if it is focused.
	 */
	private void setFocused(final boolean focused) {
		if (focused != this.focused) {
			this.focused = focused;
			// Forcing visible shows the caret at once in its new focus state instead of waiting
			// for the next blink tick, which may have left it hidden.
			visible = true;
			repaint();
			// Focus is one of the conditions for blinking, so the timer is started or stopped
			// here.
			updateBlink();
		}
	}

	/**
	 * Sets the active policy, i.e. how the Caret is shown if the
	 * {@link JXMLComponent} is focused.
	 * 
	 * @param activePolicy
	 *            the active policy. Use one of <code>POLICY_OFF</code>,
	 *            <code>POLICY_ON</code>, or <code>POLICY_BLINK</code>.
	 */
	public void setActivePolicy(final int activePolicy) {
		if (activePolicy != this.activePolicy) {
			this.activePolicy = activePolicy;
			repaint();
		}
	}

	/**
	 * Returns the active policy, i.e. how the Caret is shown if the
	 * {@link JXMLComponent} is focused.
	 * 
	 * @return the active policy.
	 */
	public int getActivePolicy() {
		return activePolicy;
	}

	/**
	 * Sets the inactive policy, i.e. how the Caret is shown if the
	 * {@link JXMLComponent} is not focused.
	 * 
	 * @param inactivePolicy
	 *            the inactive policy. Use one of <code>POLICY_OFF</code>,
	 *            <code>POLICY_ON</code>, or <code>POLICY_BLINK</code>.
	 */
	public void setInactivePolicy(final int inactivePolicy) {
		if (inactivePolicy != this.inactivePolicy) {
			this.inactivePolicy = inactivePolicy;
			repaint();
		}
	}

	/**
	 * Returns the inactive policy, i.e. how the Caret is shown if the
	 * {@link JXMLComponent} is not focused.
	 * 
	 * @return the inactive policy.
	 */
	public int getInactivePolicy() {
		return inactivePolicy;
	}

	/**
	 * Sets the Caret's blink rate in milliseconds.
	 * 
	 * @param blinkDelay
	 *            the blink rate (interval time in milliseconds).
	 */
	public void setBlinkDelay(final int blinkDelay) {
		// Stored even without a timer, so the next timer created by setDocument uses it.
		this.blinkDelay = blinkDelay;
		if (blinkTimer != null) {
			// Both delays are set so the first tick after a restart and all later ticks use the
			// new interval.
			blinkTimer.setInitialDelay(this.blinkDelay);
			blinkTimer.setDelay(this.blinkDelay);
		}
	}

	/**
	 * Returns the Caret's blink rate in milliseconds.
	 * 
	 * @return the blink rate (interval time in milliseconds).
	 */
	public int getBlinkDelay() {
		return blinkDelay;
	}

	/**
	 * Starts or stops the blink timer depending on document, focus, dot and
	 * selection.
	 */
	private void updateBlink() {
		if (blinkTimer != null) {
			// Blinking needs a document, focus, a dot and no selection. With a selection or
			// without focus the timer stops, leaving visible as it was, and an unfocused caret
			// never blinks regardless of inactivePolicy.
			if (hasDocument() && focused && hasDot() && !hasSelection()) {
				if (!blinkTimer.isRunning()) {
					// restart resets the initial delay, so the caret stays in its current phase
					// for a full interval before the first toggle.
					blinkTimer.restart();
				}
			} else {
				if (blinkTimer.isRunning()) {
					blinkTimer.stop();
				}
			}
		}
	}

	/**
	 * Returns the Caret's selection manager that computes positions and
	 * selections.
	 * 
	 * @return the selection manager.
	 */
	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	/**
	 * Updates the current caret type.
	 * 
	 * @return true, if the caret type has changed.
	 */
	private boolean updateCaretType() {
		// The stored type is only updated here; the core select calls this and fires type
		// listeners only when it returns true.
		final int type = computeCaretType();
		if (type != caretType) {
			caretType = type;
			return true;
		}
		return false;
	}

	/**
	 * Computes the current caret type.
	 * 
	 * @return the caret type.
	 */
	private int computeCaretType() {
		if (hasSelection()) {
			return TYPE_SELECTION;
		} else {
			if (hasDot()) {
				return TYPE_DOT;
			} else {
				return TYPE_NONE;
			}
		}
	}

	/**
	 * Returns the Caret's current type, i.e. none, a simple position or a
	 * selection.
	 * 
	 * @return the current caret type. See the <code>TYPE_</code> constants for
	 *         possible types.
	 */
	public int getCaretType() {
		return caretType;
	}

	// /////////////////////////////////////////
	// DOT

	/**
	 * Checks, whether the Caret has a current position (dot).
	 * 
	 * @return true, if it has a position.
	 */
	public boolean hasDot() {
		return dot != null;
	}

	/**
	 * Checks, whether the Caret has a position (dot) but no selection range.
	 * 
	 * @return true, if it has a position but no range.
	 */
	public boolean hasDotOnly() {
		return hasDot() && !hasSelection();
	}

	/**
	 * Returns the Caret's dot position.
	 * 
	 * @return the dot position or null, if no dot position is set.
	 */
	public DomPosition getDot() {
		if (dot != null) {
			// Returns a new DomPosition built from the dot, so callers get an object separate from
			// the caret's internal boundary.
			return new DomPosition(dot);
		} else {
			return null;
		}
	}

	/**
	 * Returns the Caret's dot index.
	 * 
	 * @return the dot index (position within the document's character sequence)
	 *         or {@link java.lang.Integer#MIN_VALUE}, if no dot position is
	 *         set.
	 */
	public int getDotIndex() {
		// Computed from the current character sequence on each call, unlike the dotIndex field,
		// which is a snapshot. Returns Integer.MIN_VALUE, not -1 as getMarkIndex does, when there
		// is no dot or no sequence.
		if (dot != null) {
			final ViewCharSequence charSequence = viewRoot.getViewCharSequence();
			if (charSequence != null) {
				return charSequence.indexOf(dot);
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the Caret's dot box view.
	 * 
	 * @return the dot box view.
	 */
	public ViewBox getDotBoxView() {
		if (dot != null) {
			return dot.getBoxView();
		}
		return null;
	}

	/**
	 * Returns the location of the Caret's dot.
	 * 
	 * @return the dot position point.
	 */
	public Point getDotPosition() {
		if (dot != null) {
			return dot.getLocation();
		}
		return null;
	}

	/**
	 * Returns the Caret's dot block.
	 * 
	 * @return the dot block.
	 */
	public BlockRange getDotBlock() {
		// A found block is cached until the dot changes; when the dot's element is not a
		// BlockRange the lookup repeats on each call.
		if (dotBlock == null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement instanceof BlockRange) {
				dotBlock = (BlockRange) dotElement;
			}
		}
		return dotBlock;
	}

	/**
	 * Checks, whether the dot's block element does not contain any character but
	 * whitespace.
	 * 
	 * @return true, if it is empty or contains whitespace only, false otherwise.
	 */
	public boolean isDotBlockSpaceOnly() {
		if (dot != null) {
			final BlockRange block = getDotBlock();
			return block != null && block.isSpaceOnly();
		}
		return false;
	}

	/**
	 * Returns the editable block element containing the dot.
	 * 
	 * @return the element.
	 */
	public DomFragment getDotElement() {
		if (dot != null) {
			// Asks the editor kit for the editable block element at the dot and casts the result
			// to DomFragment.
			return (DomFragment) getEditorKit().getEditableBlockElement(dot);
		}
		return null;
	}

	/**
	 * Checks, whether the dot position is placed exactly at the beginning of the
	 * dot's block.
	 * 
	 * @return true, if the dot is placed at a block's edge.
	 */
	public boolean isDotAtBlockStart() {
		if (dot != null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement != null && dotElement instanceof BlockRange) {
				// A dot inside a non-block element is never reported as at a block start.
				return ((BlockRange) dotElement).isStart(dot);
			}
		}
		return false;
	}

	/**
	 * Checks, whether the dot position is placed exactly at the end of the dot's
	 * block.
	 * 
	 * @return true, if the dot is placed at a block's edge.
	 */
	public boolean isDotAtBlockEnd() {
		if (dot != null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement != null && dotElement instanceof BlockRange) {
				if (((BlockRange) dotElement).isEnd(dot)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks, whether the dot's element is not a block.
	 * 
	 * @return true, if the dot's element doesn't represent a block.
	 */
	public boolean isElementDot() {
		if (dot != null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement != null) {
				return !(dotElement instanceof BlockRange);
			}
		}
		return false;
	}

	/**
	 * Checks, whether the dot lies at the start of an element that is not a
	 * block.
	 * 
	 * @return true, if the dot is at such an element's start.
	 */
	public boolean isDotAtElementStart() {
		if (dot != null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement != null) {
				// For non-block elements only the start/not-start distinction is used, so
				// isDotAtElementStart and isDotAtElementEnd are always opposite when the dot's
				// element is not a block.
				return !(dotElement instanceof BlockRange) && dot.isAtStart();
			}
		}
		return false;
	}

	/**
	 * Checks, whether the dot lies at the end of an element that is not a block.
	 * 
	 * @return true, if the dot is at such an element's end.
	 */
	public boolean isDotAtElementEnd() {
		if (dot != null) {
			final DomFragment dotElement = getDotElement();
			if (dotElement != null) {
				return !(dotElement instanceof BlockRange) && !dot.isAtStart();
			}
		}
		return false;
	}

	/**
	 * Returns a Boundary instance depending on selection and direction.
	 * 
	 * @param forward
	 *            the selection direction.
	 * @return the boundary.
	 */
	Boundary getBoundary(final boolean forward) {
		// The dot wins when present. Without a dot but with a selection and a mark, the end away
		// from the mark is returned: mark at or before the start returns the end, otherwise the
		// start. Only without a mark does forward choose, true for the end and false for the
		// start.
		if (dot != null) {
			return dot;
		} else if (selections != null) {
			if (mark != null) {
				final DomPosition minBoundaryPoint = getMinBoundaryPoint();
				if (minBoundaryPoint.compareTo(mark) >= 0) {
					// The minimum boundary point is compared with the mark and the chosen end is
					// resolved again into a box view boundary through the selection manager.
					return getBoxViewBoundary(getMaxBoundaryPoint());
				} else {
					return getBoxViewBoundary(minBoundaryPoint);
				}
			} else {
				if (forward) {
					return getBoxViewBoundary(getMaxBoundaryPoint());
				} else {
					return getBoxViewBoundary(getMinBoundaryPoint());
				}
			}
		}
		return null;
	}

	// /////////////////////////////////////
	// MARK

	/**
	 * Checks, whether this Caret has a mark.
	 * 
	 * @return true, if a mark is set.
	 */
	public boolean hasMark() {
		return mark != null;
	}

	/**
	 * Returns the Caret's mark position.
	 * 
	 * @return the mark position or null, if no mark is set.
	 */
	public DomPosition getMark() {
		if (mark != null) {
			return new DomPosition(mark);
		} else {
			return null;
		}
	}

	/**
	 * Returns the Caret's mark index.
	 * 
	 * @return the mark index (position within the document's character sequence)
	 *         or -1, if not mark is set.
	 */
	public int getMarkIndex() {
		// Returns -1 without a mark, while getDotIndex uses Integer.MIN_VALUE for a missing dot.
		if (mark != null) {
			final ViewCharSequence charSequence = viewRoot.getViewCharSequence();
			if (charSequence != null) {
				return charSequence.indexOf(mark);
			}
		}
		return -1;
	}

	/**
	 * Returns the anchor boundary from which the selection is extended towards
	 * the given position: the mark, or else the opposite end of the current
	 * selection.
	 * 
	 * @param position
	 *            the position the selection is extended to.
	 * @return the anchor boundary.
	 */
	private Boundary getStartBoundary(final DomPosition position) {
		// The mark always wins. Otherwise the anchor is the selection end opposite the target: for
		// a selection from 10 to 20, extending to 5 anchors at 20 and extending to 25 anchors at
		// 10. Returns null without mark and selection, which makes applyBoundary do nothing.
		if (mark != null) {
			return mark;
		} else if (selections != null) {
			final DomPosition minBoundaryPoint = getMinBoundaryPoint();
			if (minBoundaryPoint.compareTo(position) >= 0) {
				return getBoxViewBoundary(getMaxBoundaryPoint());
			} else {
				return getBoxViewBoundary(minBoundaryPoint);
			}
		}
		return null;
	}

	// /////////////////////////////////////////
	// SELECTION

	/**
	 * Checks, whether the Caret has a current selection.
	 * 
	 * @return true, if it has a selection.
	 */
	public boolean hasSelection() {
		return selections != null && selections.length > 0;
	}

	/**
	 * Returns this Caret's current selection (the first if there is a multiple
	 * selection list), or a collapsed range at the dot.
	 * 
	 * @return the selection or null, if neither range nor dot is set.
	 */
	public DomFragment getSelection() {
		// Only the first range counts; if that entry is null the result is null even when later
		// ranges exist. With no ranges, a collapsed range at the dot is returned.
		if (selections != null && selections.length > 0) {
			final DomFragment first = selections[0];
			if (first != null) {
				return new DomFragment(first);
			}
			return null;
		} else if (dot != null) {
			return new DomFragment(dot, dot);
		} else {
			return null;
		}
	}

	/**
	 * Checks, whether the Caret has multiple ranges.
	 * 
	 * @return true, if it has more than a selection range.
	 */
	public boolean hasSelectionList() {
		return selections != null && selections.length > 1;
	}

	/**
	 * Returns copies of this Caret's current ranges or null, if no range is set.
	 * 
	 * @return the list.
	 */
	public DomFragment[] getSelectionList() {
		// Null entries stay null in the copy, so callers must allow for them.
		if (selections != null) {
			final int length = selections.length;
			final DomFragment[] copies = new DomFragment[length];
			for (int index = 0; index < length; index++) {
				final DomFragment selection = selections[index];
				if (selection != null) {
					copies[index] = new DomFragment(selection);
				}
			}
			return copies;
		} else {
			return null;
		}
	}

	/**
	 * Returns the character index of the Caret selection's start point.
	 * 
	 * @return the selection start index.
	 */
	public int getSelectionStartIndex() {
		// Resolved through the selection manager into a box view boundary to get the character
		// index. Returns 0 when there is neither selection nor dot, which cannot be told apart
		// from a selection starting at index 0.
		final DomPosition minBoundaryPoint = getMinBoundaryPoint();
		if (minBoundaryPoint != null) {
			final Boundary boundary = getBoxViewBoundary(minBoundaryPoint);
			if (boundary != null) {
				return boundary.getIndex();
			}
		}
		return 0;
	}

	/**
	 * Returns the document block containing the start point of the caret
	 * selection.
	 * 
	 * @return the selection start element.
	 */
	public DomFragment getSelectionStartElement() {
		if (selections != null) {
			// Searches the block around the first range's start, passing false where
			// getSelectionEndElement passes true.
			return getEditorKit().getBlockLevelIterator().findBlock(getMinBoundaryPoint(), false, false);
		}
		return null;
	}

	/**
	 * Returns the character index of the Caret selection's end point.
	 * 
	 * @return return the selection end index.
	 */
	public int getSelectionEndIndex() {
		// Uses the end of the last range, or the dot when there is no selection; returns 0 when
		// neither exists.
		final DomPosition maxBoundaryPoint = getMaxBoundaryPoint();
		if (maxBoundaryPoint != null) {
			final Boundary boundary = getBoxViewBoundary(maxBoundaryPoint);
			if (boundary != null) {
				return boundary.getIndex();
			}
		}
		return 0;
	}

	/**
	 * Returns the document block containing the end point of the caret
	 * selection.
	 * 
	 * @return the selection end element.
	 */
	public DomFragment getSelectionEndElement() {
		if (selections != null) {
			return getEditorKit().getBlockLevelIterator().findBlock(getMaxBoundaryPoint(), true, false);
		}
		return null;
	}

	/**
	 * Returns the selected text or an empty string, if no selection is available.
	 * 
	 * @return the selected text.
	 */
	public String getSelectedText() {
		if (component != null) {
			final ViewCharSequence charSequence = component.getViewCharSequence();
			if (charSequence != null) {
				// Takes the text from the first range's start to the last range's end, so with
				// several ranges any text between them is included.
				return charSequence.subSequence(getSelectionStartIndex(), getSelectionEndIndex()).toString();
			}
		}
		return "";
	}

	/**
	 * Returns the Caret's selection type.
	 * 
	 * @return the selection type.
	 */
	public int getSelectionType() {
		return selectionType;
	}

	/**
	 * Checks, whether the Caret's current selection is a word selection.
	 * 
	 * @return true, if it is a word selection.
	 */
	public boolean hasWordSelection() {
		return hasSelection() && selectionType == SELECTION_WORD;
	}

	/**
	 * Returns the boundaries of the current word selection or null, of no range
	 * is set.
	 * 
	 * @return the word selection.
	 */
	public DomFragment getWordSelection() {
		// With word type but only a dot, getSelection yields a collapsed range at the dot, so the
		// word around the dot is returned.
		if (selectionType == SELECTION_WORD) {
			final DomFragment selection = getSelection();
			if (selection != null) {
				final ViewCharSequence charSequence = getComponent().getViewCharSequence();
				// The word is searched around the index of the selection start using the lazily
				// created word break iterator; the span is then mapped back to a document
				// fragment.
				final TextSpan span = TextSearch.findWord(charSequence, charSequence.indexOf(selection.getStartBoundary()), getWordBreakIterator());
				if (span != null) {
					return charSequence.getFragment(span.start, span.getEnd());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the position within this Caret's selection which is less than or
	 * equal to all other positions (top/left boundary point).
	 * 
	 * @return the start position of the current selection.
	 */
	public DomPosition getMinBoundaryPoint() {
		// With a selection the first range's start is returned, flagged leading; with only a dot
		// the dot itself is returned, not a new position, so callers must not modify it.
		if (hasSelection()) {
			if (selections.length > 0) {
				final DomPosition position = selections[0].getStartPosition();
				position.setLeading(true);
				return position;
			}
		} else if (hasDot()) {
			return dot;
		}
		return null;
	}

	/**
	 * Returns the position within this Caret's selection which is greater than or
	 * equal to all other positions (bottom/right boundary point).
	 * 
	 * @return the end position of the current selection.
	 */
	public DomPosition getMaxBoundaryPoint() {
		// Unlike getMinBoundaryPoint this falls through to the dot, so it also returns the dot
		// when there is no selection.
		if (hasSelection()) {
			final int length = selections.length;
			if (length > 0) {
				return selections[length - 1].getEndPosition();
			}
		}
		if (hasDot()) {
			return dot;
		}
		return null;
	}

	/**
	 * Creates a selection descriptor holding all current relevant data.
	 * 
	 * @return the selection descriptor.
	 */
	public LayoutException getSelectionDescriptor() {
		// The descriptor holds new boundary and fragment objects built from the current state, so
		// later caret changes do not alter the stored values.
		return createDescriptor(dot, mark, selections, selectionType);
	}

	/**
	 * Creates a selection descriptor whose dot is the boundary for the given
	 * direction and whose mark is the matching anchor.
	 * 
	 * @param forward
	 *            the selection direction.
	 * @return the descriptor.
	 */
	private LayoutException getSelectionBoundary(final boolean forward) {
		// The moving end becomes the descriptor's dot and its anchor becomes the mark, which is
		// how the select* navigation methods tell the selection manager which end may move.
		final Boundary boundary = getBoundary(forward);
		return createDescriptor(boundary, getStartBoundary(boundary), selections, selectionType);
	}

	/**
	 * Creates a selection descriptor from given data and returns it.
	 * 
	 * @param bottomLeft
	 *            the dot.
	 * @param bottomRight
	 *            the mark.
	 * @param selections
	 *            the ranges.
	 * @param selectionType
	 *            the selection type.
	 * @return the descriptor.
	 */
	private static LayoutException createDescriptor(final Boundary bottomLeft, final Boundary bottomRight, final Range[] selections, final int selectionType) {
		// The parameter names do not match their roles: bottomLeft is stored as the dot and
		// bottomRight as the mark. Null values leave the descriptor's fields unset, while the
		// selection type is always stored.
		final LayoutException descriptor = new LayoutException();
		if (bottomLeft != null) {
			descriptor.setDot(new Boundary(bottomLeft));
		}
		if (bottomRight != null) {
			descriptor.setMark(new Boundary(bottomRight));
		}
		if (selections != null) {
			final int length = selections.length;
			final DomFragment[] fragments = new DomFragment[length];
			for (int index = 0; index < length; index++) {
				// Each range is turned into a new DomFragment; a null entry reaches the
				// DomFragment constructor as it is.
				fragments[index] = new DomFragment(selections[index]);
			}
			descriptor.setRanges(fragments);
		}
		descriptor.setSelectionType(selectionType);
		return descriptor;
	}

	/**
	 * Checks, whether a position (x and y) lies within the Caret's current
	 * selection range.
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @return true, if the position lies inside a selection range
	 */
	public boolean isInsideSelection(final int x, final int y) {
		if (hasSelection()) {
			// The point is first mapped to its nearest boundary. It must both lie in a selected
			// range and fall inside that boundary's box, so a point that only resolves to a nearby
			// boundary outside the box does not count.
			final Boundary boundary = selectionManager.getBoundaryAt(x, y);
			if (boundary != null) {
				return DomFragment.containsBoundary(getSelectionList(), boundary) && boundary.getBoxView().contains(x, y);
			}
		}
		return false;
	}

	/**
	 * Checks, whether a point lies within the Caret's current selection range.
	 * 
	 * @param point
	 *            the point.
	 * @return true, if the position lies inside a selection range.
	 */
	public boolean isInsideSelection(final Point point) {
		return point != null && isInsideSelection(point.x, point.y);
	}

	/**
	 * Moves the Caret to the previous line.
	 */
	public void moveUp() {
		if (hasDocument() && selectionManager != null) {
			// Vertical and horizontal moves start from the dot; without a dot they start from the
			// selection's start for up or left and from its end for down or right, unless a mark
			// fixes the end. The result collapses the selection and scrolls.
			move(selectionManager.getVerticalBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Extends the selection to the previous line.
	 */
	public void selectUp() {
		if (hasDocument() && selectionManager != null) {
			// The select* variants pass a descriptor whose dot is the moving end and whose mark is
			// the anchor, then extend from that anchor through applyBoundary.
			applyBoundary(selectionManager.getVerticalSelectionBoundary(getSelectionBoundary(false), true), true);
		}
	}

	/**
	 * Moves the Caret to the next line.
	 */
	public void moveDown() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getVerticalBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Extends the selection to the next line.
	 */
	public void selectDown() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getVerticalSelectionBoundary(getSelectionBoundary(true), false), true);
		}
	}

	/**
	 * Moves the Caret to the previous character.
	 */
	public void moveLeft() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getHorizontalBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Extends the selection by the previous character.
	 */
	public void selectLeft() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getHorizontalSelectionBoundary(getSelectionBoundary(false), true), true);
		}
	}

	/**
	 * Moves the Caret to the next character.
	 */
	public void moveRight() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getHorizontalBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Extends the selection by the next character.
	 */
	public void selectRight() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getHorizontalSelectionBoundary(getSelectionBoundary(true), false), true);
		}
	}

	/**
	 * Selects the current word.
	 */
	public void selectWord() {
		if (hasDocument() && selectionManager != null) {
			// The word at the dot, or at the selection start, becomes a new selection through the
			// descriptor-based select, which also scrolls.
			select(selectionManager.createWordSelection(getBoundary(false)));
		}
	}

	/**
	 * Selects the current word at a specific position.
	 * 
	 * @param position
	 *            the position.
	 */
	public void selectWord(final DomPosition position) {
		if (hasDocument() && selectionManager != null) {
			select(selectionManager.createWordSelection(position));
		}
	}

	/**
	 * Selects the current word at a specific point.
	 * 
	 * @param x
	 *            the point's x value.
	 * @param y
	 *            the point's y value.
	 */
	public void selectWord(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			// The point is resolved to a boundary first; a point with no boundary is passed on as
			// null to the word selection.
			select(selectionManager.createWordSelection(selectionManager.getBoundaryAt(x, y)));
		}
	}

	/**
	 * Moves the caret to the next word.
	 */
	public void moveNextWord() {
		if (hasDocument() && selectionManager != null) {
			// Word moves use a selection descriptor, so with a selection the word search starts
			// from its moving end rather than from a plain boundary.
			move(selectionManager.getWordBoundary(getSelectionBoundary(true), true, false), true);
		}
	}

	/**
	 * Extends the selection to the next word.
	 */
	public void selectNextWord() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getWordBoundary(getSelectionBoundary(true), true, false), true);
		}
	}

	/**
	 * Moves the caret to the previous word.
	 */
	public void movePreviousWord() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getWordBoundary(getSelectionBoundary(false), false, false), true);
		}
	}

	/**
	 * Extends the selection to the previous word.
	 */
	public void selectPreviousWord() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getWordBoundary(getSelectionBoundary(true), false, false), true);
		}
	}

	/**
	 * Moves the Caret to the word on the left.
	 */
	public void moveWordLeft() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getWordBoundary(getSelectionBoundary(false), false, true), true);
		}
	}

	/**
	 * Like moveWordLeft but extends the selection instead of moving the Caret.
	 */
	public void selectWordLeft() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getWordBoundary(getSelectionBoundary(true), false, true), true);
		}
	}

	/**
	 * Moves the Caret to the word on the right.
	 */
	public void moveWordRight() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getWordBoundary(getSelectionBoundary(true), true, true), true);
		}
	}

	/**
	 * Like moveWordRight but extends the selection instead of moving the Caret.
	 */
	public void selectWordRight() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getWordBoundary(getSelectionBoundary(true), true, true), true);
		}
	}

	/**
	 * Selects the sentence at the dot position.
	 */
	public void selectSentence() {
		if (hasDocument() && selectionManager != null) {
			// The boundary is cast to DomPosition because the sentence selection takes a position.
			select(selectionManager.createSentenceSelection((DomPosition) getBoundary(false)));
		}
	}

	/**
	 * Selects the sentence at the given position.
	 * 
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 */
	public void selectSentence(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			select(selectionManager.createSentenceSelection((DomPosition) selectionManager.getBoundaryAt(x, y)));
		}
	}

	/**
	 * Selects the line containing the dot position.
	 */
	public void selectLine() {
		if (hasDocument() && selectionManager != null) {
			// The line around the dot or selection start becomes the selection.
			select(selectionManager.createLineSelection(getBoundary(false)));
		}
	}

	/**
	 * Moves the Caret to the current line's start.
	 */
	public void moveLineStart() {
		if (hasDocument() && selectionManager != null) {
			// Moves to the start of the line holding the dot or selection start; moveLineEnd uses
			// the forward end instead.
			move(selectionManager.getLineBoundary(getBoundary(false), false), true);
		}
	}

	/**
	 * Extends the selection to the start of the current line.
	 */
	public void selectLineStart() {
		if (hasDocument() && selectionManager != null) {
			// Extends from the mark, or from the selection end opposite the new boundary, to the
			// line start.
			applyBoundary(selectionManager.getLineBoundary(getBoundary(false), false), true);
		}
	}

	/**
	 * Moves the Caret to the current line's end.
	 */
	public void moveLineEnd() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getLineBoundary(getBoundary(true), true), true);
		}
	}

	/**
	 * Like <code>selectLineStart</code> but performs a selection to the end of
	 * the current line.
	 */
	public void selectLineEnd() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getLineBoundary(getBoundary(true), true), true);
		}
	}

	/**
	 * Selects the block at the dot position.
	 */
	public void selectBlock() {
		if (hasDocument() && selectionManager != null) {
			// Selects the whole block holding the dot or selection start.
			select(selectionManager.createBlockSelection(getBoundary(false)));
		}
	}

	/**
	 * Selects the block at the given point.
	 * 
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 */
	public void selectBlock(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			select(selectionManager.createBlockSelection(selectionManager.getBoundaryAt(x, y)));
		}
	}

	/**
	 * Moves the caret to the next block.
	 */
	public void moveNextBlock() {
		if (hasDocument() && selectionManager != null) {
			// Next block uses the forward boundary with both flags false; movePreviousBlock uses
			// the backward boundary with both flags true.
			move(selectionManager.getBlockBoundary(getBoundary(true), false, false), true);
		}
	}

	/**
	 * Same as <code>moveNextBlock</code> but selects the distance.
	 */
	public void selectNextBlock() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getBlockSelectionBoundary(getSelectionBoundary(true), false), true);
		}
	}

	/**
	 * Moves the cursor to the previous block.
	 */
	public void movePreviousBlock() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getBlockBoundary(getBoundary(false), true, true), true);
		}
	}

	/**
	 * Like <code>movePreviousBlock</code> but selects the distance.
	 */
	public void selectPreviousBlock() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getBlockSelectionBoundary(getSelectionBoundary(false), true), true);
		}
	}

	/**
	 * Moves the cursor to the next table cell.
	 */
	public void moveNextTableCell() {
		if (hasDocument() && selectionManager != null) {
			// Table cell moves go from the dot or the matching selection end to the next or
			// previous cell, then scroll.
			move(selectionManager.getTableCellBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Moves the cursor to the previous cell.
	 */
	public void movePreviousTableCell() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getTableCellBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Selects the page's content that contains the current caret position.
	 */
	public void selectPage() {
		if (hasDocument() && selectionManager != null) {
			// The page holding the dot or the selection start becomes the selection.
			select(selectionManager.createPageSelection(getBoundary(false)));
		}
	}

	/**
	 * Selects the page's content that contains the given point.
	 * 
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 */
	public void selectPage(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			select(selectionManager.createPageSelection(selectionManager.getBoundaryAt(x, y)));
		}
	}

	/**
	 * Moves to the page of given page index.
	 * 
	 * @param index
	 *            the page's index.
	 * @param forward
	 *            selects which end of the page's content to move to.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void moveToPage(final int index, final boolean forward, final boolean scroll) {
		if (hasDocument() && selectionManager != null) {
			// Looks up the page by index in the view root and delegates to the PageBox overload.
			moveToPage(viewRoot.getPage(index), forward, scroll);
		}
	}

	/**
	 * Moves the Caret to the next page.
	 */
	public void moveNextPage() {
		if (hasDocument() && selectionManager != null) {
			// Page moves are computed by the selection manager from the dot or the matching
			// selection end.
			move(selectionManager.getPageBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Moves the Caret to the next page selecting the distance.
	 */
	public void selectNextPage() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getPageSelectionBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Moves the Caret to the previous page.
	 */
	public void movePreviousPage() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getPageBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Extends the selection to the previous page.
	 */
	public void selectPreviousPage() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getPageSelectionBoundary(getBoundary(true), true), true);
		}
	}

	/**
	 * Moves the Caret to the start of the current page.
	 */
	public void movePageStart() {
		if (hasDocument() && selectionManager != null) {
			// The page edge boundary is computed from the backward end with true for the start;
			// movePageEnd uses the forward end with false.
			move(selectionManager.getPageEdgeBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Selects the distance from the dot position to the current page's start.
	 */
	public void selectPageStart() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getPageEdgeBoundary(getBoundary(false), true), true);
		}
	}

	/**
	 * Moves the Caret to the end of the current page.
	 */
	public void movePageEnd() {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getPageEdgeBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Selects to the end of the current page.
	 */
	public void selectPageEnd() {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getPageEdgeBoundary(getBoundary(true), false), true);
		}
	}

	/**
	 * Selects all contents within the document (for movement rather use
	 * <code>moveDocumentStart()</code>.
	 */
	public void selectAll() {
		if (hasDocument() && selectionManager != null) {
			// Select all does not scroll, so the view stays where it is while everything is
			// selected.
			select(selectionManager.createAllSelection(), false);
		}
	}

	/**
	 * Moves the Caret to the document's start.
	 */
	public void moveDocumentStart() {
		moveDocumentStart(true);
	}

	/**
	 * Moves the Caret to the document's start.
	 * 
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void moveDocumentStart(final boolean scroll) {
		if (hasDocument() && selectionManager != null) {
			// Used by setDocument to place the caret on a newly set document.
			move(selectionManager.getDocumentBoundary(true), scroll);
		}
	}

	/**
	 * Makes a selection from the current position to the document's very begin.
	 */
	public void selectDocumentStart() {
		selectDocumentStart(true);
	}

	/**
	 * Makes a selection from the current position to the document's very begin.
	 * 
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void selectDocumentStart(final boolean scroll) {
		if (hasDocument() && selectionManager != null) {
			// Extends from the current anchor to the very first boundary.
			applyBoundary(selectionManager.getDocumentBoundary(true), scroll);
		}
	}

	/**
	 * Moves the Caret to the document's end.
	 */
	public void moveDocumentEnd() {
		moveDocumentEnd(true);
	}

	/**
	 * Moves the Caret to the document's end.
	 * 
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void moveDocumentEnd(final boolean scroll) {
		if (hasDocument() && selectionManager != null) {
			move(selectionManager.getDocumentBoundary(false), scroll);
		}
	}

	/**
	 * Selects the distance from the current position to the end of the document.
	 */
	public void selectDocumentEnd() {
		selectDocumentEnd(true);
	}

	/**
	 * Selects the distance from the current position to the end of the document.
	 * 
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void selectDocumentEnd(final boolean scroll) {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getDocumentBoundary(false), scroll);
		}
	}

	/**
	 * Moves the cursor to the closest position to the given point.
	 * 
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 */
	public void moveToPoint(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			// The descriptor may carry ranges, for example for an element selected as a whole, in
			// which case it is selected; otherwise only its dot is used. Neither path scrolls.
			final LayoutException descriptor = selectionManager.createSelectionAt(x, y);
			if (descriptor != null) {
				if (descriptor.hasSelection()) {
					select(descriptor, false);
				} else if (descriptor.hasDot()) {
					move(descriptor.getDot(), false);
				}
			}
		}
	}

	/**
	 * Moves the cursor to the given point.
	 * 
	 * @param point
	 *            the point.
	 */
	public void moveToPoint(final Point point) {
		if (point != null) {
			moveToPoint(point.x, point.y);
		}
	}

	/**
	 * Extends the selection to the given point.
	 * 
	 * @param x
	 *            the x position.
	 * @param y
	 *            the y position.
	 */
	public void selectToPoint(final int x, final int y) {
		if (hasDocument() && selectionManager != null) {
			// Extends from the anchor to the boundary under the point without scrolling.
			applyBoundary(selectionManager.getBoundaryAt(x, y), false);
		}
	}

	/**
	 * Scrolls one page up, moving the Caret.
	 */
	public void movePageUp() {
		if (hasDocument()) {
			// These page scrolls only check for a document, not for the scroller. The listener's
			// selecting flag is set before each scroll, so the same scroller serves moving and
			// selecting page scrolls.
			scrollerListener.setSelecting(false);
			pageScroller.scroll(true);
		}
	}

	/**
	 * Scrolls one page down, moving the Caret.
	 */
	public void movePageDown() {
		if (hasDocument()) {
			scrollerListener.setSelecting(false);
			pageScroller.scroll(false);
		}
	}

	/**
	 * Selects the distance from the current position to one page up.
	 */
	public void selectPageUp() {
		if (hasDocument()) {
			scrollerListener.setSelecting(true);
			pageScroller.scroll(true);
		}
	}

	/**
	 * Selects the distance from the current position to one page down.
	 */
	public void selectPageDown() {
		if (hasDocument()) {
			scrollerListener.setSelecting(true);
			pageScroller.scroll(false);
		}
	}

	/**
	 * Sets Caret position.
	 * 
	 * @param position
	 *            the new Caret position
	 */
	public void move(final DomPosition position) {
		if (position != null) {
			// Resolves the DOM position through move(Node, int), which scrolls.
			move(position.getContainer(), position.getOffset());
		}
	}

	/**
	 * Sets Caret position.
	 * 
	 * @param position
	 *            the new Caret position
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void move(final DomPosition position, final boolean scroll) {
		if (position != null) {
			move(position.getContainer(), position.getOffset(), scroll);
		}
	}

	/**
	 * Sets Caret position.
	 * 
	 * @param anchor
	 *            the DOM hierarchy node (not necessarily a text node) contining
	 *            the new position.
	 * @param offset
	 *            the current position's character offset.
	 */
	public void move(final Node anchor, final int offset) {
		// No document check is needed here because the core select ignores the call without a
		// document.
		if (selectionManager != null) {
			move(selectionManager.getBoundary(anchor, offset), true);
		}
	}

	/**
	 * Sets Caret position.
	 * 
	 * @param anchor
	 *            the DOM hierarchy node (not necessarily a text node) contining
	 *            the new position.
	 * @param offset
	 *            the current position's character offset.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void move(final Node anchor, final int offset, final boolean scroll) {
		if (selectionManager != null) {
			move(selectionManager.getBoundary(anchor, offset), scroll);
		}
	}

	/**
	 * Sets the DOM range according to the given DOM fragments array.
	 * 
	 * @param fragments
	 *            the selection array.
	 */
	public void select(final DomFragment[] fragments) {
		// One fragment goes through select(Range) and is resolved again into a selection. Several
		// fragments are applied as given: the dot comes from the last fragment's range boundary,
		// there is no mark and the type is SELECTION_NONE.
		if (fragments != null && fragments.length > 0) {
			if (fragments.length == 1) {
				select(fragments[0]);
			} else {
				final Range range = fragments[fragments.length - 1];
				// The selection manager is used without a null check here, so this branch needs a
				// component.
				final Boundary descriptor = selectionManager.getRangeBoundary(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(),
						range.getEndOffset(), false, false);
				select(descriptor, null, fragments, true, true, true, true, Caret.SELECTION_NONE);
			}
		}
	}

	/**
	 * Selects the area between two DOM positions.
	 * 
	 * @param lowContainer
	 *            the start container.
	 * @param lowOffset
	 *            the start offset.
	 * @param highContainer
	 *            the end container.
	 * @param highOffset
	 *            the end offset.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void select(final Node lowContainer, final int lowOffset, final Node highContainer, final int highOffset, final boolean scroll) {
		if (selectionManager != null) {
			// The manager builds a descriptor for the range, which is then applied with its dot,
			// mark, ranges and type.
			select(selectionManager.createRangeSelection(lowContainer, lowOffset, highContainer, highOffset, false), scroll);
		}
	}

	/**
	 * Selects the area between two DOM positions.
	 * 
	 * @param lowContainer
	 *            the start container.
	 * @param lowOffset
	 *            the start offset.
	 * @param highContainer
	 *            the end container.
	 * @param highOffset
	 *            the end offset.
	 */
	public void select(final Node lowContainer, final int lowOffset, final Node highContainer, final int highOffset) {
		select(lowContainer, lowOffset, highContainer, highOffset, true);
	}

	/**
	 * Sets the Caret's current DOM range.
	 * 
	 * @param range
	 *            the new selection. If <code>null</code>, nothing happens.
	 */
	public void select(final Range range) {
		if (range != null) {
			select(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
		}
	}

	/**
	 * Selects the given node.
	 * 
	 * @param node
	 *            the node to select.
	 */
	public void selectNode(final Node node) {
		if (node != null) {
			select(new DomFragment(node));
		}
	}

	/**
	 * Selects the given nodes.
	 * 
	 * @param nodes
	 *            the nodes array.
	 */
	public void selectNodes(final Node[] nodes) {
		if (nodes != null) {
			final int length = nodes.length;
			if (length > 0) {
				final DomFragment[] fragments = new DomFragment[length];
				for (int index = 0; index < length; index++) {
					// Each node becomes a fragment around that node; the array is then handled
					// like any multi-range selection.
					fragments[index] = new DomFragment(nodes[index]);
				}
				select(fragments);
			}
		}
	}

	/**
	 * Selects the given nodes.
	 * 
	 * @param collection
	 *            the nodes collection.
	 */
	public void selectNodes(final Collection collection) {
		if (collection != null && !collection.isEmpty()) {
			final DomFragment[] fragments = new DomFragment[collection.size()];
			int index = 0;
			for (final Iterator iterator = collection.iterator(); iterator.hasNext();) {
				// Every element must be a Node, or the cast fails with a ClassCastException before
				// anything is selected.
				fragments[index++] = new DomFragment((Node) iterator.next());
			}
			select(fragments);
		}
	}

	/**
	 * Makes a selection of the given container's contents.
	 * 
	 * @param container
	 *            the container whose contents to select.
	 */
	public void selectNodeContents(final Node container) {
		select(DomFragment.createContents(container));
	}

	/**
	 * Selects the area between two DOM positions.
	 * 
	 * @param position
	 *            the 1st DOM position.
	 * @param toPosition
	 *            the 2nd DOM position.
	 */
	public void select(final DomPosition position, DomPosition toPosition) {
		select(position, toPosition, true);
	}

	/**
	 * Sets the DOM range according to the given DOM positions.
	 * 
	 * @param position
	 *            the 1st DOM position.
	 * @param toPosition
	 *            the 2nd DOM position.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void select(final DomPosition position, final DomPosition toPosition, final boolean scroll) {
		if (position != null && toPosition != null) {
			select(position.getContainer(), position.getOffset(), toPosition.getContainer(), toPosition.getOffset(), scroll);
		}
	}

	/**
	 * Selects the characters between two indices of the document's character
	 * sequence.
	 * 
	 * @param startIndex
	 *            the start index.
	 * @param endIndex
	 *            the end index.
	 */
	public void select(final int startIndex, final int endIndex) {
		if (hasDocument() && selectionManager != null) {
			select(selectionManager.createIndexSelection(startIndex, endIndex));
		}
	}

	/**
	 * Extends the selection to the given DOM position.
	 * 
	 * @param position
	 *            the position.
	 */
	public void select(final DomPosition position) {
		if (position != null) {
			// Unlike the two-position overload, this extends the selection from its anchor to the
			// position instead of selecting between two given points.
			select(position.getContainer(), position.getOffset());
		}
	}

	/**
	 * Extends the selection to the given DOM position.
	 * 
	 * @param anchor
	 *            the DOM hierarchy node (not necessarily a text node) contining
	 *            the new position.
	 * @param offset
	 *            the current position's character offset.
	 */
	public void select(final Node anchor, final int offset) {
		if (hasDocument() && selectionManager != null) {
			applyBoundary(selectionManager.getBoundary(anchor, offset), true);
		}
	}

	/**
	 * Extends the selection from its anchor to the given boundary.
	 * 
	 * @param boundary
	 *            the new boundary.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	private void applyBoundary(final Boundary boundary, final boolean scroll) {
		if (boundary != null) {
			// The anchor is the mark, or the opposite end of the current selection. Without either
			// nothing happens, but move always leaves a mark, so a placed caret has an anchor.
			final Boundary anchor = getStartBoundary(boundary);
			if (anchor != null) {
				// The manager may split or adjust the range, so the result can hold several
				// fragments; an empty or null result changes nothing.
				DomFragment[] fragments = selectionManager.normalizeRange(new DomFragment(anchor, boundary));
				if (fragments != null && fragments.length > 0) {
					final DomFragment first = fragments[0];
					if (first != null) {
						// a single replaced element is selected without a dot
						Boundary dot = fragments.length == 1 && getEditorKit().isReplacedElement(first.getSelectedNode()) ? null : boundary;
						select(dot, anchor, fragments, true, true, true, scroll, SELECTION_NONE);
					}
				}
			}
		}
	}

	/**
	 * Removes the Caret's dot, mark and selection.
	 */
	public void clear() {
		// Without a document this call does nothing, since the core select returns early.
		select(null, null, null, true, true, true, true, SELECTION_NONE);
	}

	/**
	 * Sets the Caret's position to the given selection and its range.
	 * 
	 * @param descriptor
	 *            the selection descriptor.
	 */
	public void select(final LayoutException descriptor) {
		// Scrolls the caret into view after applying the descriptor.
		select(descriptor, true);
	}

	/**
	 * Sets the Caret's position to the given selection and its range.
	 * 
	 * @param descriptor
	 *            the selection descriptor.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void select(final LayoutException descriptor, final boolean scroll) {
		if (descriptor != null) {
			select(descriptor.getDot(), descriptor.getMark(), descriptor.getRanges(), true, true, true, scroll, descriptor.getSelectionType());
		}
	}

	/**
	 * The core selection setter. Each value is only applied if its update flag
	 * is set. While auto update is off, the values are kept until it is turned
	 * on again.
	 * 
	 * @param newDot
	 *            the new dot.
	 * @param newMark
	 *            the new mark.
	 * @param newSelections
	 *            the new ranges array.
	 * @param updateDot
	 *            true, if updating the dot position.
	 * @param updateMark
	 *            true, if updating the mark position.
	 * @param updateSelections
	 *            true, if updating the ranges array.
	 * @param scroll
	 *            true to scroll the caret into view.
	 * @param newSelectionType
	 *            the selection type.
	 */
	public void select(Boundary newDot, final Boundary newMark, final DomFragment[] newSelections, final boolean updateDot, final boolean updateMark,
			final boolean updateSelections, final boolean scroll, final int newSelectionType) {
		// Without a document or a component the request is dropped, not queued as pending.
		if (hasDocument() && component != null) {
			if (isAutoUpdate()) {
				boolean changed = false;
				boolean dot = false;
				boolean selections = false;
				// A dot at the same DOM position but with a different box, location or anchor box
				// counts as changed, so a relayout that moves the caret on screen still updates
				// it.
				if (updateDot && !sameBoundary(newDot, this.dot)) {
					changed = true;
					dot = true;
					// The first repaint clears the old caret rectangle; the second, after bounds
					// are recomputed, draws the new one.
					repaint();
					if (newDot != null) {
						this.dot = newDot;
						dotBlock = null;
						// getDotIndex reads this.dot, so the new dot must be assigned before the
						// snapshot is taken.
						dotIndex = getDotIndex();
						bounds = computeBounds();
						repaint();
						visible = true;
					} else {
						// Removing the dot also removes the mark, whatever updateMark says; the
						// mark step below can still set a new non-null mark.
						this.dot = null;
						dotBlock = null;
						dotIndex = Integer.MIN_VALUE;
						mark = null;
						bounds = null;
						visible = false;
					}
				}
				if (updateSelections) {
					// An array with only collapsed or null ranges becomes null, keeping the rule
					// that stored selections hold a real range.
					final DomFragment[] filtered = filterSelections(newSelections);
					if (!ObjectUtils.equals(filtered, this.selections)) {
						changed = true;
						selections = true;
						this.selections = filtered;
						// The selection type only changes when the ranges change; a plain move
						// with no ranges before and after keeps the previous type.
						selectionType = newSelectionType;
						// Hands the new ranges to the selection paint style so the view draws
						// them.
						selectionStyle.setRanges(this.selections);
					}
				}
				if (updateMark && !sameBoundary(newMark, this.mark)) {
					changed = true;
					mark = newMark;
				}
				// Scrolling happens whenever it was requested, even if nothing changed.
				if (scroll) {
					scrollToViewport();
				}
				// Blink state and visibility only react to dot or range changes; a mark-only
				// change leaves them alone.
				if (dot || selections) {
					updateBlink();
					prompt();
				}
				if (changed) {
					try {
						// The page scroller is reset on every change; a failure is printed and the
						// listeners are still notified.
						pageScroller.reset();
					} catch (final Throwable exception) {
						exception.printStackTrace();
					}
					final CaretEvent event = new CaretEvent(this, dot, selections);
					// Type listeners are notified only when the caret type changes, and before the
					// move listeners, which get every change; both receive the same event object.
					if (updateCaretType()) {
						typeListeners.fire(event, notifier);
					}
					moveListeners.fire(event, notifier);
				}
			} else {
				// Only the last request is kept; its update flags and scroll choice are dropped
				// and the replay in setAutoUpdate applies all values.
				pendingUpdate = true;
				pendingDot = newDot;
				pendingMark = newMark;
				pendingSelections = newSelections;
				pendingType = newSelectionType;
			}
		}
	}

	/**
	 * Checks, whether two given boundaries point to the same position.
	 * 
	 * @param boundary1
	 *            the 1st boundary.
	 * @param boundary2
	 *            the 2nd boundary.
	 * @return true, if they coincide.
	 */
	private boolean sameBoundary(final Boundary boundary1, final Boundary boundary2) {
		// Because && binds tighter than ||, this is true for the same object, or for two non-null
		// boundaries that are equal and also agree on box view, location and anchor box; null
		// against non-null is false.
		return boundary1 == boundary2 || boundary1 != null && boundary2 != null && boundary1.equals(boundary2)
				&& ObjectUtils.equals(boundary1.getBoxView(), boundary2.getBoxView()) && ObjectUtils.equals(boundary1.getLocation(), boundary2.getLocation())
				&& ObjectUtils.equals(boundary1.getAnchorBox(), boundary2.getAnchorBox());
	}

	/**
	 * Returns the given selections array, or null if it contains no
	 * non-collapsed range.
	 * 
	 * @param newSelections
	 *            the new selections array.
	 * @return the checked array.
	 */
	private DomFragment[] filterSelections(final DomFragment[] newSelections) {
		// The array is returned unchanged, so collapsed or null entries beside a real range stay
		// in it; for example [collapsed, range] is kept whole.
		if (hasRange(newSelections)) {
			return newSelections;
		} else {
			return null;
		}
	}

	/**
	 * Returns true, if the given array contains any range that is not
	 * collapsed.
	 * 
	 * @param ranges
	 *            the ranges to be checked.
	 * @return true, if there is at least a non-collapsed range.
	 */
	private boolean hasRange(final Range[] ranges) {
		if (ranges != null) {
			for (int index = 0; index < ranges.length; index++) {
				// Null entries are skipped instead of failing; one non-collapsed range is enough.
				if (ranges[index] != null && !ranges[index].getCollapsed()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds a listener for caret move and selection events.
	 * 
	 * @param listener
	 *            the new listener.
	 */
	public void addCaretListener(final CaretListener2 listener) {
		// The single-argument form registers for every change.
		addCaretListener(true, listener);
	}

	/**
	 * Adds a listener either for every caret change or only for caret type
	 * changes.
	 * 
	 * @param moves
	 *            true for every change, false for caret type changes only.
	 * @param listener
	 *            the new listener.
	 */
	public void addCaretListener(final boolean moves, final CaretListener2 listener) {
		// A listener added with both flags receives a type-change event twice, once from each
		// list.
		if (moves) {
			moveListeners.add(listener);
		} else {
			typeListeners.add(listener);
		}
	}

	/**
	 * Removes from the every-change list only; listeners registered for type changes need the
	 * two-argument form.
	 */
	public void removeCaretListener(final CaretListener2 listener) {
		removeCaretListener(true, listener);
	}

	/**
	 * Removes a registered listener.
	 * 
	 * @param moves
	 *            true for the every-change list, false for the type-change list.
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeCaretListener(final boolean moves, final CaretListener2 listener) {
		if (moves) {
			moveListeners.remove(listener);
		} else {
			typeListeners.remove(listener);
		}
	}

	/**
	 * A caret needs an editable component, a dot and computed bounds. With a selection it is only
	 * drawn in dashed mode, and the policy for the current focus state must not be POLICY_OFF.
	 */
	private boolean canPaintCaret() {
		return component != null && component.isEditable() && dot != null && bounds != null && (!hasSelection() || dashed)
				&& (focused && activePolicy != POLICY_OFF || !focused && inactivePolicy != POLICY_OFF);
	}

	/**
	 * Paints the Caret in XOR mode, either as a filled bar or as a dashed line.
	 * 
	 * @param graphics
	 *            the graphics to paint on.
	 */
	public void paint(final Graphics2D graphics) {
		// visible carries the blink phase, so a blinking caret is drawn on every other timer tick.
		if (canPaintCaret() && visible) {
			if (!dashed) {
				graphics.setColor(color);
				// XOR painting against white makes the caret contrast with what is beneath it;
				// paint mode is restored right after.
				graphics.setXORMode(Color.WHITE);
				graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				graphics.setPaintMode();
			} else {
				graphics.setColor(color);
				graphics.setXORMode(Color.WHITE);
				// The stroke is as wide as the caret with a dash pattern of one unit on and one
				// off.
				graphics.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0F, new float[] { 1.0F }, 0.0F));
				// The line runs through the horizontal center of bounds and is inset by half the
				// width at both ends: bounds x 10, width 2, y 50, height 16 give a line at x 11.0
				// from y 51 to y 65. width / 2 is integer division, so width 3 insets by 1.
				graphics.draw(new Line2D.Float(bounds.x + bounds.width / 2.0F, bounds.y + width / 2, bounds.x + bounds.width / 2.0F, bounds.y
						+ bounds.height - width / 2));
				graphics.setPaintMode();
			}
		}
	}

	/**
	 * Restarts a running blink timer, shows the Caret and repaints it.
	 */
	public void prompt() {
		// Only a running timer is restarted; when blinking is off the caret is neither forced
		// visible nor repainted.
		if (hasDocument() && blinkTimer != null && blinkTimer.isRunning()) {
			blinkTimer.restart();
			visible = true;
			repaint();
		}
	}

	/**
	 * Repaints the Caret's screen bounds.
	 */
	public void repaint() {
		// Repaints only the current bounds, so callers that move the caret must also repaint the
		// old rectangle, as the core select does.
		if (hasDocument() && component != null && bounds != null) {
			component.repaint(bounds);
		}
	}

	/**
	 * Scrolls the Caret into the viewport rectangle.
	 */
	public void scrollToViewport() {
		if (component != null && bounds != null) {
			final Rectangle viewPortRectangle = component.getViewPortRectangle();
			// Nothing scrolls when the caret is fully visible.
			if (!viewPortRectangle.contains(bounds)) {
				// The target is widened by a third of the viewport width on each side and one
				// pixel vertically: viewport width 900 turns a 2 by 16 caret into a 602 by 18
				// rectangle, keeping context around it.
				final int horizontal = viewPortRectangle.width / 3;
				final int vertical = 1;
				final Rectangle rectangle = new Rectangle(bounds);
				rectangle.x -= horizontal;
				rectangle.y -= vertical;
				rectangle.width += horizontal * 2;
				rectangle.height += vertical * 2;
				component.scrollRectToVisible(rectangle);
			}
		}
	}

	/**
	 * Recomputes the Caret's location in device pixels.
	 * 
	 * @return the screen bounds.
	 */
	private Rectangle computeBounds() {
		if (dot != null && component != null) {
			final Point point = dot.getLocation();
			final ViewBox box = dot.getBoxView();
			if (point != null && box != null && box.getViewRoot() != null) {
				final int above;
				final int below;
				// Ascent is raised to at least 1 so an inline caret always has some height above
				// the point.
				if (box.isInline()) {
					above = Math.max(dot.getAscent(), 1);
					below = dot.getDescent();
				} else {
					above = Math.max(dot.getAscent(), 1);
					below = dot.getDescent();
				}
				int adjustAbove = above;
				int adjustBelow = below;
				// For boxes that are not inline the caret spans the whole box: box y 100, height
				// 20 and point y 112 give 12 above and 8 below, height 20.
				if (!box.isInline()) {
					adjustAbove = point.y - box.getY();
					adjustBelow = box.getY() + box.getHeight() - point.y;
				}
				height = adjustAbove + adjustBelow;
				// Short carets are padded to minHeight, the larger half going above: height 1
				// gives gap 3, 1 more below, 2 more above, height 4.
				if (height < minHeight) {
					final int gap = (minHeight - height);
					final int limit = gap / 2;
					adjustBelow += limit;
					adjustAbove += (gap - limit);
					height = minHeight;
				}
				// Starts one unit left of the point in layout units; the width stays in device
				// pixels because it is never scaled below.
				Rectangle rectangle = new Rectangle(point.x - 1, point.y - adjustAbove, width, height);
				// Scale is zoom times the view root's CSS pixel factor: zoom 1.5 and factor 1 turn
				// x 39 into 58.5, rounded to 59, and height 20 into 30. The height is kept at
				// least 1 pixel.
				final float scale = component.getZoom() * viewRoot.getCssPixel(1.0F);
				rectangle.x = Math.round(rectangle.x * scale);
				rectangle.y = Math.round(rectangle.y * scale);
				rectangle.height = Math.max(Math.round(rectangle.height * scale), 1);
				return rectangle;
			}
		}
		return null;
	}

	/**
	 * Returns the Caret's {@link ViewRoot}.
	 * 
	 * @return the view root.
	 */
	public ViewRoot getViewRoot() {
		return viewRoot;
	}

	/**
	 * Returns the {@link XMLEditorKit} of the Caret's component.
	 * 
	 * @return the editor kit, or null if there is no component.
	 */
	private XMLEditorKit getEditorKit() {
		if (component != null) {
			return component.getEditorKit();
		}
		return null;
	}

	/**
	 * Returns the word break iterator, creating it on first use.
	 * 
	 * @return the break iterator.
	 */
	private BreakIterator getWordBreakIterator() {
		// Created on first use and reused for every later word lookup.
		if (wordBreakIterator == null) {
			wordBreakIterator = BreakIterators.createWordIterator();
		}
		return wordBreakIterator;
	}

	/**
	 * Calculates and returns a Boundary at one end of a page's content.
	 * 
	 * @param page
	 *            the page.
	 * @param forward
	 *            selects the content box and which of its ends to use.
	 * @return the boundary.
	 */
	Boundary getBoundaryOf(final PageBox page, final boolean forward) {
		// forward picks the content box found from the page's start and its first boundary;
		// otherwise the box from the other side and its last boundary. A page without a content
		// box gives null.
		if (page != null) {
			final ContentBox content = Boundary.findContentBox(page, forward);
			if (content != null) {
				if (forward) {
					return content.getFirstBoundary();
				} else {
					return content.getLastBoundary();
				}
			}
		}
		return null;
	}

	// /////////////////////////////////////////////
	// SELECTOR CALLBACK

	/**
	 * Returns the caret's character index at the given point.
	 * 
	 * @param x
	 *            the horizontal value.
	 * @param y
	 *            the vertical value.
	 * @return the index.
	 */
	public int getIndexAtPoint(final int x, final int y) {
		// Returns -1 when there is no manager, no descriptor or no dot at the point.
		if (selectionManager != null) {
			final LayoutException descriptor = selectionManager.createSelectionAt(x, y);
			if (descriptor != null) {
				final Boundary boundary = descriptor.getDot();
				if (boundary != null) {
					return boundary.getIndex();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the caret's character index at the given point.
	 * 
	 * @param point
	 *            the point.
	 * @return the index.
	 */
	public int getIndexAtPoint(final Point point) {
		if (point != null) {
			return getIndexAtPoint(point.x, point.y);
		}
		return -1;
	}

	/**
	 * Returns the box view boundary for the given DOM position.
	 * 
	 * @param anchor
	 *            the container node.
	 * @param offset
	 *            the offset within the container.
	 * @return the boundary.
	 * @see #getBoxViewBoundary(DomPosition)
	 */
	public Boundary getBoxViewBoundary(final Node anchor, final int offset) {
		// Needs a selection manager, so it must not be called before a component is set.
		return selectionManager.getBoundary(anchor, offset);
	}

	/**
	 * Finds and returns the box view boundary best representing a document
	 * position.
	 * 
	 * @param position
	 *            the document position.
	 * @return the boundary.
	 * @see #getBoxViewBoundary(Node, int)
	 */
	public Boundary getBoxViewBoundary(final DomPosition position) {
		if (position != null) {
			return getBoxViewBoundary(position.getContainer(), position.getOffset());
		}
		return null;
	}

	/**
	 * Moves and scrolls; see move(Boundary, boolean).
	 */
	public void move(final Boundary boundary) {
		move(boundary, true);
	}

	/**
	 * Moves the dot and the mark to the given boundary and clears the
	 * selection.
	 * 
	 * @param dot
	 *            the boundary to move to.
	 * @param scroll
	 *            true to scroll the caret into view.
	 */
	public void move(final Boundary dot, final boolean scroll) {
		if (dot != null) {
			// The mark becomes a new Boundary built from the dot, so later select* calls extend
			// from this position; passing null ranges removes any selection.
			select(dot, new Boundary(dot), null, true, true, true, scroll, Caret.SELECTION_NONE);
		}
	}

	/**
	 * Moves to the first boundary of the page's content, or the last one when forward is false,
	 * resolved again through the selection manager.
	 */
	public void moveToPage(final PageBox page, final boolean forward, final boolean scroll) {
		if (selectionManager != null) {
			move(selectionManager.toBoundary((DomPosition) getBoundaryOf(page, forward)), scroll);
		}
	}

	/**
	 * Selects the range between two boundaries.
	 * 
	 * @param boundary1
	 *            the 1st boundary.
	 * @param boundary2
	 *            the 2nd boundary.
	 */
	public void select(final Boundary boundary1, final Boundary boundary2) {
		if (boundary1 != null && boundary2 != null) {
			// Uses the four-argument range select, so the caret always scrolls into view.
			select(boundary1.getContainer(), boundary1.getOffset(), boundary2.getContainer(), boundary2.getOffset());
		}
	}

	/**
	 * Recomputes the Caret's selection after box model changes that touch the
	 * dot's box.
	 */
	final class BoxListener implements CssModifyListener {
		/**
		 * States are ordered so a stronger request wins within one modification: a change only
		 * raises IDLE to SNAP, while a removal sets RESTORE whatever the state.
		 */
		private static final short STATE_IDLE = 0;
		private static final short STATE_SNAP = 1;
		private static final short STATE_RESTORE = 2;
		private short state = STATE_IDLE;

		/**
		 * Does nothing.
		 */
		@Override
		public void modificationStarted() {
		}

		/**
		 * Applies the pending update: restores the selection at the stored dot
		 * index, or at the dot's current index.
		 */
		@Override
		public void modificationFinished() {
			// Runs once per modification batch, after the layout is complete, so the dot is
			// resolved against the final boxes.
			if (state == STATE_RESTORE) {
				restoreDotIndex();
			} else if (state == STATE_SNAP) {
				snapDot();
			}
			// Resetting here keeps requests from one batch from leaking into the next.
			state = STATE_IDLE;
		}

		/**
		 * Does nothing.
		 */
		@Override
		public void boxAdded(final BoxView newParent) {
		}

		/**
		 * Compares by identity with the dot's current box, so only changes to that exact box
		 * schedule a snap.
		 */
		@Override
		public void boxChanged(final BoxView oldParent) {
			if (dot != null && oldParent == dot.getBoxView()) {
				if (state < STATE_SNAP) {
					state = STATE_SNAP;
				}
			}
		}

		/**
		 * The removed box's parameter is compared with the dot's box; removal schedules a restore
		 * from the stored index, since the dot's boundary may not give a usable index any more.
		 */
		@Override
		public void boxRemoved(final BoxView newParent) {
			if (dot != null && newParent == dot.getBoxView()) {
				state = STATE_RESTORE;
			}
		}

		/**
		 * Reselects at the dot's current character index.
		 */
		private void snapDot() {
			if (selectionManager != null) {
				// Resolves a collapsed selection at the dot's current character index against the
				// new layout; it does not scroll.
				final int offset = dot.getIndex();
				final LayoutException descriptor = selectionManager.createIndexSelection(offset, offset);
				if (descriptor != null) {
					select(descriptor.getDot(), descriptor.getMark(), descriptor.getRanges(), true, true, true, false, descriptor.getSelectionType());
				}
			}
		}

		/**
		 * Reselects at the last stored dot index.
		 */
		private void restoreDotIndex() {
			if (selectionManager != null) {
				// Uses the dotIndex snapshot taken at the last dot change.
				final LayoutException descriptor = selectionManager.createIndexSelection(dotIndex, dotIndex);
				if (descriptor != null) {
					select(descriptor.getDot(), descriptor.getMark(), descriptor.getRanges(), true, true, true, false, descriptor.getSelectionType());
				}
			}
		}
	}

	/**
	 * Follows the component's document changes.
	 */
	final class DocumentListener2 implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			// A null new value detaches the caret from the old document through setDocument.
			setDocument((ValidatingDocument) event.getNewValue());
		}
	}

	/**
	 * Adds a {@link CaretEdit} to the document's edits so that the caret state
	 * takes part in undo and redo.
	 */
	final class UndoListener implements DocumentEditListener {
		@Override
		public void editStarted(final LayoutBox event) {
			// A CaretEdit flagged false is added when a transaction starts and one flagged true
			// when it ends, so the compound edit holds caret state on both sides of the document
			// changes.
			event.getTransaction().getCompoundEdit().addEdit(new CaretEdit(Caret.this, false));
		}

		@Override
		public void editEnded(final LayoutBox event) {
			event.getTransaction().getCompoundEdit().addEdit(new CaretEdit(Caret.this, true));
		}
	}

	/**
	 * Toggles the Caret's visibility on each timer tick.
	 */
	final class BlinkListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
				// Only the blink phase flips; paint decides whether to draw, and errors are logged
				// instead of reaching the timer thread.
				visible = !visible;
				repaint();
			} catch (final Throwable exception) {
				if (component != null) {
					component.getLog().throwable(exception);
				}
			}
		}
	}

	/**
	 * Tracks the component's focus state.
	 */
	final class FocusHandler implements FocusListener {
		@Override
		public void focusGained(final FocusEvent event) {
			try {
				// Errors are logged through the component so they do not escape into focus event
				// dispatch.
				setFocused(true);
			} catch (final Throwable exception) {
				if (component != null) {
					component.getLog().throwable(exception);
				}
			}
		}

		@Override
		public void focusLost(final FocusEvent event) {
			try {
				setFocused(false);
			} catch (final Throwable exception) {
				if (component != null) {
					component.getLog().throwable(exception);
				}
			}
		}
	}

	/**
	 * Recomputes the Caret's bounds when the zoom changes.
	 */
	final class ZoomListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			try {
				// Only the bounds are rebuilt; the next repaint draws the caret at the new zoom.
				bounds = computeBounds();
			} catch (final Throwable exception) {
				if (component != null) {
					component.getLog().throwable(exception);
				}
			}
		}
	}

	/**
	 * Paints the selected ranges handed over by the core select, falling back to the look and feel
	 * defaults when a color field is null.
	 */
	final class SelectionStyle extends PaintListener {
		@Override
		public Color getForeground() {
			return selectionColor != null ? selectionColor : selectionForeground;
		}

		@Override
		public Color getBackground() {
			return selectionBackgroundColor != null ? selectionBackgroundColor : selectionBackground;
		}

		@Override
		public void paintBox(final Graphics2D graphics, final ViewBox box) {
			final Color background = getBackground();
			if (ShapePainter.isVisible(background) && getSelectionState(box) == 1) {
				// half-transparent selection background
				graphics.setColor(new Color(background.getRGB() + 0x7f000000, true));
				// The box's paint bounds are filled with the translucent color, and paint mode is
				// reset afterwards.
				final Rectangle rectangle = box.getPaintBounds();
				graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
				graphics.setPaintMode();
			}
		}
	}

	/**
	 * Passes caret events to the Caret listeners.
	 */
	static final class ActionRunner implements ListenerList.EventDispatcher {
		/**
		 * Every target is cast to CaretListener2 and every event to CaretEvent; the add methods
		 * only accept CaretListener2, so the lists hold nothing else.
		 */
		@Override
		public void dispatch(final Object target, final Object event) {
			((CaretListener2) target).caretChanged((CaretEvent) event);
		}
	}
}
