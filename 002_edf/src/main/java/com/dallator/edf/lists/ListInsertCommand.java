package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the listable elements (the paragraphs and list items at the caret or in the selection)
 * into a list of the given type, as one edit (see ListFormattingOperation): paragraphs become the
 * items of one list, lists of another type change their type. The start and end offsets leave out
 * that many elements at the start and the end of the element list.
 */
public class ListInsertCommand {

  private XMLEditorKit editorKit;
  private ElementList listableElements;
  private Format listType;
  private int startOffset;
  private int endOffset;

  public ListInsertCommand() {
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public void setListableElements(ElementList listableElements) {
    this.listableElements = listableElements;
  }

  /**
   * Sets the format of the list to put the elements in (e.g. the name format of "ol").
   */
  public void setListType(Format listType) {
    this.listType = listType;
  }

  public void setStartOffset(int startOffset) {
    this.startOffset = startOffset;
  }

  public void setEndOffset(int endOffset) {
    this.endOffset = endOffset;
  }

  public void execute() {
    if (editorKit == null || listableElements == null || listType == null) {
      return;
    }
    List elements = new ArrayList();
    int end = listableElements.getSize() - Math.max(0, endOffset);
    for (int i = Math.max(0, startOffset); i < end; i++) {
      elements.add(listableElements.getElementAt(i));
    }
    if (elements.isEmpty()) {
      return;
    }
    ListFormattingOperation operation = new ListFormattingOperation(editorKit);
    operation.setElementList(new DefaultElementList(elements, listableElements.getSelectionDescriptor()));
    operation.setFormat(listType);
    operation.setRecorderByChangeToolkit();
    operation.perform();
  }
}
