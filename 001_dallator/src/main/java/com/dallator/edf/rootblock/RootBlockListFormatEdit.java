/*
 * Applies a format to every root block in the operation's element list by running one reused
 * RootBlockFormatEdit per entry. When a FormatIterator is set, each block's format is derived from
 * its current format rather than taken from the request, so the blocks of one list can end up with
 * different formats.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public class RootBlockListFormatEdit extends FormattingOperation {

  /**
   * Created on first use and reused for every block and every later call.
   */
  private RootBlockFormatEdit formatter;

  public RootBlockListFormatEdit() {
    this(null);
  }

  public RootBlockListFormatEdit(XMLEditorKit kit) {
    super(kit, "Root Block Formatting");
  }
  
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    if (formatter != null) {
      formatter.setEditorKit(editorKit);
    }
  }

  @Override
  public void apply() {
    beforeFormatting();

    try {
      ElementList ranges = getElementList();
      Format format = getFormat();

      if (ranges != null && format != null) {
        // The ElementList is used as a ListModel directly.
        ListModel elements = asListModel(ranges, format);
        formatEachRootBlock(format, elements);
      }
    }
    finally {
      afterFormatting();
    }
  }

  private ListModel asListModel(ElementList ranges, Format format) {
    return ranges;
  }
  
  private void formatEachRootBlock(Format format, ListModel elements) {
    final int size = elements.getSize();
    if (size > 0) {
      ensureFormatter();
      // Source and edit context are set once, before the loop, and shared by every block edit.
      formatter.setSource(getSource());
      formatter.setEditContext(getEditContext());
      for (int i = 0; i < size; i++) {
        // Each entry must be a BoundaryContainer (a root block range) and becomes the formatter's target in turn.
        BoundaryContainer range = (BoundaryContainer) elements.getElementAt(i);

        formatter.setTarget(range);
        formatter.setFormat(resolveFormat(range, format));
        formatter.apply();
      }
    }
  }

  private void beforeFormatting() {
  }

  private void afterFormatting() {
  }

  protected Format resolveFormat(Range range, Format format) {
    // Without an iterator, every block gets the requested format unchanged.
    FormatIterator iterator = getFormatIterator();
    if (iterator != null) {
      Format result = format;
      Format rootBlockFormat = getRootBlockToolkit().getFormatForRootBlock(range, format.getSelector());
      if (rootBlockFormat != null) {
        // The block's current format for the requested selector goes to the iterator, and its next
        // value is applied; a block with no current format gets the requested format.
        result = iterator.next(rootBlockFormat);
      }
      return result;
    }
    return format;
  }

  private final void ensureFormatter() {
    if (formatter == null) {
      formatter = new RootBlockFormatEdit(getEditorKit());
    }
  }

}
