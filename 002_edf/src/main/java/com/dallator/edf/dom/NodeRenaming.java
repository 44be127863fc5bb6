package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This edit operation renames a DOM node.
 */
public class NodeRenaming extends EditOperation {
  /**
   * The node to be renamed.
   */
  Node node;

  /**
   * The node's new name.
   */
  String nodeName;

  /**
   * The operation's completed field. Initially set to false, but set to true
   * during {@link #performEditOperation} if the operation was successful.
   */
  private boolean   performed;

  /**
   * The result of this operation, i.e., the renamed node, which is set to the
   * passed <code>node</code> property value and only set as the result during
   * {@link #performEditOperation} if the operation was successfully performed.
   */
  Node renamedNode;

  /**
   * The internal adjustment operation is lazily initialized and reused
   * for as long as possible.
   */
  private Adjustment adjustment;

  /**
   * Construct an empty node renaming operator.
   */
  public NodeRenaming() {
    // The no-argument form leaves the kit unset, so restriction checks need one unless read-only
    // is ignored.
    this(null);
  }

  /**
   * Construct a node renaming operator with an associated
   * {@link com.dallator.edf.XMLEditorKit}.
   *
   * @param kit The editor kit to be affected by this operation.
   */
  public NodeRenaming(XMLEditorKit kit) {
    super(kit, "Node Renaming");
  }

  /**
   * Set the node which will be renamed.
   *
   * @param node The node which will be renamed.
   */
  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Return the node which is the first parameter to the renaming operation.
   *
   * @return The current node which will be renamed.
   */
  public Node getNode() {
    return node;
  }

  /**
   * Set the new name that will be set for the specified node.
   *
   * @param name The new node name.
   */
  public void setNodeName(String name) {
    nodeName = name;
  }

  /**
   * Return the name of the node which is the second parameter to the renaming operation.
   *
   * @return The new name of the node to be renamed.
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * Return whether this edit operation has successfully performed, false otherwise.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Return the renamed node if the operation has been successfully performed,
   * otherwise the node passed as parameter.
   */
  public Node getRenamedNode() {
    return renamedNode;
  }

  /**
   * Set the new name of the specified node if it has a parent,
   * its name differs and it may be edited.
   */
  public void performEditOperation() {
    // reset state
    reset();

    // shortcuts
    XMLEditorKit editorKit = getEditorKit();

    // check whether allowed
    if (node != null &&
      (getIgnoreReadOnly() ||
        !editorKit.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE))) {

      // shortcuts
      Node parentNode = node.getParentNode();
      // Renaming is refused for parentless nodes and when the new name equals the current one, so
      // a null new name with a non-null current name still counts as different.
      String currentName = node.getNodeName();

      // check whether allowed
      if (parentNode != null &&
        currentName != null &&
        !currentName.equals(nodeName)) {

        // retrieve and set result node by renaming the old one
        renamedNode = DOMToolkit.rename(node, node.getNamespaceURI(), nodeName);

        // ensure we have the required adjustment
        ensureAdjustment();
        // update boundary containers
        adjustment.check(getBoundaryContainerList());

        // set state
        performed = true;
      }
    }
  }

  /**
   * Mirrors the checks of performEditOperation without renaming.
   */
  public boolean canBePerformed() {
    // shortcuts
    XMLEditorKit editorKit = getEditorKit();

    // check whether allowed
    if (node != null &&
      (getIgnoreReadOnly() ||
        !editorKit.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE))) {

      // shortcuts
      Node parentNode = node.getParentNode();
      String currentName = node.getNodeName();

      // check whether allowed
      if (parentNode != null &&
        currentName != null &&
        !currentName.equals(nodeName)) {

        return true;
      }
    }

    // no case above matched
    return false;
  }

  /**
   * Reset internal state before each execution.
   */
  private final void reset() {
    // initialize state
    performed = false;
    // Until a successful rename, the result is the input node itself.
    renamedNode = node;
  }

  /**
   * Ensure that {@link #adjustment} has been set.
   */
  private final void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  /**
   * This sub class implements the modification of
   * boundary containers in reaction to a node renaming
   * done by an instance of the outer class.
   */
  final class Adjustment extends AbstractAdjustment {
    protected void adjust() {
      // check correspondence
      if (getContainer() == node) {
        // Only points whose container is the renamed node change; offsets stay because the
        // children move with it.
        setContainer(renamedNode);
      }
    }
  }
}
