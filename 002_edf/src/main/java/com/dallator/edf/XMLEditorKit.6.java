/*
 * Defines caret movement actions nested in the editor kit, each a subclass of MoveAction. Every
 * constructor passes its name, the kit and an icon to MoveAction along with a fixed true flag, and
 * most also set a keyboard accelerator. When an action runs, it fetches the current caret and asks
 * it to move in one direction. If no caret is available, the action does nothing.
 */
package com.dallator.edf;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.w3c.dom.Node;

/**
 * Acts here as the enclosing type for the movement actions, which get the kit instance through
 * their constructors rather than from an outer reference.
 */
public class XMLEditorKit extends BeanObject {

		public static class MoveUpAction extends MoveAction {
				public MoveUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// Binds the action to a keystroke built from the up-arrow key code, with
						// the three false flags handed to SwingToolkit unchanged.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_UP, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						// A null caret means there is nothing to move, so the action returns
						// without any effect instead of throwing.
						if (caret != null) {
								caret.moveUp ();
						}
				}
		}

		public static class MoveDownAction extends MoveAction {
				public MoveDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// Same pattern as the up action; only the key code and the caret method
						// differ.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_DOWN, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveDown ();
						}
				}
		}

		public static class MoveLeftAction extends MoveAction {
				public MoveLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_LEFT, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveLeft ();
						}
				}
		}

		public static class MoveRightAction extends MoveAction {
				public MoveRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_RIGHT, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveRight ();
						}
				}
		}

		public static class MoveWordLeftAction extends MoveAction {
				public MoveWordLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// Word movement takes its keystroke from getWordKeyStroke instead of an
						// arrow key code, so its binding follows whatever that helper returns.
						setAccelerator (SwingToolkit.getWordKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveWordLeft ();
						}
				}
		}

		public static class MovePageStartAction extends MoveAction {
				public MovePageStartAction (final String name, final XMLEditorKit kit, final String icon) {
						// Unlike the other movement actions, no accelerator is set here, so no
						// keystroke is bound to this action.
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								// Moves the caret to the start of the page rather than by a single
								// step.
								caret.movePageStart ();
						}
				}
		}
}
