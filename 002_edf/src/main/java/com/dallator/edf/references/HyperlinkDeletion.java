/*
 * Removes each hyperlink in a list. It first collects the Node entries of the element list, then
 * walks them from last to first, skipping any hyperlink that is no longer in the tree. A hyperlink
 * with children has each added format and then its href format cleared over its contents by a
 * reused InlineFormatting. An empty hyperlink is removed by a reused Deletion. Both sub-operations
 * share this operation's boundary container list, recorder and read-only setting.
 */
package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Removes hyperlinks: a hyperlink with content loses its link target and the added formats (such
 * as title and target) while its text stays; the inline formatting rules then remove the anchor
 * element unless it is also a bookmark. A hyperlink without content is deleted.
 */
public class HyperlinkDeletion extends EditOperation {

  private ElementList hyperlinkList;
  /**
   * Extra formats cleared before the href format, in the order they were added;
   * addFormatDescriptor drops null descriptors.
   */
  private final List formatDescriptors = new ArrayList();
  /**
   * Both sub-operations are created lazily, reused across hyperlinks and runs, and updated by
   * setEditorKit.
   */
  private InlineFormatting inlineFormatting;
  private Deletion deletion;

  public HyperlinkDeletion() {
    this(null);
  }

  public HyperlinkDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Hyperlink Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
    if (deletion != null) {
      deletion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the hyperlink nodes to remove.
   */
  public void setHyperlinkList(ElementList hyperlinkList) {
    this.hyperlinkList = hyperlinkList;
  }

  public ElementList getHyperlinkList() {
    return hyperlinkList;
  }

  /**
   * Adds the descriptor of a further format that is removed with the link.
   */
  public void addFormatDescriptor(FormatDescriptor descriptor) {
    if (descriptor != null) {
      formatDescriptors.add(descriptor);
    }
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || hyperlinkList == null) {
      return;
    }
    // Only Node entries are kept; other kinds of elements in the list are ignored.
    List nodes = new ArrayList();
    for (int i = 0; i < hyperlinkList.getSize(); i++) {
      Object element = hyperlinkList.getElementAt(i);
      if (element instanceof Node) {
        nodes.add(element);
      }
    }
    for (int i = nodes.size() - 1; i >= 0; i--) {
      Node hyperlink = (Node) nodes.get(i);
      // A hyperlink detached by earlier work, or passed in already detached, is skipped.
      if (hyperlink.getParentNode() == null) {
        continue;
      }
      if (hyperlink.hasChildNodes()) {
        removeFormats(editorKit, hyperlink);
      } else {
        if (deletion == null) {
          deletion = new Deletion(editorKit);
        }
        deletion.setRange(new BoundaryContainer(hyperlink));
        deletion.setBoundaryContainerList(getBoundaryContainerList());
        deletion.setRecorder(getRecorder());
        deletion.setIgnoreReadOnly(getIgnoreReadOnly());
        deletion.performEditOperation();
      }
    }
  }

  private void removeFormats(XMLEditorKit editorKit, Node hyperlink) {
    if (inlineFormatting == null) {
      inlineFormatting = new InlineFormatting(editorKit);
    }
    inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
    inlineFormatting.setRecorder(getRecorder());
    inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    for (int i = 0; i < formatDescriptors.size(); i++) {
      // Clearing a format can take the anchor element out of the tree, so each step checks the
      // parent and stops once the hyperlink is detached.
      if (hyperlink.getParentNode() == null) {
        return;
      }
      format(editorKit, hyperlink, ((FormatDescriptor) formatDescriptors.get(i)));
    }
    // The href format is cleared last, after all extra formats, and only if the hyperlink is still
    // attached.
    FormatDescriptor hrefDescriptor = editorKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor();
    if (hrefDescriptor != null && hyperlink.getParentNode() != null) {
      format(editorKit, hyperlink, hrefDescriptor);
    }
  }

  private void format(XMLEditorKit editorKit, Node hyperlink, FormatDescriptor descriptor) {
    // The block starts at offset 0 of the hyperlink and the range spans its contents. Applying the
    // descriptor's empty format clears that one format there.
    inlineFormatting.setBlock(new Block(hyperlink, 0, editorKit));
    inlineFormatting.setRange(BoundaryContainer.fromNodeContents(hyperlink));
    inlineFormatting.setFormat(descriptor.getEmptyFormat());
    inlineFormatting.performEditOperation();
  }
}
