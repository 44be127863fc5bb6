/*
 * Replaces count characters starting at offset in one character-data node with a given string. It
 * then moves boundary positions inside that node so they stay on the same text.
 * performEditOperation applies the same conditions as canBePerformed. It stores the new length and
 * the length change in fields read by the inner Adjustment, runs the adjustment, and only then
 * calls replaceData.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextReplacement extends EditOperation {
  CharacterData node;
  int offset;
  int count;
  private String string;

  private boolean performed;

  /**
   * newLength is the replacement string's length and lengthDelta is newLength minus count. For
   * example, replacing 2 characters with 5 gives a lengthDelta of 3.
   */
  int newLength,lengthDelta;

  private Adjustment adjustment;
  
  public TextReplacement() {
    this(null);
  }

  public TextReplacement(XMLEditorKit editorKit) {
    super(editorKit,"Text Replacement");
  }

  public void setNode(CharacterData node) {
    this.node = node;
  }

  public CharacterData getNode() {
    return node;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getCount() {
    return count;
  }

  public void setString(String string) {
    this.string = string;
  }

  public String getString() {
    return string;
  }
  
  public boolean hasBeenPerformed() {
    return performed;
  }
  
  public void performEditOperation() {
    resetPerformed();
    if ((node != null) && (string != null) && (node.getData() != null)) {
      Node parent = node.getParentNode();
      XMLEditorKit editorKit = getEditorKit();
      if ((parent != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent,true, RestrictionSet.NOT_EDITABLE))) {
        newLength = string.length();
        lengthDelta = newLength - count;
        ensureAdjustment();
        // check must follow the computation of newLength and lengthDelta, which adjust reads, and
        // precede replaceData.
        adjustment.check(getBoundaryContainerList());
        node.replaceData(offset,count,string);
        performed = true;
      }
    }
  }

  public boolean canBePerformed() {
    if ((node != null) && (string != null) && (node.getData() != null)) {
      Node parent = node.getParentNode();
      XMLEditorKit editorKit = getEditorKit();
      if ((parent != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent,true, RestrictionSet.NOT_EDITABLE))) {
        return true;
      }
    }
    return false;
  }

  private final void resetPerformed() {
    performed = false;
  }
  
  private final void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  final class Adjustment extends AbstractAdjustment {
    protected void adjust() {
      // Positions in other nodes, positions at or before offset, and any position when lengthDelta
      // is 0 are left unchanged.
      if (getContainer() == node) {
        int i = getOffset();
        if (i > offset) {
          if (lengthDelta > 0) {
            // Replacing "world" at offset 6 of "hello world" with "there!" gives lengthDelta 1:
            // position 11 becomes 12 only if the adjustment runs forwards, and position 8 inside
            // the range stays.
            if ((i > offset + count) || ((i == offset + count) && isForwards())) {
              setOffset(i + lengthDelta);
            }
          }
          else if (lengthDelta < 0) {
            // Replacing 5 characters at offset 0 with "hi" gives lengthDelta -3: position 7
            // becomes 4, position 4 is clamped to 2, the end of the new text, and position 1
            // stays.
            if (i >= offset + count) {
              setOffset(i + lengthDelta);
            }
            else if (i > offset + newLength) {
              setOffset(offset + newLength);
            }
          }
        }
      }
    }
  }
}
