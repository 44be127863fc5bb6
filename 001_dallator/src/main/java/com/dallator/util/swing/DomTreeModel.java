/*
 * Exposes a DOM Document as a Swing TreeModel whose nodes are the DOM nodes themselves, with the
 * document as the root. replaceDocument moves four DOM mutation-event listeners from the old
 * document to the new one and announces a whole-tree change. After that, each listener turns a DOM
 * change into the matching tree event, building paths with DomUtils.getPathFromRoot. The document
 * must also implement EventTarget, or the cast in replaceDocument fails.
 */
package com.dallator.util.swing;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

import com.dallator.util.dom.DomUtils;

public class DomTreeModel extends AbstractTreeModelBase {

	private static final String DOM_SUBTREE_MODIFIED = "DOMSubtreeModified";
	private static final String DOM_NODE_INSERTED = "DOMNodeInserted";
	private static final String DOM_CHARACTER_DATA_MODIFIED = "DOMCharacterDataModified";
	private static final String DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";

	/**
	 * Root of the tree; the four listener fields below are non-null exactly while this field is
	 * non-null.
	 */
	private Document document;
	private SubtreeModifiedListener subtreeListener;
	private NodeInsertedListener insertedListener;
	private CharacterDataListener characterDataListener;
	private ElementNameListener elementNameListener;

	public DomTreeModel() {
	}

	public DomTreeModel(final Document document) {
		replaceDocument(document);
	}

	public void replaceDocument(final Document document) {
		// Passing the current document again does nothing, so no listener is registered twice and
		// no event is fired.
		if (document != this.document) {
			if (this.document != null) {
				final EventTarget target = (EventTarget) this.document;
				// Each removal repeats the type, listener object and capture flag of its
				// registration, because DOM event targets match all three to find the entry.
				target.removeEventListener(DOM_SUBTREE_MODIFIED, subtreeListener, false);
				subtreeListener = null;
				target.removeEventListener(DOM_NODE_INSERTED, insertedListener, false);
				insertedListener = null;
				target.removeEventListener(DOM_CHARACTER_DATA_MODIFIED, characterDataListener, false);
				characterDataListener = null;
				target.removeEventListener(DOM_ELEMENT_NAME_CHANGED, elementNameListener, false);
				elementNameListener = null;
			}
			this.document = document;
			if (this.document != null) {
				final EventTarget target = (EventTarget) this.document;
				subtreeListener = new SubtreeModifiedListener();
				target.addEventListener(DOM_SUBTREE_MODIFIED, subtreeListener, false);
				insertedListener = new NodeInsertedListener();
				target.addEventListener(DOM_NODE_INSERTED, insertedListener, false);
				characterDataListener = new CharacterDataListener();
				target.addEventListener(DOM_CHARACTER_DATA_MODIFIED, characterDataListener, false);
				elementNameListener = new ElementNameListener();
				target.addEventListener(DOM_ELEMENT_NAME_CHANGED, elementNameListener, false);
			}
			// The event carries no path, so it names no particular node; it is fired on every
			// change of document, including to or from null.
			fireTreeStructureChanged(new TreeModelEvent(this, (TreePath) null));
		}
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(final Document document) {
		replaceDocument(document);
	}

	public void clearDocument() {
		replaceDocument((Document) null);
	}

	/**
	 * Edits made through the tree are not written back to the DOM.
	 */
	public void valueForPathChanged(final TreePath path, final Object newValue) {
		// ignore
	}

	public Object getChild(final Object parent, final int index) {
		return DomUtils.childAt((Node) parent, index);
	}

	public int getChildCount(final Object parent) {
		return DomUtils.childCount((Node) parent);
	}

	/**
	 * The parent argument is not consulted: the index comes from the child's own position, so it
	 * is only right when child really belongs to parent.
	 */
	public int getIndexOfChild(final Object parent, final Object child) {
		return DomUtils.indexInParent((Node) child);
	}

	public Object getRoot() {
		return document;
	}

	/**
	 * A null node counts as a leaf; otherwise a node is a leaf exactly when it has no child nodes,
	 * so an empty element also shows as a leaf.
	 */
	public boolean isLeaf(final Object node) {
		return node == null || !((Node) node).hasChildNodes();
	}

	/**
	 * Any change below a node is reported as a structure change at the event's target, so the tree
	 * reloads that whole subtree.
	 */
	final class SubtreeModifiedListener implements EventListener {
		public void handleEvent(final Event event) {
			try {
				final Node node = (Node) event.getTarget();
				final TreeModelEvent modEvent = new TreeModelEvent(DomTreeModel.this, DomUtils.getPathFromRoot(node));
				fireTreeStructureChanged(modEvent);
			} catch (Throwable th) {
				// Failures are printed and swallowed, so no exception leaves handleEvent into the
				// DOM operation that raised the event.
				th.printStackTrace();
			}
		}
	}

	final class NodeInsertedListener implements EventListener {
		public void handleEvent(final Event event) {
			try {
				final MutationEvent me = (MutationEvent) event;
				final Node node = (Node) me.getTarget();
				// For DOMNodeInserted the related node is the new node's parent, which gives the
				// path under which the child index is reported.
				final Node parent = me.getRelatedNode();
				// For example, a node inserted as the third child of its parent is reported with
				// index 2, and the node itself is the only child in the event.
				final int i = DomUtils.indexInParent(node);
				final TreeModelEvent modEvent = new TreeModelEvent(DomTreeModel.this, DomUtils.getPathFromRoot(parent), new int[]{i}, new Object[]{node});
				fireTreeNodesInserted(modEvent);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	final class CharacterDataListener implements EventListener {
		public void handleEvent(final Event event) {
			try {
				final MutationEvent me = (MutationEvent) event;
				final Node node = (Node) me.getTarget();
				// The event's target is the modified text node itself, so the change is reported
				// as one changed child under that node's parent.
				final Node parent = node.getParentNode();
				final int i = DomUtils.indexInParent(node);
				final TreeModelEvent modEvent = new TreeModelEvent(DomTreeModel.this, DomUtils.getPathFromRoot(parent), new int[]{i}, new Object[]{node});
				fireTreeNodesChanged(modEvent);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	final class ElementNameListener implements EventListener {
		public void handleEvent(final Event event) {
			try {
				final MutationEvent me = (MutationEvent) event;
				final Node node = (Node) me.getTarget();
				final Node parent = node.getParentNode();
				// A renamed element is reported the same way as a text change: one changed child
				// at its index in its parent.
				final int i = DomUtils.indexInParent(node);
				final TreeModelEvent modEvent = new TreeModelEvent(
						DomTreeModel.this,
						DomUtils.getPathFromRoot(parent),
						new int[]{i},
						new Object[]{node});
				fireTreeNodesChanged(modEvent);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}
}
