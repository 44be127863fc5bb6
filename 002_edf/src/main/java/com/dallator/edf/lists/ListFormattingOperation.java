package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a list format to each listable element of the element list (the paragraphs at the
 * caret or in the selection), see {@link ListFormatting}: paragraphs outside lists become the
 * items of one list, lists change their type, an empty format takes the items out of their lists.
 * With a format iterator each element gets the format that follows its list's current format.
 */
public class ListFormattingOperation extends FormattingOperation {

  private ListFormatting listFormatting;

  public ListFormattingOperation() {
    this(null);
  }

  public ListFormattingOperation(XMLEditorKit editorKit) {
    super(editorKit, "List Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (listFormatting != null) {
      listFormatting.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {
    ElementList elementList = getElementList();
    Format format = getFormat();
    XMLEditorKit editorKit = getEditorKit();
    if (elementList == null || format == null || editorKit == null) {
      return;
    }
    List elements = new ArrayList();
    for (int i = 0; i < elementList.getSize(); i++) {
      Object element = elementList.getElementAt(i);
      if (element instanceof BoundaryContainer) {
        elements.add(element);
      }
    }
    if (elements.isEmpty()) {
      return;
    }
    if (listFormatting == null) {
      listFormatting = new ListFormatting(editorKit);
    }
    listFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    listFormatting.setRecorder(getRecorder());
    listFormatting.setBoundaryContainerList(getBoundaryContainerList());
    listFormatting.setUpdateList(getUpdateList());
    List resolvedFormats = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      resolvedFormats.add(resolveFormat(editorKit, (BoundaryContainer) elements.get(i), format));
    }
    // All elements are locked first, so formatting one does not move the others; each is
    // unlocked just before it is formatted.
    for (int i = 0; i < elements.size(); i++) {
      ((BoundaryContainer) elements.get(i)).lock(true);
    }
    for (int i = 0; i < elements.size(); i++) {
      BoundaryContainer element = (BoundaryContainer) elements.get(i);
      element.unlock();
      Format resolved = (Format) resolvedFormats.get(i);
      if (resolved != null) {
        listFormatting.setElement(element);
        listFormatting.setListFormat(resolved);
        listFormatting.performEditOperation();
      }
    }
  }

  private Format resolveFormat(XMLEditorKit editorKit, BoundaryContainer element, Format format) {
    FormatIterator iterator = getFormatIterator();
    if (iterator != null) {
      Format current = editorKit.getListToolkit().getListFormatForElement(element, format.getFormatDescriptor());
      if (current != null) {
        Format next = iterator.next(current);
        if (next != null) {
          return next;
        }
      }
    }
    return format;
  }
}
