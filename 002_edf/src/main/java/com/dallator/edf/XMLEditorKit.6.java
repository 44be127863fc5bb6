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

public class XMLEditorKit extends BeanObject {
		//=============================================================== 
		// Members
		//=============================================================== 

		private static final Cursor selectLeftCursor = loadCursor ("selectLeftCursor.gif", 17, 7, "selectLeftCursor");
		
		private BeanPropertySynchronizer propertySynchronizer;

		/**
		 * Field initializers run in declaration order, so this toolkit receives a kit whose later
		 * fields are not yet set. At that point the document is null and the context handler is
		 * unassigned. The toolkit's constructor must not depend on them.
		 */
		private final InlineToolkit inlineToolkit = new InlineToolkit (this);

		private PSVIDocumentImplExt document;

		//=============================================================== 
		// Methods
		//=============================================================== 

		private static Cursor loadCursor (final String name, final int hotX, final int hotY,
																			final String description) {
				// An IOException is printed and turned into a null result instead of being thrown,
				// because a throw here would abort the static initializer above. Other exception
				// types are not caught and propagate.
				try {
						return ResourceToolkit.getCustomCursor (EDFAnchor.class, name, hotX, hotY,
																						description);
				} catch (final IOException ex) {
						ex.printStackTrace ();
						return null;
				}
		}
		
		/**
		 * Returns the strings of the inherited "-ro-context" property for the node, or null when
		 * there is no styled document, no declaration or no value, when the single value is "none"
		 * or not a string, or when a list holds no string entries. Callers must handle null, since
		 * an empty set is never returned.
		 */
		public Set getNodeContext (final Node node) {
				final CSSStyledDocument document = getStyledDocument ();
				if (document != null) {
						// The inherited lookup lets a node pick up a context declared on an
						// ancestor. The result is cast to CSSValueImpl on the next line, so any
						// other value implementation fails with a ClassCastException.
						final PropertyInterface declaration = document.getComputedStyle (node).getPropertyDeclarationInherited ("-ro-context");
						if (declaration != null) {
								final CSSValueImpl value = (CSSValueImpl) declaration.getValue ();
								if (value != null) {
										// A list such as "table" "cell" gives the set {table,
										// cell}. Non-string entries are skipped, and a repeated
										// name is stored only once because the result is a set.
										if (value.isValueList ()) {
												HashSet set = null;
												for (int i = 0, ic = value.getChildCount (); i < ic; i++) {
														final CSSValueImpl child = (CSSValueImpl) value.getChild (i);
														if (child.isString ()) {
																// The set is created lazily, so a list with no
																// string entries leaves it null and the method
																// returns null rather than an empty set.
																if (set == null) {
																		set = new HashSet ();
																}
																// Unlike the single-value branch, list entries are
																// not compared against "none", so a list entry
																// "none" ends up in the set.
																set.add (child.getStringValue ());
														}
												}
												return set;
										} else {
												if (value.isString ()) {
														final String s = value.getStringValue ();
														// A lone "none" is treated as no context and falls
														// through to the final null return, the same result
														// as an undeclared property.
														if (! s.equals ("none")) {
																final HashSet set = new HashSet ();
																set.add (s);
																return set;
														}
												}
										}
								}
						}
				}
				return null;
		}
		/**
		 * This initializer also receives "this" before the instance is fully constructed. It runs
		 * after the inline toolkit has been created, because it is declared later in the class.
		 */
		private ContextHandler contextHandler = new TableToolkit.MovePreviousTableCellDotHandler (this);

		//////////////////////////////////////////////////////////////////////////////////////
		// Move Actions
		//////////////////////////////////////////////////////////////////////////////////////

		public static class MoveAction extends DefaultXMLAction {
				/**
				 * The valueChangeAction flag and the icon are passed straight to DefaultXMLAction.
				 * Every move action in this class passes true. The last argument is fixed at 39,
				 * unlike the select actions and the page up/down moves, which pass 35.
				 */
				public MoveAction (final String name, final boolean valueChangeAction, final XMLEditorKit kit,
													 final String icon) {
						super (name, valueChangeAction, kit, icon, 39);
				}
		}

		/**
		 * Each move action follows the same pattern: the constructor binds an accelerator where
		 * one applies, and the handler forwards to a single Caret method. When there is no caret,
		 * the handler does nothing.
		 */
		public static class MoveUpAction extends MoveAction {
				public MoveUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The three flags here are all false. The matching select action binds the
						// same key with the second flag set to true, and the two bindings are told
						// apart only by that flag.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_UP, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						// getCaret may return null, for example before a caret exists. In that
						// case the event is ignored rather than failing.
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveUp ();
						}
				}
		}

		public static class MoveDownAction extends MoveAction {
				public MoveDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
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
						// The first flag chooses the direction (true means rightward here). The
						// second flag is false for moves and true for the matching select action.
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

		public static class MoveWordRightAction extends MoveAction {
				public MoveWordRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getWordKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveWordRight ();
						}
				}
		}

		public static class MoveNextWordAction extends MoveAction {
				/**
				 * No accelerator is set for this action, so it runs only when it is invoked by
				 * name or bound elsewhere. The same applies to the other constructors in this
				 * class that do not call setAccelerator.
				 */
				public MoveNextWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextWord ();
						}
				}
		}

		public static class MovePreviousWordAction extends MoveAction {
				public MovePreviousWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousWord ();
						}
				}
		}

		public static class MoveNextBlockAction extends MoveAction {
				public MoveNextBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is true for the "next" direction and false for
						// "previous". The second flag separates moving from selecting.
						setAccelerator (SwingToolkit.getBlockKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextBlock ();
						}
				}
		}

		public static class MovePreviousBlockAction extends MoveAction {
				public MovePreviousBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousBlock ();
						}
				}
		}

		public static class MoveNextPageAction extends MoveAction {
				public MoveNextPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is true here, unlike MovePageDownAction, which binds the
						// same key with it false. Changing either flag can make the two bindings
						// collide.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, true, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextPage ();
						}
				}
		}

		public static class MovePreviousPageAction extends MoveAction {
				public MovePreviousPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, true, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousPage ();
						}
				}
		}

		public static class MoveLineStartAction extends MoveAction {
				public MoveLineStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// true binds the start of the line and false the end. The same convention
						// is used by the document keystrokes below.
						setAccelerator (SwingToolkit.getLineKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveLineStart ();
						}
				}
		}

		public static class MoveLineEndAction extends MoveAction {
				public MoveLineEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveLineEnd ();
						}
				}
		}

		public static class MovePageStartAction extends MoveAction {
				public MovePageStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageStart ();
						}
				}
		}

		public static class MovePageEndAction extends MoveAction {
				public MovePageEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageEnd ();
						}
				}
		}

		public static class MoveDocumentStartAction extends MoveAction {
				public MoveDocumentStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveDocumentStart ();
						}
				}
		}

		public static class MoveDocumentEndAction extends MoveAction {
				public MoveDocumentEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveDocumentEnd ();
						}
				}
		}

		/**
		 * This action extends DefaultXMLAction directly with 35 rather than MoveAction with 39.
		 * Moving it under MoveAction would change that argument.
		 */
		public static class MovePageUpAction extends DefaultXMLAction {
				public MovePageUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon, 35);
						// This uses the same key as MovePreviousPageAction, with the first flag
						// false instead of true.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageUp ();
						}
				}
		}

		public static class MovePageDownAction extends DefaultXMLAction {
				public MovePageDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon, 35);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, false, false, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePageDown ();
						}
				}
		}

		/**
		 * The table-cell moves have no accelerator here. Table navigation also uses the context
		 * handler field declared above.
		 */
		public static class MoveNextTableCellAction extends MoveAction {
				public MoveNextTableCellAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.moveNextTableCell ();
						}
				}
		}

		public static class MovePreviousTableCellAction extends MoveAction {
				public MovePreviousTableCellAction (final String name, final XMLEditorKit kit,
																						 final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.movePreviousTableCell ();
						}
				}
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// Select Actions
		//////////////////////////////////////////////////////////////////////////////////////

		public static class SelectAction extends DefaultXMLAction {
				/**
				 * This is the base for all selection actions. It fixes the last DefaultXMLAction
				 * argument at 35 and otherwise passes its parameters through unchanged.
				 */
				public SelectAction (final String name, final boolean valueChangeAction,
														 final XMLEditorKit kit, final String icon) {
						super (name, valueChangeAction, kit, icon, 35);
				}
		}

		/**
		 * Each select action mirrors a move action. It binds the same key with the second flag set
		 * to true, and calls the Caret select method instead of the move method.
		 */
		public static class SelectUpAction extends SelectAction {
				public SelectUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The only difference from MoveUpAction's binding is the second flag,
						// which is true here.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_UP, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectUp ();
						}
				}
		}

		public static class SelectDownAction extends SelectAction {
				public SelectDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_DOWN, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDown ();
						}
				}
		}

		public static class SelectLeftAction extends SelectAction {
				public SelectLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_LEFT, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLeft ();
						}
				}
		}

		public static class SelectRightAction extends SelectAction {
				public SelectRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_RIGHT, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectRight ();
						}
				}
		}

		public static class SelectWordLeftAction extends SelectAction {
				public SelectWordLeftAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first flag is false for leftward and the second flag is true for
						// selection, matching MoveWordLeftAction apart from that flag.
						setAccelerator (SwingToolkit.getWordKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWordLeft ();
						}
				}
		}

		public static class SelectWordRightAction extends SelectAction {
				public SelectWordRightAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getWordKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWordRight ();
						}
				}
		}

		public static class SelectNextWordAction extends SelectAction {
				public SelectNextWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextWord ();
						}
				}
		}

		public static class SelectPreviousWordAction extends SelectAction {
				public SelectPreviousWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousWord ();
						}
				}
		}

		public static class SelectNextBlockAction extends SelectAction {
				public SelectNextBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextBlock ();
						}
				}
		}

		public static class SelectPreviousBlockAction extends SelectAction {
				public SelectPreviousBlockAction (final String name, final XMLEditorKit kit,
																					final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getBlockKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousBlock ();
						}
				}
		}

		public static class SelectNextPageAction extends SelectAction {
				public SelectNextPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						// The first two flags are both true. SelectPageDownAction uses the same
						// key with the first flag false.
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, true, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectNextPage ();
						}
				}
		}

		public static class SelectPreviousPageAction extends SelectAction {
				public SelectPreviousPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, true, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPreviousPage ();
						}
				}
		}

		public static class SelectLineStartAction extends SelectAction {
				public SelectLineStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLineStart ();
						}
				}
		}

		public static class SelectLineEndAction extends SelectAction {
				public SelectLineEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getLineKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLineEnd ();
						}
				}
		}

		public static class SelectPageStartAction extends SelectAction {
				public SelectPageStartAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageStart ();
						}
				}
		}

		public static class SelectPageEndAction extends SelectAction {
				public SelectPageEndAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageEnd ();
						}
				}
		}

		public static class SelectDocumentStartAction extends SelectAction {
				public SelectDocumentStartAction (final String name, final XMLEditorKit kit,
																					final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (true, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDocumentStart ();
						}
				}
		}

		public static class SelectDocumentEndAction extends SelectAction {
				public SelectDocumentEndAction (final String name, final XMLEditorKit kit,
																				final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getDocumentKeyStroke (false, true));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectDocumentEnd ();
						}
				}
		}

		/**
		 * This binds PAGE_UP with the second flag only. SelectPreviousPageAction also sets the
		 * first flag, so the two do not collide.
		 */
		public static class SelectPageUpAction extends SelectAction {
				public SelectPageUpAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_UP, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageUp ();
						}
				}
		}

		public static class SelectPageDownAction extends SelectAction {
				public SelectPageDownAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
						setAccelerator (SwingToolkit.getKeyStroke (KeyEvent.VK_PAGE_DOWN, false, true, false));
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPageDown ();
						}
				}
		}

		/**
		 * The whole-unit selections (word, sentence, line, block and page) set no accelerator and
		 * have no matching move action.
		 */
		public static class SelectWordAction extends SelectAction {
				public SelectWordAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectWord ();
						}
				}
		}

		public static class SelectSentenceAction extends SelectAction {
				public SelectSentenceAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectSentence ();
						}
				}
		}

		public static class SelectLineAction extends SelectAction {
				public SelectLineAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectLine ();
						}
				}
		}

		public static class SelectBlockAction extends SelectAction {
				public SelectBlockAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectBlock ();
						}
				}
		}

		public static class SelectPageAction extends SelectAction {
				public SelectPageAction (final String name, final XMLEditorKit kit, final String icon) {
						super (name, true, kit, icon);
				}

				@Override
				protected void actionPerformedImpl (final ActionEvent event) {
						final Caret caret = getCaret ();
						if (caret != null) {
								caret.selectPage ();
						}
				}
		}
}
