/*
 * Each node of the element list that is still attached and not restricted against formatting is
 * resolved to its target format and then changed in place. A node is renamed and given the format,
 * has the format removed, or is cut. The helper operations for renaming, cutting and change
 * recording are created on first use and reused for every later node and run. setEditorKit passes
 * the kit on to whichever helpers already exist.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;

/**
 * Applies a format to each inline element of the element list (the inline elements at the caret
 * or in the selection): a valid format is added to the element, or renames it when the format
 * uses the element name; an empty format is removed from the element, or unwraps it when the
 * format uses the element name. With a format iterator each element gets the format that follows
 * its own current format.
 */
public class InlineElementFormatting extends FormattingOperation {

  /**
   * Created lazily and kept between runs. Each is set to ignore read-only because
   * performEditOperation has already checked the node's formatting restriction.
   */
  private NodeRenaming renaming;
  private NodeCutting cutting;
  private ChangeInsertion changeInsertion;

  public InlineElementFormatting() {
    this(null);
  }

  public InlineElementFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Inline Element Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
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

  public void performEditOperation() {
    ElementList list = getElementList();
    Format format = getFormat();
    XMLEditorKit editorKit = getEditorKit();
    if (list == null || format == null || editorKit == null) {
      return;
    }
    // Later elements first, so edits do not move the earlier ones.
    for (int i = list.getSize() - 1; i >= 0; i--) {
      Object element = list.getElementAt(i);
      // Entries that are not DOM nodes are skipped. A node whose parent is null is detached and is
      // skipped too.
      if (element instanceof Node) {
        Node node = (Node) element;
        if (node.getParentNode() != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING))) {
          formatNode(editorKit, node, resolveFormat(node, format));
        }
      }
    }
  }

  /**
   * With an iterator, a node whose current format of this descriptor is A is given
   * iterator.next(A). If the node has no such format, or the iterator returns null, the requested
   * format is used unchanged.
   */
  private Format resolveFormat(Node node, Format format) {
    FormatIterator iterator = getFormatIterator();
    if (iterator != null) {
      Format current = format.getFormatDescriptor().getFormat(node);
      if (current != null) {
        Format next = iterator.next(current);
        if (next != null) {
          return next;
        }
      }
    }
    return format;
  }

  private void formatNode(XMLEditorKit editorKit, Node node, Format format) {
    boolean usesNodeName = format.getFormatDescriptor().usesNodeName();
    if (format.isValid()) {
      // A node that already carries the format is left alone, so no change is recorded for it.
      if (format.isFormatted(node)) {
        return;
      }
      if (usesNodeName && format.getNodeName() != null) {
        if (renaming == null) {
          renaming = new NodeRenaming(editorKit);
          renaming.setIgnoreReadOnly(true);
        }
        renaming.setNode(node);
        renaming.setNodeName(format.getNodeName());
        renaming.setBoundaryContainerList(getBoundaryContainerList());
        renaming.setUpdateList(getUpdateList());
        renaming.performEditOperation();
        // Renaming can put a new node in place of the old one. The format and the change record
        // must then go to the renamed node.
        if (renaming.getRenamedNode() != null) {
          node = renaming.getRenamedNode();
        }
      }
      format.addFormat(node);
      recordChange(editorKit, node);
    } else if (format.isEmpty()) {
      if (usesNodeName) {
        // The node is cut only when its own name matches the descriptor. Cutting records no change
        // here.
        if (format.getFormatDescriptor().isSameFormat(node)) {
          if (cutting == null) {
            cutting = new NodeCutting(editorKit);
            cutting.setIgnoreReadOnly(true);
          }
          cutting.setNode(node);
          cutting.setBoundaryContainerList(getBoundaryContainerList());
          cutting.setUpdateList(getUpdateList());
          cutting.performEditOperation();
        }
      } else {
        format.removeFormat(node);
        recordChange(editorKit, node);
      }
    }
  }

  private void recordChange(XMLEditorKit editorKit, Node node) {
    Recorder recorder = getRecorder();
    // A change is recorded only when a recorder is set and the node is still attached. The change
    // type is set once, when the helper is created.
    if (recorder != null && node.getParentNode() != null) {
      if (changeInsertion == null) {
        changeInsertion = new ChangeInsertion(editorKit);
        changeInsertion.setType("ro-edf-change");
        changeInsertion.setIgnoreReadOnly(true);
      }
      changeInsertion.setUpdateList(getUpdateList());
      changeInsertion.setRange(new BoundaryContainer(node));
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();
    }
  }
}
