package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Base of the collectors that gather the elements of some kind (blocks, block fragments, inline
 * nodes, tables, ...) that ranges of the editor kit's document touch. Subclasses collect for
 * ranges; this class adds the searches over the whole document. A collector working backwards
 * hands out the elements in reverse document order, so its first element is the last one.
 */
public abstract class AbstractCollector implements Cloneable {

  private XMLEditorKit editorKit;
  private boolean backwards;

  /**
   * Binds the collector to the editor kit.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    setEditorKitImpl(editorKit);
  }

  /**
   * Takes the editor kit; subclasses that keep helpers of the kit override this.
   */
  protected void setEditorKitImpl(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Sets whether the elements are collected in reverse document order.
   */
  public void setBackwards(boolean backwards) {
    this.backwards = backwards;
  }

  public boolean getBackwards() {
    return backwards;
  }

  // ---------------------------------------------------------------------------
  // Collecting
  // ---------------------------------------------------------------------------

  /**
   * Adds the elements the range touches to the results (a new collection if null) and returns
   * them; the meaning of the flag is the subclass's.
   */
  public abstract Collection collect(Range range, Collection results, boolean flag);

  /**
   * Adds the elements the ranges touch to the results (a new collection if null) and returns
   * them; the meaning of the flag is the subclass's.
   */
  public abstract Collection collect(Range[] ranges, Collection results, boolean flag);

  /**
   * Returns the first element the range touches, or null.
   */
  public abstract Object findFirst(Range range);

  /**
   * Returns the first element the ranges touch, or null.
   */
  public abstract Object findFirst(Range[] ranges);

  /**
   * Returns the elements of the whole document.
   */
  public Collection collect() {
    Range document = getDocumentRange();
    if (document != null) {
      return collect(document, new ArrayList(), false);
    }
    return new ArrayList();
  }

  /**
   * Returns the first element of the document (the last one when working backwards), or null.
   */
  public Object findFirst() {
    Range document = getDocumentRange();
    return document != null ? findFirst(document) : null;
  }

  /**
   * Returns the first element from the range onwards to the end of the document, or, working
   * backwards, the last element from the start of the document up to the range; null if there is
   * none.
   */
  public Object findInDocument(BoundaryContainer from) {
    Range document = getDocumentRange();
    if (document == null || from == null || from.getStartContainer() == null) {
      return null;
    }
    BoundaryContainer searchRange;
    if (backwards) {
      searchRange = new BoundaryContainer(document.getStartContainer(), document.getStartOffset(),
          from.getStartContainer(), from.getStartOffset());
    }
    else {
      searchRange = new BoundaryContainer(from.getEndContainer(), from.getEndOffset(),
          document.getEndContainer(), document.getEndOffset());
    }
    return findFirst(searchRange);
  }

  /**
   * Returns a range over the whole content of the document, or null without a document.
   */
  protected Range getDocumentRange() {
    if (editorKit != null) {
      Node root = editorKit.getDocumentRoot();
      if (root == null) {
        root = editorKit.getDocument();
      }
      if (root != null) {
        return BoundaryContainer.fromNodeContents(root);
      }
    }
    return null;
  }

  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
