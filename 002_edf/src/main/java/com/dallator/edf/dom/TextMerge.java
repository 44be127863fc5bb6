/*
 * Joins two adjacent character-data siblings into one node under their shared parent.
 * isPreserveFirst picks the survivor: either the first node gets the second's text appended, or
 * the second gets the first's text prepended. performEditOperation repeats the checks of
 * canBePerformed before changing anything. The inner Adjustment records the first node's length
 * and runs over the boundary container list before the DOM changes, so positions in the removed
 * node or in the parent land on the surviving node.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextMerge extends AbstractMerge {
  CharacterData firstNode,secondNode;
  private boolean performed;
  /**
   * Set by performEditOperation and read by Adjustment to recognise positions counted in child
   * indices of the parent.
   */
  Node parentNode;

  private Adjustment adjustment;

  public TextMerge() {
    this(null);
  }

  public TextMerge(XMLEditorKit editorKit) {
    super(editorKit,"Text Merge");
  }

  public void setFirstNode(CharacterData node) {
    firstNode = node;
  }

  public CharacterData getFirstNode() {
    return firstNode;
  }

  public void setSecondNode(CharacterData node) {
    secondNode = node;
  }

  public CharacterData getSecondNode() {
    return secondNode;
  }
  
  public boolean hasBeenPerformed() {
    return performed;
  }
  
  public void performEditOperation() {
    resetPerformed();
    // The second node must be the first node's immediate next sibling, so a reversed pair or one
    // with any node between them is left alone.
    if ((firstNode != null) && (secondNode != null) && (firstNode.getNextSibling() == secondNode)) {
      parentNode = firstNode.getParentNode();
      XMLEditorKit editorKit = getEditorKit();
      if ((parentNode != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parentNode,true, RestrictionSet.NOT_EDITABLE))) {
        ensureAdjustment();
        // firstLength is captured inside check, so check must run before appendData or removeChild
        // change the nodes.
        adjustment.check(getBoundaryContainerList());
        if (isPreserveFirst()) {
          parentNode.removeChild(secondNode);
          firstNode.appendData(secondNode.getData());
        }
        else {
          parentNode.removeChild(firstNode);
          secondNode.insertData(0,firstNode.getData());
        }
        performed = true;
      }
    }
  }

  public boolean canBePerformed() {
    if ((firstNode != null) && (secondNode != null) && (firstNode.getNextSibling() == secondNode)) {
      Node parent = firstNode.getParentNode();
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

  /**
   * Keeping first with first "ab" and second "cd": a position at second offset 1 becomes first
   * offset 3, before "d". With second at child index 3, parent offset 4 becomes 3, and offset 3
   * becomes first offset 2.
   */
  final class Adjustment extends AbstractAdjustment {
    private int firstLength;
    private int secondIndex;
    
    public void check(List list) {
      firstLength = firstNode.getLength();
      // -2 marks the index as not yet computed
      secondIndex = -2;
      super.check(list);
    }

    protected void adjust() {
      Node container = getContainer();
      if (isPreserveFirst()) {
        if (container == secondNode) {
          setValues(firstNode,firstLength + getOffset());
        }
        else if (container == parentNode) {
          int offset = getOffset();
          // A child has been removed, so parent offsets past the second node's index drop by one.
          if (offset > getSecondIndex()) {
            setOffset(offset-1);
          }
          else if (offset == secondIndex) {
            setValues(firstNode,firstLength);
          }
        }
      }
      else {
        if (container == firstNode) {
          // The prepended text starts at offset 0, so positions inside the first node keep their
          // offset and only change container.
          setContainer(secondNode);
        }
        else if (container == secondNode) {
          // Positions in the second node move right by the length of the prepended text.
          setOffset(getOffset() + firstLength);
        }
        else if (container == parentNode) {
          int offset = getOffset();
          if (offset > getSecondIndex()) {
            setOffset(offset-1);
          }
          else if (offset == secondIndex) {
            setValues(secondNode,firstLength);
          }
        }
      }
    }

    private int getSecondIndex() {
      // The index is looked up on first use and reused for the rest of this check pass.
      if (secondIndex == -2) {
        secondIndex = DOMToolkit.indexOf(secondNode);
      }
      return secondIndex;
    }
  }
}
