/*
 * Base of the style sheet object tree. It gives every node a parent/sibling/child navigation
 * model, a per-node disabled flag, style-change listeners and text output. Subclasses supply
 * getParent, the sibling links and appendCssText, and child access, counting, paths and distances
 * are all derived here by walking those links. Change events fired on a node reach its own
 * listeners first and then climb through every ancestor, so a listener on the root sees changes
 * anywhere below it. The cssText built by appendCssText is also what toString returns.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;

import javax.swing.event.EventListenerList;

public abstract class AbstractCSSNode {

	/**
	 * The node is not a node of the CSS OM.
	 */
	public final static int NON_OM_NODE = -1;

	/**
	 * The node is an unknown node (not specified as a node type.)
	 */
	public final static int UNKNOWN_NODE = 0;

	/**
	 * The node is a stylesheet.
	 */
	public final static int STYLESHEET_NODE = 1;

	/**
	 * The node is a rule list.
	 */
	public final static int RULELIST_NODE = 2;

	/**
	 * The node is a rule.
	 */
	public final static int RULE_NODE = 3;

	/**
	 * The node is a style declaration.
	 */
	public final static int STYLE_DECLARATION_NODE = 4;

	/**
	 * The node is a mixed declaration.
	 */
	public final static int MIXED_DECLARATION_NODE = 5;

	/**
	 * The node is a property.
	 */
	public final static int PROPERTY_NODE = 6;

	/**
	 * The node is a value.
	 */
	public final static int VALUE_NODE = 7;

	/**
	 * Created lazily by addStyleChangeListener, so nodes without listeners carry no list; every
	 * reader checks it for null.
	 */
	private EventListenerList listeners = null;

	/**
	 * Covers only this node. AbstractEmbeddedCSSRule tests it through getDisabled to withhold its
	 * whole content.
	 */
	private boolean disabled = false;

	/**
	 * Delivers evt to the listeners of this node, then recursively to those of each ancestor,
	 * passing the same event object upward unchanged. The recursion ends at the node whose
	 * getParent returns null.
	 */
	protected void fireEvent(StyleChangeEvent evt) {
		AbstractCSSNode parent = getParent();
		if (listeners != null) {
			Object list[] = listeners.getListenerList();
			// getListenerList returns alternating class and listener entries, so the instanceof
			// test skips the Class entries and keeps only the listener objects.
			for (int i = 0; i < list.length; ++i) {
				Object obj = list[i];
				if (obj instanceof StyleChangeListener) {
					try {
						((StyleChangeListener) obj).styleChanged(evt);
					} catch (Exception ex) {
						// a failing listener must not stop the notification
						ex.printStackTrace();
					}
				}
			}
		}
		if (parent != null) {
			parent.fireEvent(evt);
		}
	}

	/**
	 * Adds a StyleChangeListener.
	 * 
	 * @param listener
	 *            The StyleChangeListener to add
	 */
	public void addStyleChangeListener(StyleChangeListener listener) {
		if (listeners == null) {
			listeners = new EventListenerList();
		}
		// Adding the same listener twice stores it twice, so it is then notified twice for each
		// event.
		listeners.add(StyleChangeListener.class, listener);
	}

	/**
	 * Removes the specified StyleChangeListener from the list.
	 * 
	 * @param listener
	 *            The StyleChangeListener to remove
	 */
	public void removeStyleChangeListener(StyleChangeListener listener) {
		if (listeners != null) {
			// Removes one registration. Removing a listener that was never added, or calling this
			// before any add, changes nothing.
			listeners.remove(StyleChangeListener.class, listener);
		}
	}

	final boolean hasStyleChangeListeners() {
		// Checks only this node. Listeners on ancestors, which still receive bubbled events, are
		// not counted.
		return listeners != null && listeners.getListenerCount() > 0;
	}

	/**
	 * Disables style directly on this CSS node. If disabled the node does not
	 * contribute to the styling and the node together with its sub nodes styles
	 * are not used for styling.
	 * 
	 * @param value
	 *            <code>true</code> if the style is disabled and
	 *            <code>false</code> if the style is enabled.
	 */
	public void setDisabled(boolean value) {
		// Setting the current value again fires nothing, so listeners see exactly one event per
		// actual change.
		if (disabled != value) {
			disabled = value;
			// event type 19 signals disabling, 16 enabling
			fireEvent(new StyleChangeEvent(this, value ? StyleChangeEvent.NODE_DISABLED : StyleChangeEvent.NODE_ENABLED, null));
		}
	}

	/**
	 * Returns <code>true</code> if the style is disabled on this CSS node.
	 * There is no implicit disabling of sub nodes.
	 * 
	 * @return <code>true</code> if the style is disabled and
	 *         <code>false</code> if the style is enabled.
	 */
	public final boolean getDisabled() {
		return disabled;
	}

	// --- Node methods -----

	/**
	 * Get the type of this node.
	 * 
	 * @return one of {@link #NON_OM_NODE}, {@link #UNKNOWN_NODE},
	 *         {@link #STYLESHEET_NODE}, {@link #RULELIST_NODE},
	 *         {@link #RULE_NODE}, {@link #STYLE_DECLARATION_NODE},
	 *         {@link #MIXED_DECLARATION_NODE}, {@link #PROPERTY_NODE}, or
	 *         {@link #VALUE_NODE}.
	 */
	public int getCSSOMType() {
		return UNKNOWN_NODE;
	}

	/**
	 * Returns the parent node of this node or <code>null</code> if the node
	 * has no parent.
	 * 
	 * @return the parent
	 */
	public abstract AbstractCSSNode getParent();

	/**
	 * Retrieve the first child of this node. If there is no child, this method
	 * returns <code>null</code>.
	 * 
	 * @return the first child
	 */
	public AbstractCSSNode getFirstChild() {
		// getFirstChild and getChild each call the other by default, so a subclass must override
		// at least one of them; AbstractCSSRule overrides getFirstChild to return null.
		return getChild(0);
	}

	/**
	 * Retrieve the last child of this node. If there is no child, this method
	 * returns <code>null</code>.
	 * 
	 * @return the last child
	 */
	public AbstractCSSNode getLastChild() {
		// With no children getChildCount gives 0 and getChild(-1) returns null, so an empty node
		// answers null. Each call walks the sibling chain twice.
		return getChild(getChildCount() - 1);
	}

	/**
	 * Determines the number of children for this node.
	 * 
	 * @return the number of child nodes
	 */
	public int getChildCount() {
		int counter = 0;
		// Counts by following getNextSibling from the first child, so the cost grows with the
		// number of children.
		for (AbstractCSSNode current = getFirstChild(); current != null; current = current
				.getNextSibling()) {
			counter++;
		}

		return counter;
	}

	/**
	 * Returns the specified child of this node or <code>null</code> if this
	 * node has no such child or it has no children at all.
	 * 
	 * @param childNumber
	 *            number of child to return (starting with zero)
	 * @return child of this node at index <code>childNumber</code> or
	 *         <code>null</code> if there is no such child or the node has no
	 *         child at all.
	 */
	public AbstractCSSNode getChild(int childNumber) {
		if (childNumber >= 0) {
			int counter = 0;
			AbstractCSSNode current = getFirstChild();

			// Steps childNumber times or until the chain ends. For an index past the last child
			// the walk stops at null, and null is returned. Example: with children A and B, index
			// 1 gives B and index 5 gives null.
			for (; (current != null) && (counter < childNumber); current = current
					.getNextSibling(), counter++)
				;

			return current;
		}

		return null;
	}

	/**
	 * Return the node immediately preceding the current node on this same tree
	 * level in this nodes parent. If there is no such node, this method returns
	 * <code>null</code>.
	 * 
	 * @return the previous sibling
	 */
	public abstract AbstractCSSNode getPreviousSibling();

	/**
	 * Return the node immediately following the current node on this same tree
	 * level in this nodes parent. If there is no such node, this method returns
	 * <code>null</code>.
	 * 
	 * @return the next sibling
	 */
	public abstract AbstractCSSNode getNextSibling();

	/**
	 * Return the unique ancestor without parent of this node or
	 * <code>null</code> if this node is the only node without a parent.
	 * 
	 * @return the highest ancestor node
	 */
	public AbstractCSSNode getHighestAncestor() {
		// Stays null when this node has no parent, so a root returns null rather than itself.
		AbstractCSSNode highestAncestor = null;

		for (AbstractCSSNode ancestor = getParent(); ancestor != null; ancestor = ancestor
				.getParent()) {
			highestAncestor = ancestor;
		}

		return highestAncestor;
	}

	/**
	 * Returns the index of the specified node among its siblings, counted by
	 * its preceding siblings, or -1 if the node is <code>null</code>.
	 * 
	 * @param node
	 *            the node to locate.
	 * @return the number of preceding siblings of the node or -1 if the node
	 *         is <code>null</code>.
	 */
	public int indexOf(AbstractCSSNode node) {
		if (node != null) {
			int counter = 0;
			// Only the sibling chain of the given node is used, and this node plays no part in the
			// result. Example: for the third child the walk finds two previous siblings and
			// returns 2.
			AbstractCSSNode previousSibling = node.getPreviousSibling();
			while (previousSibling != null) {
				counter++;
				previousSibling = previousSibling.getPreviousSibling();
			}
			return counter;
		}
		return -1;
	}

	/**
	 * Returns the path of this node from the highest ancestor as an array of
	 * nodes. Index 0 in the array contains the highest ancestor, the last
	 * index contains this node.
	 * 
	 * @return the path to this node
	 */
	public AbstractCSSNode[] getPath() {
		return getPath(null);
	}

	/**
	 * Returns the path of this node to the given ancestorNode as an array of
	 * nodes. Index 0 in the array contains the child of the ancestor on the
	 * path to this node, the last index contains this node.
	 * 
	 * @param ancestor
	 *            if not <code>null</code>, this node must be descendant of
	 *            ancestorNode. If <code>null</code> the path starts with the
	 *            highest ancestor.
	 * @return the path to this node or <code>null</code> if the given node is
	 *         no ancestor of this node
	 */
	public AbstractCSSNode[] getPath(AbstractCSSNode ancestor) {
		// Trace for C, whose parent is B, whose parent is the root A. With ancestor null,
		// getDistance gives 3 and the array is [A, B, C]. With ancestor A it gives 2 and the array
		// is [B, C], leaving A out. Passing this node itself gives an empty array.
		int len = getDistance(ancestor);
		if (len != -1) {
			AbstractCSSNode[] path = new AbstractCSSNode[len];
			AbstractCSSNode current = this;
			// Filled from the end because the walk starts at this node and moves upward.
			for (int i = len - 1; i >= 0; i--) {
				path[i] = current;
				current = current.getParent();
			}
			return path;
		}
		return null;
	}

	/**
	 * Returns the distance from this node to the given ancestorNode. A distance
	 * of 1 means this node is a direct child of ancestorNode, a distance of 2
	 * means, ancestorNode is the parent of the parent of this node.
	 * 
	 * @param ancestor
	 *            if not <code>null</code>, this node must be descendant of
	 *            ancestorNode. If <code>null</code> the number of nodes from
	 *            this node up to and including the highest ancestor is
	 *            returned.
	 * @return the generation distance from this node to the given ancestor node
	 *         or -1 if the given ancestor node is no ancestor of this node.
	 */
	public int getDistance(AbstractCSSNode ancestor) {
		int len = 0;
		AbstractCSSNode current = this;
		// Stops on reaching the ancestor or running past the root. With ancestor null it can only
		// stop at null, so it counts every node up to and including the root; passing this node
		// gives 0.
		while (current != null && current != ancestor) {
			current = current.getParent();
			len++;
		}
		// If the walk ran off the top without meeting a non-null ancestor, current is null and
		// differs from it, so the method returns -1 to signal that it is not an ancestor.
		if (current == ancestor) {
			return len;
		}
		return -1;
	}

	public String getCssText() {
		StringBuffer sb = new StringBuffer();
		appendCssText(sb);
		return sb.toString();
	}

	abstract void appendCssText(StringBuffer sb);

	/**
	 * Final, so every node prints as its style sheet text; subclasses change the output only
	 * through appendCssText.
	 */
	public final String toString() {
		return getCssText();
	}

}
