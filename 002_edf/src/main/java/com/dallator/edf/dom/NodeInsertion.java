package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * This edit operation inserts a node at a given location.
 * <p/>
 * The logic is as follows:
 * <ol>
 * <li> If the location is inside a text, CDATA or comment node,
 * that node is split at the specified offset and the node inserted inbetween
 * <li> If the location specifies an element, document or document fragment,
 * the node is inserted as a new child at the specified offset
 * </ol>
 */
public class NodeInsertion extends AbstractInsertion {

  /**
   * The edit operation for splitting text nodes, which is lazily instantiated in
   * {@link #ensureTextSplit} and reused upon each call to
   * {@link #performEditOperation} if this operation is needed.
   */
  private TextSplit        textSplit;

  /**
   * The edit operation for inserting child elements,
   * which is lazily instantiated in {@link #ensureChildInsertion}
   * and reused upon each call to
   * {@link #performEditOperation} if this operation is needed.
   */
  private ChildInsertion   childInsertion;

  /**
   * A boolean flag indicating whether the operation has been performed.
   */
  private boolean          performed;

  /**
   * The range of the inserted node.
   */
  private BoundaryContainer nodeRange;

  /**
   * Construct a node insertion object.
   */
  public NodeInsertion() {
    // The no-argument form leaves the kit unset, so setEditorKit must be called before performing,
    // since performEditOperation dereferences the kit when read-only checks apply.
    this(null);
  }

  /**
   * Construct a node insertion object with an associated <code>XMLEditorKit</code>.
   *
   * @param kit The kit to be associated with this operation.
   */
  public NodeInsertion(XMLEditorKit kit) {
    super(kit, "Node Insertion");
  }

  /**
   * Set the editor kit to be affected by this operation.
   * In addition, sub ops are affected.
   *
   * @param kit The editor kit to be affected by this operation.
   */
  public void setEditorKit(XMLEditorKit kit) {
    // affects master
    super.setEditorKit(kit);
    // affects sub ops
    if (textSplit != null) {
      // Sub ops are created lazily, so only those already created are updated here; later ones
      // pick up the kit in ensureTextSplit or ensureChildInsertion.
      textSplit.setEditorKit(kit);
    }
    if (childInsertion != null) {
      childInsertion.setEditorKit(kit);
    }
  }

  /**
   * Return whether this edit operation has successfully performed, false otherwise.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Return a defensive copy of the range of the inserted {@link #getNode node}
   * if the operation has been performed. Otherwise, return <code>null</code>.
   */
  public BoundaryContainer getNodeRange() {
    if (nodeRange != null) {
      // A copy is handed out so callers cannot shift the stored range; it stays null until a child
      // insertion has run.
      return new BoundaryContainer(nodeRange);
    }
    else {
      return null;
    }
  }

  /**
   * Insert the {@link #getNode node} at the {@link #getPosition position} if allowed.
   * This operation can be described as follows:
   * <ol>
   * <li> If the {@link #getPosition position} is on the text content of a text node
   * the text node is {@link TextSplit split}.
   * <li> The {@link #getNode node} is {@link ChildInsertion inserted} at the given
   * {@link #getPosition position} if its container node is a node which allows
   * {@link Node#insertBefore children}.
   * </ol>
   */
  public void performEditOperation() {
    // reset state
    reset();

    // shortcuts
    BoundaryPoint position = getPosition();
    // Any null or invalid position or null node leaves the operation unperformed with state reset,
    // and no exception is raised.
    Node node = getNode();

    // check position and node
    if (position != null && position.isValid() &&
        node != null) {

      // shortcuts
      XMLEditorKit editorKit = getEditorKit();

      // check restrictions if necessary
      if (getIgnoreReadOnly() ||
        !editorKit.isRestrictedNode(position.getContainer(),
                                    true, RestrictionSet.NOT_EDITABLE)) {

        // split text node if necessary
        if (isCharacterData(position)) {

          // ensure we have the required sub op
          ensureTextSplit();

          // initialize sub op
          textSplit.setPosition(position);
          // The split shares this operation's update list and direction so boundary containers
          // move consistently with the later insertion.
          textSplit.setUpdateList(getUpdateList());
          textSplit.setAdjustmentDirection(getAdjustmentDirection());

          // perform sub op
          textSplit.performEditOperation();

          // adjust position to insert
          position = textSplit.getSplitBoundary();
        }

        // insert child if possible
        if (isContainerNode(position)) {

          // ensure we have the required sub op
          ensureChildInsertion();

          // initialize sub op
          childInsertion.setPosition(position);
          // After a text split the position points between the two halves in their parent, so the
          // container check below sees an element, document or fragment rather than the character
          // data node.
          childInsertion.setNode(node);
          childInsertion.setUpdateList(getUpdateList());
          childInsertion.setAdjustmentDirection(getAdjustmentDirection());

          // perform sub op
          childInsertion.performEditOperation();

          // extract node range
          nodeRange = childInsertion.getNodeRange();

          // set state
          performed = true;
        }
      }
    }
  }

  /**
   * Return whether this edit operation can be performed.
   */
  public boolean canBePerformed() {
    // shortcuts
    BoundaryPoint position = getPosition();
    Node node = getNode();

    // This check does not test position validity or the container type, so it can return true
    // where performEditOperation then inserts nothing.
    if (position == null || node == null) {
      return false;
    }
    else {
      // shortcuts
      XMLEditorKit editorKit = getEditorKit();

      // handle non-text node
      Node container = position.getContainer();
      if (container == null) {
        return false;
      }
      else if (getIgnoreReadOnly() ||
               !editorKit.isRestrictedNode(container, true, RestrictionSet.NOT_EDITABLE)) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Return whether the specified BoundaryPoint is on a character data node.
   *
   * @param position The point to be checked.
   *
   * @return <code>true<code> if the specified point is inside a character data node,
   *         <code>false</code> otherwise.
   */
  private boolean isCharacterData(BoundaryPoint position) {
    // check the container node
    if (position != null) {
      // Comments count as character data here, so inserting into a comment splits it like a text
      // node.
      Node container = position.getContainer();
      if (container != null) {
        switch (container.getNodeType()) {
          case Node.CDATA_SECTION_NODE:
          case Node.TEXT_NODE:
          case Node.COMMENT_NODE:
            return true;
        }
      }
    }

    // no requirement has been fulfilled so far
    return false;
  }

  /**
   * This helper method determines whether the container of the specified
   * location is an element node, document node or document fragment node.
   *
   * @param position The point to be checked.
   * @return <code>true</code> if the default container node can be used for
   *         element insertion, <code>false</code> otherwise.
   */
  private boolean isContainerNode(BoundaryPoint position) {
    // check the container node
    if (position != null) {
      // Only these three node types accept children through insertBefore; a position in an
      // attribute or processing instruction is ignored.
      Node container = position.getContainer();

      if (container != null) {
        switch (container.getNodeType()) {
          case Node.ELEMENT_NODE:
          case Node.DOCUMENT_NODE:
          case Node.DOCUMENT_FRAGMENT_NODE:
            return true;
        }
      }
    }

    // no requirement has been fulfilled so far
    return false;
  }

  /**
   * Reset internal state.
   */
  private void reset() {
    // reset all except the manually specified bean properties
    // in order to be able to redo the operation
    performed = false;
    // Only results are cleared; position, node and flags set by the caller stay so the same object
    // can be performed again.
    nodeRange = null;
  }

  /**
   * Ensure that the sub op {@link #textSplit} has been created.
   */
  private void ensureTextSplit() {
    // The restriction check was already made against the outer container, so sub ops skip their
    // own read-only checks.
    if (textSplit == null) {
      // create sub op
      textSplit = new TextSplit(getEditorKit());
      // ignore read only
      textSplit.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensure that the sub op {@link #childInsertion} has been created.
   */
  private void ensureChildInsertion() {
    // The child insertion also ignores read-only because permission was decided once by this
    // operation.
    if (childInsertion == null) {
      // create sub op
      childInsertion = new ChildInsertion(getEditorKit());
      // ignore read only
      childInsertion.setIgnoreReadOnly(true);
    }
  }
}
