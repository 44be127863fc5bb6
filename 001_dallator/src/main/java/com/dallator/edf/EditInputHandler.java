/*
 * Handles mouse input for editing: a small state machine that CaretMouseListener drives from the
 * component's mouse and motion events. Moves, presses and releases call updateCursor, which sorts
 * the pointer position into a hover state (cursor box, selection, replaced element or plain text)
 * and sets the matching cursor. A press then moves into a selecting, box-dragging or drag-pending
 * state. A drag extends the selection, forwards to the cursor box, or starts a copy drag once the
 * pointer has moved far enough. Release returns the handler to idle and runs the optional mouse
 * action. The listener is bound per document, and state, pressEvent and cursorBox carry over
 * between callbacks, so a press must come before its drag and release.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

/**
 * <p>The EditInputHandler handles the mouse input for editing: cursor updates, caret placement,
 * selection and dragging.</p>
 *
 * @see Caret
 */
public class EditInputHandler extends InputHandler {
	// public constants

	/**
	 * Default Pointer Cursor
	 */
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Text Cursor
	 */
	public static final Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);


	//private constants

	/**
	 * Default state
	 */
	private static final int STATE_IDLE = 0;
	/**
	 * The hovered over state if there's a cursor box
	 */
	private static final int STATE_CURSOR_BOX_HOVER = 1;
	/**
	 * State where a cursor box is dragged
	 */
	private static final int STATE_CURSOR_BOX_DRAG = 2;
	/**
	 * State where text is selected
	 */
	private static final int STATE_TEXT_SELECT = 3;
	/**
	 * The hovered over state if there's a selection
	 */
	private static final int STATE_SELECTION_HOVER = 4;
	/**
	 * The hovered over state where the mouse is pressed - but a drag is not yet detected
	 */
	private static final int STATE_SELECTION_DRAG_PENDING = 5;
	/**
	 * The hovered over state if there's a replaced element
	 */
	private static final int STATE_REPLACED_HOVER = 6;
	/**
	 * The hovered over state where the mouse is pressed - but a drag is not yet detected
	 */
	private static final int STATE_REPLACED_DRAG_PENDING = 7;

	// private variables

	private CaretMouseListener caretMouseListener;
	/**
	 * Set only by a left press in the cursor box hover state; that box then gets the press, drag
	 * and release events and is cleared on release.
	 */
	private CursorBox cursorBox;
	private int state = STATE_IDLE;
	/**
	 * The press that began a pending drag; it is the origin for the drag threshold and is handed
	 * to exportAsDrag, then cleared on export or release.
	 */
	private MouseEvent pressEvent;
	/**
	 * Updated by every listener callback so setOverwriteDefaultCursor can re-evaluate the cursor
	 * at the last known pointer position.
	 */
	MouseEvent lastMouseEvent;
	/**
	 * Cursor shown over plain content; null falls back to TEXT_CURSOR in updateCursor.
	 */
	Cursor overwriteDefaultCursor = TEXT_CURSOR;
	/**
	 * Run after a left-button release that was not consumed, once state is reset and the cursor
	 * refreshed.
	 */
	MouseAction mouseAction;

	public EditInputHandler() {
		this(null);
	}

	public EditInputHandler(JXMLComponent component) {
		super(component);

		// The old document is passed as null, so only the attach step runs for whatever document
		// the component already has.
		rebindDocument(null, getDocument());

		addPropertyChangeListener("document", new DocumentListener());
	}

	public void setOverwriteDefaultCursor(Cursor overwriteDefaultCursor) {
		// Compares references, so passing the same Cursor object skips the refresh.
		if (overwriteDefaultCursor != this.overwriteDefaultCursor) {
			this.overwriteDefaultCursor = overwriteDefaultCursor;
			// Before any mouse event has arrived there is no position to refresh from, so the
			// cursor is only stored.
			if (lastMouseEvent != null) {
				updateCursor(lastMouseEvent.getX(), lastMouseEvent.getY(), lastMouseEvent.isShiftDown(), lastMouseEvent.getClickCount());
			}
		}
	}

	public Cursor getOverwriteDefaultCursor() {
		return overwriteDefaultCursor;
	}

	public void setMouseAction(MouseAction mouseAction) {
		this.mouseAction = mouseAction;
	}

	public MouseAction getMouseAction() {
		return mouseAction;
	}

	/**
	 * @param oldDocument The old document, if any.
	 * @param newDocument The new document, if any.
	 */
	private void rebindDocument(Document oldDocument, Document newDocument) {
		// Both listener roles are detached and the state reset, so a drag begun on the old
		// document cannot continue on the new one.
		if (oldDocument != null) {
			JXMLComponent component = getComponent();
			component.removeMouseListener(caretMouseListener);
			component.removeMouseMotionListener(caretMouseListener);
			caretMouseListener = null;
			state = STATE_IDLE;
		}

		// A fresh listener is created for each bind; if the old document was also non-null, the
		// previous one was removed just above.
		if (newDocument != null) {
			JXMLComponent component = getComponent();
			caretMouseListener = new CaretMouseListener();
			component.addMouseListener(caretMouseListener);
			component.addMouseMotionListener(caretMouseListener);
			state = STATE_IDLE;
		}
	}

	/**
	 * Only idle and hover states are re-evaluated; in selecting, dragging or pending states the
	 * switch matches nothing, so cursor and state are left alone. Checks run in priority order:
	 * cursor box, then selection, then replaced element, then plain text. Shift or a click count
	 * above 2 skips the selection and replaced checks. A shift press therefore stays idle and
	 * extends the selection, and a triple click stays idle so selectBlock can run.
	 */
	void updateCursor(int x, int y, boolean shiftDown, int clickCount) {
		try {
			switch (state) {
				case STATE_IDLE:
				case STATE_CURSOR_BOX_HOVER:
				case STATE_SELECTION_HOVER:
				case STATE_REPLACED_HOVER: {
					ComponentScroller componentScroller = getComponent().getComponentScroller();
					// While the scroller is active the move cursor wins and the state is not
					// changed.
					if (componentScroller != null && componentScroller.isScrollingEnabled()) {
						setCursorLater(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						return;
					}
					int normalizedX = getComponent().normalize(x);
					int normalizedY = getComponent().normalize(y);

					BoxViewNode node = getComponent().getViewRoot().findBoxViewNode(normalizedX, normalizedY);

					// Falls back to the view root's first child when nothing, or only the root, is
					// hit; if that is null too, cursor and state stay as they were.
					if (node == null || node.isViewRoot()) {
						node = getComponent().getViewRoot().getFirstChild();
					}

					if (node != null) {
						CursorBox cursorBox = getComponent().getBoxViewEditorList().getCursorBox(normalizedX, normalizedY);

						if (cursorBox != null) {
							setCursorLater(cursorBox.getCursor());
							state = STATE_CURSOR_BOX_HOVER;
						} else if (getCaret().isInsideSelection(normalizedX, normalizedY) && !shiftDown && clickCount <= 2) {
							setCursorLater(DEFAULT_CURSOR);
							state = STATE_SELECTION_HOVER;
						} else if (node.isReplacedElement() && !shiftDown && clickCount <= 2) {
							setCursorLater(DEFAULT_CURSOR);
							state = STATE_REPLACED_HOVER;
						} else {
							setCursorLater(overwriteDefaultCursor != null ? overwriteDefaultCursor : TEXT_CURSOR);
							state = STATE_IDLE;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final class DocumentListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			rebindDocument((Document) evt.getOldValue(), (Document) evt.getNewValue());
		}
	}

	final class CaretMouseListener implements MouseListener, MouseMotionListener {
		@Override
		public void mouseMoved(MouseEvent event) {
			// Recorded before the consumed check, so consumed events still update the remembered
			// position.
			lastMouseEvent = event;
			if (!event.isConsumed()) {
				updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
			}
		}

		@Override
		public void mousePressed(MouseEvent event) {
			lastMouseEvent = event;
			if (!event.isConsumed()) {
				// The cursor is refreshed first so that the state switch below reflects the press
				// position, not the last move.
				updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
			}
			try {
				// Only unconsumed left-button presses change caret or state.
				if (event.isConsumed() || event.getButton() != MouseEvent.BUTTON1) {
					return;
				}

				int normalizedX = getComponent().normalize(event.getX());
				int normalizedY = getComponent().normalize(event.getY());

				BoxViewNode node = getComponent().getViewRoot().findBoxViewNode(normalizedX, normalizedY);

				if (node == null || node.isViewRoot()) {
					node = getComponent().getViewRoot().getFirstChild();
				}

				if (node != null) {
					Caret caret = getCaret();
					JXMLComponent component = getComponent();
					if (caret != null && component != null) {
						switch (event.getClickCount()) {
							// single click
							case 1:
								switch (state) {
									// idle state - we can select
									case STATE_IDLE: {
										// Enters text selection even when the component is
										// disabled; mouseDragged checks isEnabled again before
										// extending.
										state = STATE_TEXT_SELECT;
										if (component.isEnabled()) {
											// Primary modifier selects a sentence, shift extends
											// the selection to the point, and a plain click moves
											// the caret.
											if (AWTToolkit.isPrimaryKeyDown(event)) {
												caret.selectSentence(normalizedX, normalizedY);
											} else if (event.isShiftDown()) {
												caret.selectToPoint(normalizedX, normalizedY);
											} else {
												caret.moveToPoint(normalizedX, normalizedY);
											}
										}
										break;
									}
									case STATE_CURSOR_BOX_HOVER: {
										// The cursor box is looked up again at the press point; if
										// none is found, the state stays hover.
										CursorBox cursorBox = component.getBoxViewEditorList().getCursorBox(normalizedX, normalizedY);
										if (cursorBox != null) {
											state = STATE_CURSOR_BOX_DRAG;
											EditInputHandler.this.cursorBox = cursorBox;
											EditInputHandler.this.cursorBox.mousePressed(event);
										}
										break;
									}
									case STATE_SELECTION_HOVER: {
										// The drag stays pending until the threshold is passed;
										// releasing without moving collapses the selection to the
										// press point in mouseReleased.
										if (caret.isInsideSelection(normalizedX, normalizedY)) {
											state = STATE_SELECTION_DRAG_PENDING;
											pressEvent = event;
										}
										break;
									}
									case STATE_REPLACED_HOVER: {
										state = STATE_REPLACED_DRAG_PENDING;
										pressEvent = event;
										// The caret moves onto the replaced element right away,
										// while dragging it waits for the threshold.
										if (component.isEnabled()) {
											caret.moveToPoint(normalizedX, normalizedY);
										}
										break;
									}
								}
								return;
							// double click
							case 2: {
								// Word selection only happens from idle, when enabled, and outside
								// comment and change nodes.
								if (state == STATE_IDLE && component.isEnabled() && component.getCommentListStyleRange().getContainingCommentNode(node) == null &&
										component.getChangeListStyleRange().getContainingChangeNode(node) == null) {
									caret.selectWord(normalizedX, normalizedY);
								}
								return;
							}
							// triple click
							case 3: {
								if (state == STATE_IDLE && component.isEnabled() && component.getCommentListStyleRange().getContainingCommentNode(node) == null &&
										component.getChangeListStyleRange().getContainingChangeNode(node) == null) {
									caret.selectBlock(normalizedX, normalizedY);
								}
								return;
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			lastMouseEvent = event;
			// The action is captured here and invoked last, after the state reset and cursor
			// refresh, so it runs with the handler already idle.
			MouseAction action = null;
			try {
				// A non-left release leaves the state and pressEvent untouched.
				if (event.getButton() == MouseEvent.BUTTON1) {
					try {
						if (!event.isConsumed()) {
							int normalizedX = getComponent().normalize(event.getX());
							int normalizedY = getComponent().normalize(event.getY());
							switch (state) {
								case STATE_CURSOR_BOX_DRAG: {
									if (cursorBox != null) {
										cursorBox.mouseReleased(event);
										cursorBox = null;
									}
									break;
								}
								case STATE_SELECTION_DRAG_PENDING: {
									if (getComponent().isEnabled()) {
										Caret caret = getCaret();
										if (caret != null) {
											// A press inside the selection that never became a
											// drag ends as a plain caret move to the release
											// point.
											caret.moveToPoint(normalizedX, normalizedY);
										}
									}
									break;
								}
							}
							if (mouseAction != null) {
								action = mouseAction;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// Reset even if the inner block threw; text selection and replaced
					// drag-pending states end only here.
					pressEvent = null;
					state = STATE_IDLE;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (!event.isConsumed()) {
				// Runs after the reset, so the hover state is recomputed for the release position.
				updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
			}
			try {
				if (action != null) {
					action.actionPerformed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			lastMouseEvent = event;
		}

		@Override
		public void mouseEntered(MouseEvent event) {
			lastMouseEvent = event;
		}

		@Override
		public void mouseExited(MouseEvent event) {
			lastMouseEvent = event;
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			lastMouseEvent = event;
			try {
				if (event.isConsumed()) {
					return;
				}
				int normalizedX = getComponent().normalize(event.getX());
				int normalizedY = getComponent().normalize(event.getY());

				BoxViewNode node = getComponent().getViewRoot().findBoxViewNode(normalizedX, normalizedY);
				if (node == null || node.isViewRoot()) {
					node = getComponent().getViewRoot().getFirstChild();
				}
				if (node != null) {
					switch (state) {
						case STATE_TEXT_SELECT: {
							// Dragged selection extends only while enabled and while the pointer
							// node lies outside comment and change nodes.
							if (getComponent().isEnabled() && getComponent().getCommentListStyleRange().getContainingCommentNode(node) == null &&
									getComponent().getChangeListStyleRange().getContainingChangeNode(node) == null) {
								Caret caret = getCaret();
								if (caret != null) {
									caret.selectToPoint(normalizedX, normalizedY);
								}
							}
							break;
						}
						case STATE_CURSOR_BOX_DRAG: {
							if (cursorBox != null) {
								cursorBox.mouseDragged(event);
							}
							break;
						}
						case STATE_SELECTION_DRAG_PENDING: {
							// Distances use raw event coordinates, not normalized ones. For
							// example, a press at (100,50) and a drag to (115,72) give dx 15 and
							// dy 22, and since 22 > 20 the export starts.
							int dx = Math.abs(event.getX() - pressEvent.getX());
							int dy = Math.abs(event.getY() - pressEvent.getY());
							if (dx > 20 || dy > 20) {
								try {
									// The original press event is passed as the gesture origin
									// with COPY; the state then becomes idle, so later drags in
									// this gesture do nothing and the release only resets.
									getComponent().getTransferHandler().exportAsDrag((JComponent) event.getSource(), pressEvent, TransferHandler.COPY);
								} catch (Throwable t) {
									t.printStackTrace();
								}
								pressEvent = null;
								state = STATE_IDLE;
							}
							break;
						}

						case STATE_REPLACED_DRAG_PENDING: {
							// Same threshold as for a selection; the caret was already placed on
							// the element when it was pressed.
							int dx = Math.abs(event.getX() - pressEvent.getX());
							int dy = Math.abs(event.getY() - pressEvent.getY());
							if (dx > 20 || dy > 20) {
								try {
									getComponent().getTransferHandler().exportAsDrag((JComponent) event.getSource(), pressEvent, TransferHandler.COPY);
								} catch (Throwable t) {
									t.printStackTrace();
								}
								pressEvent = null;
								state = STATE_IDLE;
							}
							break;
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
