/*
 * Groups the keyboard caret commands of an XML editor as nested action classes, all built on
 * DefaultXMLAction and bound to the XMLEditorKit instance passed in at construction. Each concrete
 * action always enables itself, may install a default accelerator from KeyStrokeFactory in its
 * constructor, and, when fired, asks the base class for the current caret and forwards to one
 * Caret method. Move and select actions come in mirrored pairs whose key strokes differ in a
 * single boolean flag, so the same key either moves the caret or extends the selection. These
 * classes keep no state of their own; the caret, and for tables the table toolkit, are fetched
 * again on every invocation.
 */
package com.dallator.edf;

import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.caret.Caret;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.KeyStrokeFactory;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import org.w3c.dom.Node;

/**
 * Declares no fields or methods of its own; it acts as the namespace for the action classes, and
 * its instances are what each action receives as its kit argument.
 */
public class XMLEditorKit extends BeanObject {

	/**
	 * Base class of the actions that move the caret.
	 */
	public static class MoveAction extends DefaultXMLAction {

		/**
		 * Passes the caller's enabled flag and mnemonic unchanged to DefaultXMLAction, adding the
		 * fixed value 39 shared by every move action; changing that value here changes it for all
		 * subclasses at once.
		 */
		public MoveAction(String name, boolean isEnabled, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, isEnabled, xmlEditorKit, mnemonic, 39);
		}

	}


	public static class MoveUpAction extends MoveAction {

		public MoveUpAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			// Subclasses always pass true, so none of the shown move actions starts out disabled.
			super(name, true, xmlEditorKit, mnemonic);
			// Registers the arrow key with all three flags false; SelectUpAction registers the
			// same key with only the third flag true, so keep the two layouts in step when editing
			// either.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_UP, false, false, false));
		}

		/**
		 * The event argument is never read; the caret is looked up at dispatch time rather than
		 * cached in a field, and a null caret makes the action a silent no-op instead of throwing.
		 */
		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveUp();
			}
		}

	}

	public static class MoveDownAction extends MoveAction {

		public MoveDownAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Same pattern as the up action with VK_DOWN; SelectDownAction differs only in setting
			// the third flag.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_DOWN, false, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveDown();
			}
		}

	}

	public static class MoveLeftAction extends MoveAction {

		public MoveLeftAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Left arrow with no flags set; paired with SelectLeftAction, which sets the third
			// flag.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_LEFT, false, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveLeft();
			}
		}

	}

	public static class MoveRightAction extends MoveAction {

		public MoveRightAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Right arrow with no flags set; paired with SelectRightAction.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_RIGHT, false, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveRight();
			}
		}

	}

	public static class MoveWordLeftAction extends MoveAction {

		public MoveWordLeftAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// getWordKeyStroke takes a direction flag first (false here, true in the word-right
			// action) and a second flag that is false for moving and true in the matching select
			// actions.
			setAccelerator(KeyStrokeFactory.getWordKeyStroke(false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordLeft();
			}
		}

	}

	public static class MoveWordRightAction extends MoveAction {

		public MoveWordRightAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Direction flag true marks the rightward word stroke; the second flag stays false
			// because this only moves the caret.
			setAccelerator(KeyStrokeFactory.getWordKeyStroke(true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordRight();
			}
		}

	}

	/**
	 * Unlike the word-left and word-right actions, this class installs no accelerator, so it has
	 * no default key stroke from this constructor.
	 */
	public static class MoveNextWordAction extends MoveAction {

		public MoveNextWordAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextWord();
			}
		}

	}

	/**
	 * Counterpart of the next-word action; it also sets no accelerator.
	 */
	public static class MovePreviousWordAction extends MoveAction {

		public MovePreviousWordAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousWord();
			}
		}

	}

	public static class MoveNextBlockAction extends MoveAction {

		public MoveNextBlockAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// The first getBlockKeyStroke flag is true for the next-block action and false for the
			// previous-block one; the second is false for both move variants.
			setAccelerator(KeyStrokeFactory.getBlockKeyStroke(true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextBlock();
			}
		}

	}

	public static class MovePreviousBlockAction extends MoveAction {

		public MovePreviousBlockAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Direction flag false gives the previous-block stroke; SelectPreviousBlockAction uses
			// the same call with the second flag true.
			setAccelerator(KeyStrokeFactory.getBlockKeyStroke(false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousBlock();
			}
		}

	}

	public static class MoveNextPageAction extends MoveAction {

		public MoveNextPageAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Uses VK_PAGE_DOWN with the first flag true; MovePageDownAction uses the same key
			// with every flag false, so these two commands are told apart by that flag alone.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextPage();
			}
		}

	}

	public static class MovePreviousPageAction extends MoveAction {

		public MovePreviousPageAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// VK_PAGE_UP with the first flag true, the mirror of the next-page binding;
			// MovePageUpAction binds the same key with no flags.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_UP, true, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousPage();
			}
		}

	}

	public static class MoveLineStartAction extends MoveAction {

		public MoveLineStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// getLineKeyStroke's first flag is true for the line-start action and false for the
			// line-end action; the second flag is false for moving.
			setAccelerator(KeyStrokeFactory.getLineKeyStroke(true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineStart();
			}
		}

	}

	public static class MoveLineEndAction extends MoveAction {

		public MoveLineEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Line-end binding: direction flag false, select flag false.
			setAccelerator(KeyStrokeFactory.getLineKeyStroke(false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineEnd();
			}
		}

	}

	/**
	 * Like the page-end action, this constructor sets no accelerator, so no default key stroke is
	 * attached here.
	 */
	public static class MovePageStartAction extends MoveAction {

		public MovePageStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePageStart();
			}
		}

	}

	public static class MovePageEndAction extends MoveAction {

		public MovePageEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePageEnd();
			}
		}

	}

	public static class MoveDocumentStartAction extends MoveAction {

		public MoveDocumentStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// getDocumentKeyStroke follows the same two-flag layout: first flag true for document
			// start and false for end, second flag true only in the select variants.
			setAccelerator(KeyStrokeFactory.getDocumentKeyStroke(true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentStart();
			}
		}

	}

	public static class MoveDocumentEndAction extends MoveAction {

		public MoveDocumentEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Document-end stroke; the select counterpart makes the same call with the second flag
			// true.
			setAccelerator(KeyStrokeFactory.getDocumentKeyStroke(false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentEnd();
			}
		}

	}

	public static class MovePageUpAction extends MoveAction {

		public MovePageUpAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Plain VK_PAGE_UP with every flag false; contrast MovePreviousPageAction, which sets
			// the first flag on the same key.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_UP, false, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePageUp();
			}
		}

	}

	public static class MovePageDownAction extends MoveAction {

		public MovePageDownAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Plain VK_PAGE_DOWN with every flag false, distinct from MoveNextPageAction's stroke.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false, false, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePageDown();
			}
		}

	}

	/**
	 * Table-cell navigation carries no accelerator, and the action forwards to the caret whether
	 * or not it is inside a table, so any handling of that case rests with moveNextTableCell.
	 */
	public static class MoveNextTableCellAction extends MoveAction {

		public MoveNextTableCellAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextTableCell();
			}
		}

	}

	/**
	 * Counterpart of the next-cell action, likewise without an accelerator and without any table
	 * check here.
	 */
	public static class MovePreviousTableCellAction extends MoveAction {

		public MovePreviousTableCellAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousTableCell();
			}
		}

	}


	/**
	 * Base class of the actions that extend the selection.
	 */
	public static class SelectAction extends DefaultXMLAction {

		/**
		 * Differs from MoveAction only in passing 35 instead of 39 to DefaultXMLAction; the name,
		 * enabled flag, kit and mnemonic are forwarded unchanged.
		 */
		public SelectAction(String name, boolean isEnabled, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, isEnabled, xmlEditorKit,mnemonic, 35);
		}

	}

	public static class SelectUpAction extends SelectAction {

		public SelectUpAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Same key as MoveUpAction with the third flag set to true, the only difference
			// between the two bindings.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_UP, false, true, false));
		}

		/**
		 * Like every action here, does nothing when getCaret() yields null and never reads the
		 * event.
		 */
		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectUp();
			}
		}

	}

	public static class SelectDownAction extends SelectAction {

		public SelectDownAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Down arrow with the third flag true, the selecting twin of MoveDownAction.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_DOWN, false, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectDown();
			}
		}

	}

	public static class SelectLeftAction extends SelectAction {

		public SelectLeftAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Left arrow with the third flag true; MoveLeftAction leaves it false.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_LEFT, false, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectLeft();
			}
		}

	}

	public static class SelectRightAction extends SelectAction {

		public SelectRightAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Right arrow with the third flag true; MoveRightAction leaves it false.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_RIGHT, false, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectRight();
			}
		}

	}

	public static class SelectWordLeftAction extends SelectAction {

		public SelectWordLeftAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Second getWordKeyStroke flag true marks the selecting variant, while the first flag
			// still gives the direction, false for left.
			setAccelerator(KeyStrokeFactory.getWordKeyStroke(false, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordLeft();
			}
		}

	}

	public static class SelectWordRightAction extends SelectAction {

		public SelectWordRightAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Both flags true: rightward word stroke that extends the selection.
			setAccelerator(KeyStrokeFactory.getWordKeyStroke(true, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordRight();
			}
		}

	}

	/**
	 * As with MoveNextWordAction, no accelerator is set, so this command has no default key stroke
	 * from its constructor.
	 */
	public static class SelectNextWordAction extends SelectAction {

		public SelectNextWordAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextWord();
			}
		}

	}

	public static class SelectPreviousWordAction extends SelectAction {

		public SelectPreviousWordAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousWord();
			}
		}

	}

	public static class SelectNextBlockAction extends SelectAction {

		public SelectNextBlockAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// getBlockKeyStroke with both flags true: next-block direction plus the select flag.
			setAccelerator(KeyStrokeFactory.getBlockKeyStroke(true, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextBlock();
			}
		}

	}

	public static class SelectPreviousBlockAction extends SelectAction {

		public SelectPreviousBlockAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Previous-block direction with the select flag set.
			setAccelerator(KeyStrokeFactory.getBlockKeyStroke(false, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousBlock();
			}
		}

	}

	public static class SelectNextPageAction extends SelectAction {

		public SelectNextPageAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// The first and third flags are both true here: the first matches MoveNextPageAction
			// and the third matches the other arrow and page select bindings.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextPage();
			}
		}

	}

	public static class SelectPreviousPageAction extends SelectAction {

		public SelectPreviousPageAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Page-up stroke with the first and third flags true, mirroring the next-page select
			// binding.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_UP, true, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousPage();
			}
		}

	}

	public static class SelectLineStartAction extends SelectAction {

		public SelectLineStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Line-start direction with the select flag true; the move variant calls the same
			// method with it false.
			setAccelerator(KeyStrokeFactory.getLineKeyStroke(true, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineStart();
			}
		}

	}

	public static class SelectLineEndAction extends SelectAction {

		public SelectLineEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Line-end direction with the select flag true.
			setAccelerator(KeyStrokeFactory.getLineKeyStroke(false, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineEnd();
			}
		}

	}

	/**
	 * No accelerator, matching MovePageStartAction; the page-end select action below is set up the
	 * same way.
	 */
	public static class SelectPageStartAction extends SelectAction {

		public SelectPageStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageStart();
			}
		}

	}

	public static class SelectPageEndAction extends SelectAction {

		public SelectPageEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageEnd();
			}
		}

	}

	public static class SelectDocumentStartAction extends SelectAction {

		public SelectDocumentStartAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Document-start direction with the select flag true.
			setAccelerator(KeyStrokeFactory.getDocumentKeyStroke(true, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentStart();
			}
		}

	}

	public static class SelectDocumentEndAction extends SelectAction {

		public SelectDocumentEndAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Document-end direction with the select flag true.
			setAccelerator(KeyStrokeFactory.getDocumentKeyStroke(false, true));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentEnd();
			}
		}

	}

	public static class SelectPageUpAction extends SelectAction {

		public SelectPageUpAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Third flag true only, the selecting counterpart of MovePageUpAction; the first flag
			// stays false so it does not coincide with SelectPreviousPageAction.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_UP, false, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageUp();
			}
		}

	}

	public static class SelectPageDownAction extends SelectAction {

		public SelectPageDownAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
			// Third flag true only, the selecting counterpart of MovePageDownAction.
			setAccelerator(KeyStrokeFactory.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false, true, false));
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageDown();
			}
		}

	}

	/**
	 * The word, sentence, line, block and page select actions take no direction and set no
	 * accelerator; each forwards to a caret method with no arguments.
	 */
	public static class SelectWordAction extends SelectAction {

		public SelectWordAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectWord();
			}
		}

	}

	/**
	 * Same shape as SelectWordAction, forwarding to selectSentence.
	 */
	public static class SelectSentenceAction extends SelectAction {

		public SelectSentenceAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectSentence();
			}
		}

	}

	public static class SelectLineAction extends SelectAction {

		public SelectLineAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectLine();
			}
		}

	}

	/**
	 * Same shape as SelectWordAction, forwarding to selectBlock.
	 */
	public static class SelectBlockAction extends SelectAction {

		public SelectBlockAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectBlock();
			}
		}

	}

	public static class SelectPageAction extends SelectAction {

		public SelectPageAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				caret.selectPage();
			}
		}

	}

	/**
	 * The only action that does more than one caret call: it finds a table node through the table
	 * toolkit and passes it to the caret.
	 */
	public static class SelectTableAction extends SelectAction {

		public SelectTableAction(String name, XMLEditorKit xmlEditorKit, String mnemonic) {
			super(name, true, xmlEditorKit, mnemonic);
		}

		protected void actionPerformedImpl(java.awt.event.ActionEvent event) {
			final Caret caret = getCaret();
			if (caret != null) {
				// The toolkit lookup runs only after the caret check passes, so nothing is looked
				// up when there is no caret; the argument 0 is passed as is.
				final Node currentTable = getTableToolkit().getTableByCaret(0);
				// A null result leaves the selection as it was and raises nothing, so the action
				// can fire in any context without failing.
				if (currentTable != null) {
					// The found DOM Node goes straight to selectNode; this method does not inspect
					// or check it further.
					caret.selectNode(currentTable);
				}
			}
		}

	}


}
