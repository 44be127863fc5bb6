/*
 * Describes one change of the style sheet object tree: the node that changed, the kind of change
 * and, where there is one, the node that was added to or removed from it. The same event object
 * travels from the changed node up to the root, so every listener on the way sees the original
 * target.
 */
package com.dallator.css.dom.events;

import com.dallator.css.dom.AbstractCSSNode;

import java.util.EventObject;

/**
 * Event fired by the nodes of the CSS object model when they change.
 */
public class StyleChangeEvent extends EventObject {

	private static final long serialVersionUID = 3257850965406185525L;

	/** The kind of change is not known. */
	public static final short UNKNOWN_CHANGE = 0;

	/** A style sheet was added to a style sheet list. */
	public static final short STYLESHEET_ADDED = 1;

	/** A style sheet was removed from a style sheet list. */
	public static final short STYLESHEET_REMOVED = 2;

	/** A rule was inserted into a rule list. */
	public static final short RULE_INSERTED = 3;

	/** A rule was removed from a rule list. */
	public static final short RULE_REMOVED = 4;

	/** The text of a rule (its selector, media or content) was replaced. */
	public static final short RULE_CHANGED = 5;

	/** A property was added to a declaration. */
	public static final short PROPERTY_ADDED = 6;

	/** A property was removed from a declaration. */
	public static final short PROPERTY_REMOVED = 7;

	/**
	 * Only descriptive data changed (the href or title of a sheet); the styles that the tree
	 * computes stay the same.
	 */
	public static final short DESCRIPTION_CHANGED = 8;

	/** The value or the priority of a property changed. */
	public static final short PROPERTY_CHANGED = 9;

	/** A value changed. */
	public static final short VALUE_CHANGED = 10;

	/** A media list changed. */
	public static final short MEDIA_CHANGED = 11;

	/** The whole text of a declaration or style sheet was replaced. */
	public static final short CONTENT_REPLACED = 12;

	/** A node that was disabled contributes to the styling again. */
	public static final short NODE_ENABLED = 16;

	/** A node was disabled and no longer contributes to the styling. */
	public static final short NODE_DISABLED = 19;

	private final short mutationType;

	private final AbstractCSSNode relatedNode;

	/**
	 * Creates a new event.
	 * 
	 * @param target
	 *            the node that changed
	 * @param mutationType
	 *            one of the change constants of this class
	 * @param relatedNode
	 *            the node that was added or removed, or <code>null</code>
	 */
	public StyleChangeEvent(AbstractCSSNode target, short mutationType,
			AbstractCSSNode relatedNode) {
		super(target);
		this.mutationType = mutationType;
		this.relatedNode = relatedNode;
	}

	/**
	 * @return the node that changed
	 */
	public AbstractCSSNode getTargetNode() {
		return (AbstractCSSNode) getSource();
	}

	/**
	 * @return the kind of change, one of the constants of this class
	 */
	public short getMutationType() {
		return mutationType;
	}

	/**
	 * @return the node that was added to or removed from the target, or
	 *         <code>null</code>
	 */
	public AbstractCSSNode getRelatedNode() {
		return relatedNode;
	}

	/**
	 * An event is valid when it names one of the known kinds of change.
	 * 
	 * @return <code>true</code> if the mutation type is known
	 */
	public boolean isValidEvent() {
		switch (mutationType) {
		case STYLESHEET_ADDED:
		case STYLESHEET_REMOVED:
		case RULE_INSERTED:
		case RULE_REMOVED:
		case RULE_CHANGED:
		case PROPERTY_ADDED:
		case PROPERTY_REMOVED:
		case DESCRIPTION_CHANGED:
		case PROPERTY_CHANGED:
		case VALUE_CHANGED:
		case MEDIA_CHANGED:
		case CONTENT_REPLACED:
		case NODE_ENABLED:
		case NODE_DISABLED:
			return true;
		default:
			return false;
		}
	}

	public String toString() {
		return getClass().getName() + "[type=" + mutationType + ", target="
				+ getSource().getClass().getName() + "]";
	}
}
