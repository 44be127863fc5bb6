/*
 * Reads the nodes a DOM mutation event is about, and answers tree questions (parent, element
 * siblings, children) as the tree looks without the node an insertion or removal event names.
 * Selector matching passes such an event as its "removal" argument: with it, the inserted or
 * removed node counts as absent, so the match before an insertion or after a removal can be
 * compared with the match of the tree as it is. A node that is itself being removed still finds
 * its parent through the event.
 */
package com.dallator.css.parser.selectors;

import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Access to the data of DOM mutation events.
 */
public final class ModificationData {

	public static final String NODE_INSERTED_TYPE = "DOMNodeInserted";

	public static final String NODE_REMOVED_TYPE = "DOMNodeRemoved";

	public static final String ATTRIBUTE_CHANGED_TYPE = "DOMAttrModified";

	public static final String CHARACTER_DATA_CHANGED_TYPE = "DOMCharacterDataModified";

	public static final String ELEMENT_RENAMED_TYPE = "DOMElementNameChanged";

	/** Hash code of the type of an insertion event. */
	public static final int NODE_INSERTED = NODE_INSERTED_TYPE.hashCode();

	/** Hash code of the type of a removal event. */
	public static final int NODE_REMOVED = NODE_REMOVED_TYPE.hashCode();

	/** Hash code of the type of an attribute change event. */
	public static final int ATTRIBUTE_CHANGED = ATTRIBUTE_CHANGED_TYPE.hashCode();

	/** Hash code of the type of a character data change event. */
	public static final int CHARACTER_DATA_CHANGED = CHARACTER_DATA_CHANGED_TYPE
			.hashCode();

	/** Hash code of the type of an element rename event. */
	public static final int ELEMENT_RENAMED = ELEMENT_RENAMED_TYPE.hashCode();

	private ModificationData() {
	}

	/**
	 * @return the hash code of the event's type, or 0 for no event
	 */
	static int eventType(MutationEvent event) {
		return event != null ? event.getType().hashCode() : 0;
	}

	static boolean isAttributeChange(MutationEvent event) {
		return event != null && ATTRIBUTE_CHANGED_TYPE.equals(event.getType());
	}

	static boolean isInsertionOrRemoval(MutationEvent event) {
		return event != null
				&& (NODE_INSERTED_TYPE.equals(event.getType()) || NODE_REMOVED_TYPE
						.equals(event.getType()));
	}

	/** The node an insertion event was fired for. */
	public static Node insertedNode(MutationEvent event) {
		return (Node) event.getTarget();
	}

	/** The node a removal event was fired for. */
	public static Node removedNode(MutationEvent event) {
		return (Node) event.getTarget();
	}

	/** The parent the node of a removal event is removed from. */
	public static Node removedParent(MutationEvent event) {
		return event.getRelatedNode();
	}

	/** The attribute node an attribute change event is about. */
	public static Attr changedAttribute(MutationEvent event) {
		return (Attr) event.getRelatedNode();
	}

	/** The element whose attribute changed. */
	public static Element attributeOwnerElement(MutationEvent event) {
		return (Element) event.getTarget();
	}

	/** The element that carries the new name after a rename. */
	public static Element renamedElement(ElementNameChangedEvent event) {
		return (Element) event.getTarget();
	}

	/**
	 * Whether the node is the one an insertion or removal event names, so that it counts as
	 * absent from the tree.
	 */
	static boolean isAbsent(MutationEvent removal, Node node) {
		return isInsertionOrRemoval(removal) && removal.getTarget() == node;
	}

	/**
	 * The parent of a node; for the node of an insertion or removal event the parent the event
	 * names.
	 */
	public static Node getParentNode(MutationEvent removal, Node node) {
		if (isAbsent(removal, node) && removal.getRelatedNode() != null) {
			return removal.getRelatedNode();
		}
		return node.getParentNode();
	}

	/**
	 * The element sibling before the node, not counting the node of the event.
	 */
	static Element previousElementSibling(MutationEvent removal, Node node) {
		for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && !isAbsent(removal, n)) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The element sibling after the node, not counting the node of the event.
	 */
	static Element nextElementSibling(MutationEvent removal, Node node) {
		for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && !isAbsent(removal, n)) {
				return (Element) n;
			}
		}
		return null;
	}
}
