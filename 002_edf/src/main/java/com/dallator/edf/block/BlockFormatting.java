/*
 * Applies or removes one block-level format on a single Block, using the Format held by the base
 * class. performEditOperation goes ahead only when the block's current format for the same
 * descriptor differs and the block is not inside a table caption. A valid format then either wraps
 * an anonymous block's content in a new element or renames and formats the block's existing
 * element. An empty format strips the element's format and may cut the element. Every DOM change
 * goes through lazily created helpers that skip read-only checks, so all restriction checks are
 * made here first. Any successful change is then recorded.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlockFormatting
    extends AbstractFormatting {

  /**
   * Fixed iterator configuration, used only by isOnlyChildParagraph to find the block-level parent
   * of a paragraph element.
   */
  private static final BlockLevelConfig paragraphConfig = new BlockLevelConfig(false, false, false, false, false, true, false,
      false, false, true, false, false, false);

  private Block block;
  private boolean preventAnonymousParagraphs;
  /**
   * Cleared at the start of each performEditOperation and set by whichever branch changed the DOM;
   * it decides whether recordChange runs and what hasBeenPerformed reports.
   */
  private boolean performed;
  /**
   * Holds getEditorKit() only while performEditOperation runs and is nulled in its finally block;
   * every private helper below depends on it being set.
   */
  private XMLEditorKit editorKit;
  private NodeInjection injection;
  private NodeRenaming renaming;
  private NodeCutting cutting;
  private ChangeInsertion changeInsertion;

  public BlockFormatting() {
    this(null);
  }

  public BlockFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Block Formatting");
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  public void setPreventAnonymousParagraphs(boolean preventAnonymousParagraphs) {
    this.preventAnonymousParagraphs = preventAnonymousParagraphs;
  }

  public boolean getPreventAnonymousParagraphs() {
    return preventAnonymousParagraphs;
  }

  /**
   * Passes the new kit on to helpers that already exist so they do not keep using the old one;
   * helpers created later take the kit cached for the current operation.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (injection != null) {
      injection.setEditorKit(editorKit);
    }
    if (renaming != null) {
      renaming.setEditorKit(editorKit);
    }
    if (cutting != null) {
      cutting.setEditorKit(editorKit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(editorKit);
    }
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    resetPerformed();

    try {
      editorKit = getEditorKit();
      Format format = getFormat();
      // isFormatDifferent is false when the toolkit finds no format for the block, so such a block
      // is left untouched just like one that already has the format.
      if (block != null && format != null && isFormatDifferent(format, block) && !isInTableCaption(block)) {
        // A format that is neither valid nor empty falls through both branches and changes
        // nothing.
        if (format.isValid()) {
          applyFormat(format);
        }
        else if (format.isEmpty()) {
          removeFormat(format);
        }
        if (performed) {
          recordChange();
        }
      }
    }
    finally {
      releaseEditorKit();
    }
  }

  private void applyFormat(Format format) {
    // An anonymous block has no element of its own, so the format needs a new parent element
    // around its content.
    if (block.isAnonymous()) {
      wrapInElement(format);
    }
    else {
      applyToElement(format);
    }
  }

  private void wrapInElement(Format format) {
    Node blockContainer = block.getBlockContainer();
    // Unless read-only is ignored, the container must not be restricted against formatting,
    // because the new element is inserted into it.
    if (blockContainer != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(blockContainer, true, RestrictionSet.NO_FORMATTING))) {
      Element newParent = editorKit.createElement(blockContainer, resolveNodeName(format));
      if (newParent != null) {
        // The format is set on the new element before it is injected, so the element enters the
        // document already formatted.
        format.addFormat(newParent);

        ensureInjection();
        injection.setNewParent(newParent);
        injection.setParent(block.getBlockContainer());
        // The children from the first node after the start boundary through the last node before
        // the end boundary are moved under newParent.
        injection.setStartChild(BoundaryPoint.getFirstNodeAfter(block.getStartContainer(), block.getStartOffset()));
        injection.setEndChild(BoundaryPoint.getFirstNodeBefore(block.getEndContainer(), block.getEndOffset()));
        injection.setUpdateList(getUpdateList());
        injection.performEditOperation();

        // Re-points the block at the new element's contents so that recordChange covers the
        // wrapped range.
        block.selectNodeContents(newParent);

        performed = true;
      }
    }
  }

  private void applyToElement(Format format) {
    Node blockElement = block.getBlockElement();
    if (blockElement != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(blockElement, false, RestrictionSet.NO_FORMATTING))) {
      // Only descriptors that use the node name need a rename; otherwise the element keeps its
      // name and only addFormat applies.
      if (format.getFormatDescriptor().usesNodeName()) {
        ensureRenaming();
        renaming.setNode(blockElement);
        renaming.setNodeName(resolveNodeName(format));
        renaming.setUpdateList(getUpdateList());
        renaming.performEditOperation();

        // Renaming can produce a different node, so the renamed one is used for the selection and
        // for addFormat.
        blockElement = renaming.getRenamedNode();
        block.selectNodeContents(blockElement);
      }
      format.addFormat(blockElement);
      performed = true;
    }
  }

  /**
   * Anonymous blocks have no element carrying a format, so there is nothing to remove from them.
   */
  private void removeFormat(Format format) {
    if (!block.isAnonymous()) {
      Node blockElement = block.getBlockElement();
      if (blockElement != null) {
        Node parentNode = blockElement.getParentNode();
        boolean usesAttributesOnly = format.getFormatDescriptor().usesAttributesOnly();
        // The element must not be restricted, and unless only attributes change, its parent must
        // not be restricted either, since the element itself may be cut from it.
        if (parentNode != null && (getIgnoreReadOnly() || (!editorKit.isRestrictedNode(blockElement, false, RestrictionSet.NO_FORMATTING) &&
            (usesAttributesOnly || !editorKit.isRestrictedNode(parentNode, true, RestrictionSet.NO_FORMATTING))))) {
          format.removeFormat(blockElement);
          if (usesAttributesOnly) {
            // After the attributes are stripped, a default paragraph that is the only child of a
            // list item or table cell is cut.
            if (isOnlyChildParagraph(blockElement)) {
              removeNode(blockElement);
            }
          }
          else {
            // With preventAnonymousParagraphs set, an element that is not such an only-child
            // paragraph gets the default paragraph format instead of being cut, so its content
            // keeps an element.
            if (preventAnonymousParagraphs && !isOnlyChildParagraph(blockElement)) {
              applyToElement(editorKit.getBlockToolkit().getDefaultParagraphFormat());
            }
            else {
              removeNode(blockElement);
            }
          }
          performed = true;
        }
      }
    }
  }

  private void removeNode(Node node) {
    // The block is pointed at the node and kept locked only while the cutting helper runs.
    block.selectNode(node);

    block.lock(false);

    ensureCutting();
    cutting.setNode(node);
    cutting.setUpdateList(getUpdateList());
    cutting.performEditOperation();

    block.unlock();
  }

  /**
   * Nothing is recorded without a recorder; otherwise a change of type "ro-edf-change" is inserted
   * over the block's current range.
   */
  private void recordChange() {
    Recorder recorder = determineRecorder();
    if (recorder != null) {
      block.lock(false);

      ensureChangeInsertion();
      changeInsertion.setUpdateList(getUpdateList());
      changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      changeInsertion.setRange(block.getBlockRange());
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();

      block.unlock();
    }
  }

  private boolean isFormatDifferent(Format format, Block block) {
    Format blockFormat = editorKit.getBlockToolkit().getFormatForBlock(block, format.getFormatDescriptor());
    return blockFormat != null && !blockFormat.equals(format);
  }

  private boolean isInTableCaption(Block block) {
    return block.getContainingTableCaption() != null;
  }

  /**
   * Falls back from the format's own node name to the markup language's default paragraph element,
   * and returns null when neither is available.
   */
  private String resolveNodeName(Format format) {
    String nodeName = format.getNodeName();
    if (nodeName != null) {
      return nodeName;
    }

    MarkupLanguageConfig mlConfig = editorKit.getMarkupLanguageConfig();
    if (mlConfig != null) {
      return mlConfig.getDefaultParagraphElement();
    }

    return null;
  }

  /**
   * Checks the field block, not element, for being the only child. The result is true only for a
   * default paragraph whose parent is a list item or table cell; for a list item the check uses
   * LIST_ITEMS and NO_LISTS.
   */
  private boolean isOnlyChildParagraph(Node element) {
    if (editorKit.getBlockToolkit().isDefaultParagraph(element, true)) {
      BlockLevelIterator blockIterator = editorKit.getBlockLevelIterator();
      Node parent = blockIterator.getParentNode(element, paragraphConfig);
      if (parent != null) {
        if (editorKit.getListToolkit().isListItem(parent)) {
          return blockIterator.isOnlyChild(block, BlockLevelConfig.LIST_ITEMS, BlockLevelConfig.NO_LISTS);
        }
        else if (editorKit.getTableToolkit().isTableCell(parent)) {
          return blockIterator.isOnlyChild(block);
        }
      }
    }

    return false;
  }

  private void resetPerformed() {
    performed = false;
  }

  private void releaseEditorKit() {
    editorKit = null;
  }

  /**
   * Each helper is created once and reused across operations, with read-only checks turned off
   * because this class has already checked restrictions.
   */
  private void ensureInjection() {
    if (injection == null) {
      injection = new NodeInjection(editorKit);
      injection.setIgnoreReadOnly(true);
    }
  }

  private void ensureRenaming() {
    if (renaming == null) {
      renaming = new NodeRenaming(editorKit);
      renaming.setIgnoreReadOnly(true);
    }
  }

  private void ensureCutting() {
    if (cutting == null) {
      cutting = new NodeCutting(editorKit);
      cutting.setIgnoreReadOnly(true);
    }
  }

  private void ensureChangeInsertion() {
    if (changeInsertion == null) {
      changeInsertion = new ChangeInsertion(editorKit);
      changeInsertion.setType("ro-edf-change");
      changeInsertion.setIgnoreReadOnly(true);
    }
  }

}
