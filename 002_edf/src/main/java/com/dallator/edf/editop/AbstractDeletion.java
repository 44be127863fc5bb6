package com.dallator.edf.editop;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Base of the operations that delete a range or a list of ranges. After the deletion the
 * collapsed positions tell where the deleted content was; the caret goes there.
 */
public abstract class AbstractDeletion extends EditOperation {

  private Range range;
  private Range[] rangeList;
  private boolean normalizeRange = true;
  private DeletionCaretUpdate deletionCaretUpdate;

  public AbstractDeletion() {
    this(null, null);
  }

  public AbstractDeletion(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  /**
   * Returns the start of the place where the deleted content was, after the deletion.
   */
  public abstract BoundaryPoint getCollapsedStartPosition();

  /**
   * Returns the end of the place where the deleted content was, after the deletion.
   */
  public abstract BoundaryPoint getCollapsedEndPosition();

  // ---------------------------------------------------------------------------
  // Ranges
  // ---------------------------------------------------------------------------

  /**
   * Sets the one range to delete; it replaces a range list.
   */
  public void setRange(Range range) {
    this.range = range;
    this.rangeList = null;
  }

  /**
   * Sets the range of characters [startIndex, endIndex) of the component's text.
   */
  public void setRange(int startIndex, int endIndex) {
    XMLEditorKit editorKit = getEditorKit();
    JXMLComponent component = editorKit != null ? editorKit.getComponent() : null;
    ViewCharSequence text = component != null ? component.getViewCharSequence() : null;
    if (text != null) {
      setRange(text.getBoundaryContainer(Math.min(startIndex, endIndex), Math.max(startIndex, endIndex)));
    }
  }

  /**
   * Sets the range that selects the node.
   */
  public void setRangeByNode(Node node) {
    setRange(node != null ? new BoundaryContainer(node) : null);
  }

  public Range getRange() {
    return range;
  }

  /**
   * Sets the ranges to delete; they replace a single range.
   */
  public void setRangeList(Range[] rangeList) {
    this.rangeList = rangeList;
    this.range = null;
  }

  /**
   * Sets the ranges of the elements of the list (ranges themselves, such as blocks).
   */
  public void setRangeListByElementList(ListModel elementList) {
    if (elementList == null) {
      setRangeList(null);
      return;
    }
    Range[] ranges = new Range[elementList.getSize()];
    for (int i = 0; i < ranges.length; i++) {
      ranges[i] = new BoundaryContainer((Range) elementList.getElementAt(i));
    }
    setRangeList(ranges);
  }

  /**
   * Sets the ranges that select the nodes of the list.
   */
  public void setRangeListByNodeList(ListModel nodeList) {
    if (nodeList == null) {
      setRangeList(null);
      return;
    }
    Range[] ranges = new Range[nodeList.getSize()];
    for (int i = 0; i < ranges.length; i++) {
      ranges[i] = new BoundaryContainer((Node) nodeList.getElementAt(i));
    }
    setRangeList(ranges);
  }

  public Range[] getRangeList() {
    return rangeList;
  }

  /**
   * Sets whether the ranges are first narrowed to the content that can be deleted.
   */
  public void setNormalizeRange(boolean normalizeRange) {
    this.normalizeRange = normalizeRange;
  }

  public boolean getNormalizeRange() {
    return normalizeRange;
  }

  // ---------------------------------------------------------------------------
  // Caret
  // ---------------------------------------------------------------------------

  /**
   * Sets where the caret goes: 0 nowhere, 2 to the collapsed end position, any other value to the
   * collapsed start position.
   */
  public void setCaretUpdate(int caretUpdate) {
    if (deletionCaretUpdate == null) {
      deletionCaretUpdate = new DeletionCaretUpdate();
    }
    deletionCaretUpdate.mode = caretUpdate;
    setCaretUpdate(deletionCaretUpdate);
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    if (deletionCaretUpdate == null) {
      deletionCaretUpdate = new DeletionCaretUpdate();
    }
    return deletionCaretUpdate;
  }

  /**
   * Moves the caret to the place of the deleted content.
   */
  static final class DeletionCaretUpdate extends CaretUpdate {

    int mode = 1;

    public void prepareCaretUpdate(EditOperation editOperation) {
      // the deletion records its collapsed positions itself
    }

    public void performCaretUpdate(EditOperation editOperation) {
      if (mode == 0 || !(editOperation instanceof AbstractDeletion)) {
        return;
      }
      AbstractDeletion deletion = (AbstractDeletion) editOperation;
      Caret caret = deletion.getCaret();
      BoundaryPoint point = mode == 2 ? deletion.getCollapsedEndPosition() : deletion.getCollapsedStartPosition();
      if (caret != null && point != null && point.getContainer() != null) {
        caret.move(point.getContainer(), point.getOffset());
      }
    }
  }
}
