package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;

import org.w3c.dom.Node;

/**
 * Decides for a kind of inline format whether a node already has the format, for example
 * through an enclosing element ({@link StructureInlineFormattingController}) or through its
 * computed style ({@link StyleInlineFormattingController}). A controller is assigned to format
 * descriptors in an {@link InlineFormattingManager} and belongs to at most one manager.
 */
public abstract class InlineFormattingController {

  /**
   * The manager this controller belongs to; set and cleared by the manager.
   */
  InlineFormattingManager manager;

  protected InlineFormattingController() {
    super();
  }

  /**
   * Returns true if the node is formatted with the format, looking no higher than the root node.
   * @param root the node above which nothing is examined, usually the paragraph container
   * @param node the node to examine
   * @param format the format
   */
  public abstract boolean isFormatted(Node root, Node node, Format format);

  /**
   * Returns the manager this controller belongs to, or null.
   */
  public InlineFormattingManager getManager() {
    return manager;
  }

  /**
   * Returns the editor kit of the manager, or null while the controller belongs to no manager.
   */
  public XMLEditorKit getEditorKit() {
    return manager != null ? manager.getEditorKit() : null;
  }
}
