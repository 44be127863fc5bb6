/*
 * Resolves between string IDs and document nodes or element ranges. Every lookup, validity check
 * and ID creation is handed to the ID map of the editor kit's current document. The map is fetched
 * anew on each call, so results follow whatever document the kit holds at that moment. When the
 * kit or its document is null, lookups yield null and checks yield false. A format descriptor set
 * from outside supplies the formats used for IDs.
 */
package com.dallator.edf;

import com.dallator.edf.block.Block;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.IdMap;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A helper class for IDs.
 */
public class IdManager extends BaseToolkit {

  // -------------------------------------------------------------------------
  // Variables
  // -------------------------------------------------------------------------

  private FormatDescriptor formatDescriptor;



  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  public IdManager(XMLEditorKit editorKit) {
    super(editorKit);
  }



  // -------------------------------------------------------------------------
  // Accessors
  // -------------------------------------------------------------------------

  public void setIdFormatDescriptor(FormatDescriptor idFormatDescriptor) {
    this.formatDescriptor = idFormatDescriptor;
  }



  public FormatDescriptor getIdFormatDescriptor() {
    return formatDescriptor;
  }



  /**
   * Returns null until a descriptor has been set; after that the descriptor picks the format for
   * the given hint.
   */
  public Format createIdFormat(String formatHint) {
    return formatDescriptor != null ? formatDescriptor.getFormat(formatHint)
                                    : null;
  }



  public Format createEmptyIdFormat() {
    return formatDescriptor != null ? formatDescriptor.getEmptyFormat()
                                    : null;
  }



  public Node getNodeForId(String id) {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.getNodeForId(id) : null;
  }



  /**
   * Turns an ID into a range. A block node becomes its block, determined at offset 0. An inline
   * node becomes the block determined in its parent at the node's child index. Any other node is
   * wrapped as a single-node boundary container. An unknown ID gives null.
   */
  public Range getElementForId(String id) {
    Node node = getNodeForId(id);
    if (node != null) {
      XMLEditorKit ek = getEditorKit();
      if (ek.isBlock(node)) {
        Block elementRange = ek.getBlockToolkit().determineBlock(node, 0);
        // The block toolkit's result is not returned when it has no block element and is empty;
        // the bare node is wrapped instead.
        if (elementRange.getBlockElement() == null && elementRange.isEmpty()) {
          // Return isolated empty nodes only for empty block.
          return new BoundaryContainer(node);
        }
        else {
          return elementRange;
        }
      }
      else if (ek.isInline(node)) {
        // Example: an inline node that is the third child of its parent is resolved with index 2.
        return ek.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.
            indexOf(node));
      }
      else {
        return new BoundaryContainer(node);
      }
    }
    return null;
  }



  public String getIdForNode(Node node) {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.getIdForNode(node) : null;
  }



  /**
   * Anonymous blocks have no element to carry an ID, so they yield null. For ranges that are not
   * blocks, the ID is read from the single node the range spans.
   */
  public String getIdForElement(Range elementRange) {
    if (elementRange instanceof Block) {
      Block block = (Block)elementRange;
      if (block.isAnonymous()) {
        return null;
      }
      return getIdForNode(block.getBlockElement());
    } else {
      Node node = RangeToolkit.getSingleNodeFragmentNode(elementRange);
      return getIdForNode(node);
    }
  }



  public String createId() {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.createId() : null;
  }



  /**
   * Reuses the element's existing ID when it has one, and only otherwise asks the map for a new
   * one. A null range gives null.
   */
  public String createIdForElement(Range elementRange) {
    if (elementRange != null) {
      String id = getIdForElement(elementRange);
      return id != null ? id
                        : createId();
    }
    return null;
  }



  /**
   * Without a current ID map, this check and the two below answer false.
   */
  public boolean isIdValid(String id) {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.isIdValid(id) : false;
  }



  public boolean isIdAvailable(String id) {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.isIdAvailable(id) : false;
  }



  public boolean isIdValidAndAvailable(String id) {
    IdMap idMap = currentIdMap();
    return idMap != null ? idMap.isIdValidAndAvailable(id) : false;
  }



  // -------------------------------------------------------------------------
  // Internal
  // -------------------------------------------------------------------------

  private IdMap currentIdMap() {
    // Each call goes from the editor kit to its document, so no ID map is cached between calls.
    XMLEditorKit ek = getEditorKit();
    if (ek != null) {
      PSVIDocumentImplExt document = ek.getDocument();
      if (document != null) {
        return document.getIdMap();
      }
    }
    return null;
  }

}
