/*
 * Replaces the content of one or more ranges with a node by running a nested Insertion and then,
 * for whatever part of the ranges the inserted node does not cover, a nested Deletion.
 * performEditOperation picks the target ranges from an explicit range, a range list or the caret.
 * replaceRanges then classifies the replacement with describeReplacement, finds the insertion
 * point, passes the settings to the insertion and subtracts the inserted area in
 * getRemainingRanges. Both nested operations share one update list owned by this object. Per-call
 * inputs are cleared after every run, so node and range must be set again before each call, while
 * the resulting node and insertion ranges stay readable.
 */
package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class Replacement extends EditOperation {

  /**
   * Public default for tableComposeType, handed unchanged to the nested Insertion on each run.
   */
  public static final int TABLE_COMPOSE_TYPE_DEFAULT_VALUE = 2;

  /**
   * Kind codes compared with ElementInfo.getElementType in describeReplacement. As a replacement
   * type, NODE_TYPE_BLOCK also decides that insertion goes to the raw range start rather than to
   * the first editable element.
   */
  private static final int NODE_TYPE_NONE = 0;
  private static final int NODE_TYPE_TEXT = 1;
  private static final int NODE_TYPE_BLOCK = 2;
  private static final int NODE_TYPE_INLINE = 3;

  /**
   * Explicit target ranges. setRange and setRangeList each null the other, so at most one is set,
   * and both are cleared after every run.
   */
  private Range range;
  private Range[] rangeList;
  private Node node;
  private boolean adjustWordSeparators;
  private boolean applyInlineFormats;
  private NodeProvider nodeProvider;
  private int tableComposeType = TABLE_COMPOSE_TYPE_DEFAULT_VALUE;

  /**
   * Ranges reported by the nested Insertion in the last run. They survive clearState and are
   * handed out only as clones.
   */
  private BoundaryContainer nodeRange;
  private BoundaryContainer insertionRange;

  private XMLEditorKit editorKit;
  /**
   * Nested operations are created lazily on first use and reused across runs. They keep a
   * reference to updateList, which is why that list is cleared rather than replaced.
   */
  private Insertion insertion;
  private Deletion deletion;
  /**
   * Holds the parent's update list first, then the ranges array, then nodeRange and insertionRange
   * once the insertion reports both.
   */
  private ArrayList<Object> updateList;
  /**
   * Created on demand by setCaretUpdate or createDefaultCaretUpdate, so both paths work on the
   * same object.
   */
  private InsertionCaretUpdate caretUpdate;

  public Replacement() {
    this(null);
  }

  public Replacement(XMLEditorKit editorKit) {
    super(editorKit, "Replacement");
  }

  public void setRange(Range range) {
    this.range = range;
    rangeList = null;
  }

  /**
   * Converts view character offsets into a range through the component's ViewCharSequence; for
   * example, offset 10 and length 5 span view offsets 10 to 15. When the kit, component or view is
   * missing, nothing changes and any earlier range stays in place.
   */
  public void setRange(int offset, int length) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null) {
      JXMLComponent component = editorKit.getComponent();
      if (component != null) {
        ViewCharSequence view = component.getViewCharSequence();
        if (view != null) {
          setRange(view.getBoundaryContainer(offset, offset + length));
        }
      }
    }
  }

  public Range getRange() {
    return range;
  }

  public void setRangeList(Range[] rangeList) {
    this.rangeList = rangeList;
    range = null;
  }

  public Range[] getRangeList() {
    return rangeList;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Creates a text node through the editor kit and makes it the node to insert. Without a kit the
   * node becomes null, which makes the next run do nothing.
   */
  public Node setNodeByString(String text) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null) {
      node = editorKit.createTextNode(text);
    } else {
      node = null;
    }
    return node;
  }

  public Node getNode() {
    return node;
  }

  public void setAdjustWordSeparators(boolean adjustWordSeparators) {
    this.adjustWordSeparators = adjustWordSeparators;
  }

  public boolean getAdjustWordSeparators() {
    return adjustWordSeparators;
  }

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  public void setNodeProvider(NodeProvider nodeProvider) {
    this.nodeProvider = nodeProvider;
  }

  public NodeProvider getNodeProvider() {
    return nodeProvider;
  }

  public void setTableComposeType(int tableComposeType) {
    this.tableComposeType = tableComposeType;
  }

  public int getTableComposeType() {
    return tableComposeType;
  }

  /**
   * Sets reference to currently used XMLEditorKit, also on the
   * nested insertion and deletion operations.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    // The nested operations exist only after a first run, so these checks skip them before then;
    // at creation they get the kit directly from ensureInsertion or ensureDeletion.
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
    if (deletion != null) {
      deletion.setEditorKit(editorKit);
    }
  }

  public BoundaryContainer getNodeRange() {
    if (nodeRange != null) {
      // A clone is returned so callers cannot move the stored range.
      return (BoundaryContainer)nodeRange.cloneRange();
    }
    return null;
  }

  public BoundaryContainer getInsertionRange() {
    if (insertionRange != null) {
      return (BoundaryContainer)insertionRange.cloneRange();
    }
    return null;
  }

  @Override
  public void performEditOperation() {
    // Results of the previous run are dropped first, so getNodeRange and getInsertionRange return
    // null when this run inserts nothing.
    resetNodeRanges();
    try {
      editorKit = getEditorKit();
      // Without a node nothing happens. Otherwise the target is chosen in this order: the explicit
      // range, the range list, the caret's selection list, and finally the caret's dot as a single
      // range. With neither a selection nor a dot, nothing is replaced.
      if (node != null) {
        if (range != null) {
          replaceRanges(new Range[] {range});
        } else if (rangeList != null) {
          replaceRanges(rangeList);
        } else {
          Caret caret = getCaret();
          if (caret.hasSelection()) {
            replaceRanges(caret.getSelectionList());
          } else if (caret.hasDot()) {
            replaceRanges(new Range[] {caret.getSelection()});
          }
        }
      }
    } finally {
      // Runs even when an exception escapes, so inputs never carry over into the next run.
      clearState();
    }
  }

  /**
   * Only the first range receives the inserted node; the other ranges, and the rest of the first
   * one, are removed afterwards by the Deletion. A null or empty array and a null first range are
   * ignored.
   */
  private void replaceRanges(Range[] ranges) {
    if (ranges != null && ranges.length > 0) {
      Range range = ranges[0];
      if (range != null) {
        ReplacementDescriptor replacement = describeReplacement(range, node);
        // Block replacements go to the raw range start; every other kind goes to the first
        // editable element inside the range.
        boolean insertAtDot = replacement.replacementType != NODE_TYPE_BLOCK;
        BoundaryPoint position = getInsertionPoint(range, insertAtDot);
        // Must run before ensureInsertion and ensureDeletion so the list they share holds this
        // run's entries.
        initUpdateList();
        updateList.add(ranges);
        ensureInsertion();
        insertion.setPosition(position);
        insertion.setNode(node);
        insertion.setAdjustWordSeparators(adjustWordSeparators);
        insertion.setApplyInlineFormats(applyInlineFormats);
        insertion.setTableComposeType(tableComposeType);
        insertion.setNodeProvider(nodeProvider);
        // The read-only flag and the recorder are copied on every run because the insertion object
        // is reused.
        insertion.setIgnoreReadOnly(getIgnoreReadOnly());
        insertion.setRecorder(getRecorder());
        insertion.performEditOperation();
        nodeRange = insertion.getNodeRange();
        insertionRange = insertion.getInsertionRange();
        // If the insertion reports no ranges, no deletion happens and the selected content stays.
        if (nodeRange != null && insertionRange != null) {
          updateList.add(nodeRange);
          updateList.add(insertionRange);
          // The first range is passed both as an operand and as the third argument of the union,
          // and it is the same object that getRemainingRanges reads as ranges[0].
          RangeToolkit.union(range, nodeRange, range);
          RangeSet remainingRanges = getRemainingRanges(ranges);
          if (remainingRanges != null) {
            // remove remaining ranges
            ensureDeletion();
            deletion.setRangeList(remainingRanges.toArray());
            deletion.setAdjustWordSeparators(adjustWordSeparators);
            // Spaces are normalized during deletion unless InlineToolkit reports the NBSP handler
            // within the inserted node range.
            deletion.setNormalizeSpaces(!editorKit.getInlineToolkit().contains(nodeRange, InlineToolkit.NBSP_HANDLER, true));
            deletion.setIgnoreReadOnly(getIgnoreReadOnly());
            deletion.setRecorder(getRecorder());
            deletion.performEditOperation();
          }
        }
      }
    }
  }

  /**
   * Chooses the replacement kind from the node's element type and the shape of the range. A node
   * of type NONE keeps INLINE. A BLOCK or INLINE node gives TEXT when the range is a
   * START_FRAGMENT, and INLINE otherwise. Any other node type gives BLOCK only when both range
   * ends are Block containers under the same edit root; for example, a text node replacing a
   * selection across two blocks of one root yields BLOCK, so insertion goes to the raw range
   * start.
   */
  private ReplacementDescriptor describeReplacement(Range range, Node node) {
    ElementRange elementRange = new ElementRange(editorKit, range);
    int replacementType = NODE_TYPE_INLINE;
    int nodeType = new ElementInfo(editorKit).getElementType(node);
    if (nodeType != NODE_TYPE_NONE) {
      if (nodeType == NODE_TYPE_BLOCK || nodeType == NODE_TYPE_INLINE) {
        if (elementRange.getType() == ElementRange.START_FRAGMENT) {
          replacementType = NODE_TYPE_TEXT;
        }
      } else {
        BoundaryContainer start = elementRange.getStartElement(true);
        BoundaryContainer end = elementRange.getEndElement(true);
        if (start instanceof Block && end instanceof Block) {
          BlockLevelIterator iterator = editorKit.getBlockLevelIterator();
          BoundaryContainer p1 = iterator.getParent(start, BlockLevelConfig.EDIT_ROOTS);
          BoundaryContainer p2 = iterator.getParent(end, BlockLevelConfig.EDIT_ROOTS);
          if (p1 != null && p1.equals(p2)) {
            replacementType = NODE_TYPE_BLOCK;
          }
        }
      }
    }
    ReplacementDescriptor replacement = new ReplacementDescriptor();
    replacement.elementRange = elementRange;
    replacement.nodeType = nodeType;
    replacement.replacementType = replacementType;
    return replacement;
  }

  /**
   * With atDot, the point is the start of the first editable element found from the range start up
   * to the range end. If none is found, or atDot is false, it is the point BoundaryPoint.create
   * builds from the range with true. A null range gives null.
   */
  private BoundaryPoint getInsertionPoint(Range range, boolean atDot) {
    if (range != null) {
      if (atDot) {
        BoundaryContainer editableElement =
            editorKit.getEditableElementIterator()
                     .next(range.getStartContainer(),
                           range.getStartOffset(),
                           EditableElementConfig.ALL,
                           null,
                           range.getEndContainer(),
                           range.getEndOffset());
        if (editableElement != null) {
          return editableElement.getStartBoundaryPoint();
        }
      }
      return BoundaryPoint.create(range, true);
    }
    return null;
  }

  /**
   * Example: for selections A and B where the node was inserted inside A, subtracting the node
   * range and the span from A's start to the node start leaves the rest of A after the node plus
   * all of B, which the Deletion then removes. Returns null when nothing is left.
   */
  private RangeSet getRemainingRanges(Range[] ranges) {
    RangeSet rangeSet = new RangeSet(ranges);
    // subtract inserted node range
    rangeSet.sub(nodeRange);
    // subtract leading range
    Range selection = ranges[0];
    rangeSet.sub(selection.getStartContainer(), selection.getStartOffset(),
                 nodeRange.getStartContainer(), nodeRange.getStartOffset());
    if (rangeSet.hasContent()) {
      return rangeSet;
    }
    return null;
  }

  /**
   * Stores the mode in the same InsertionCaretUpdate that createDefaultCaretUpdate returns.
   */
  public void setCaretUpdate(int caretUpdate) {
    if (this.caretUpdate == null) {
      this.caretUpdate = new InsertionCaretUpdate();
    }
    this.caretUpdate.setCaretUpdate(caretUpdate);
  }

  /**
   * Reports InsertionCaretUpdate.DEFAULT until a caret update object exists.
   */
  public int getCaretUpdate() {
    if (caretUpdate != null) {
      return caretUpdate.getCaretUpdate();
    }
    return InsertionCaretUpdate.DEFAULT;
  }

  @Override
  protected CaretUpdate createDefaultCaretUpdate() {
    if (caretUpdate == null) {
      caretUpdate = new InsertionCaretUpdate();
    }
    return caretUpdate;
  }

  private void resetNodeRanges() {
    nodeRange = null;
    insertionRange = null;
  }

  /**
   * Clears the per-call inputs and the entries of the shared list. nodeRange, insertionRange, the
   * option flags and the nested operations survive.
   */
  private void clearState() {
    editorKit = null;
    range = null;
    rangeList = null;
    node = null;
    if (updateList != null) {
      updateList.clear();
    }
  }

  /**
   * Reuses the same list object because the nested operations hold a reference to it. The parent's
   * update list, if any, is added as a single entry.
   */
  private void initUpdateList() {
    if (updateList== null) {
      updateList = new ArrayList<Object>();
    } else {
      updateList.clear();
    }
    List parentUpdates = getUpdateList();
    if (parentUpdates != null) {
      updateList.add(parentUpdates);
    }
  }

  private void ensureInsertion() {
    if (insertion == null) {
      insertion = new Insertion(editorKit);
      insertion.setUpdateList(updateList);
      // The insertion uses the point from getInsertionPoint as given instead of normalizing it.
      insertion.setNormalizePosition(false);
    }
  }

  private void ensureDeletion() {
    if (deletion == null) {
      deletion = new Deletion(editorKit);
      deletion.setUpdateList(updateList);
      // Ranges from getRemainingRanges are deleted as computed, without normalization.
      deletion.setNormalizeRange(false);
    }
  }

  /**
   * Result of describeReplacement; only replacementType is read in this class.
   */
  static final class ReplacementDescriptor {
    public ElementRange elementRange;
    public int nodeType;
    public int replacementType;
  }
}
