package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatMatcher;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects the block-level elements of the kinds the element criteria select (root blocks, for
 * example) that ranges touch, as ranges that select them, in document order. Elements that a
 * filter matches are left out. Without recursion only the outermost elements are collected, with
 * recursion the selected elements inside them as well.
 * <p>
 * findFirst searches from a position forwards (or backwards) through the document: in match mode
 * 0 for the first element, in match mode 2 for the first element that carries a format of the
 * format matcher, whose format it returns (match mode 1 returns that element).
 */
public class ElementCollector implements Cloneable {

  /** findFirst returns the first element. */
  public static final int MATCH_ELEMENT = 0;

  /** findFirst returns the first element whose format the matcher matches. */
  public static final int MATCH_FORMAT_ELEMENT = 1;

  /** findFirst returns the format of the first element whose format the matcher matches. */
  public static final int MATCH_FORMAT = 2;

  private XMLEditorKit editorKit;
  private ElementCriteria elementCriteria = ElementCriteria.ROOT_BLOCK;
  private ArrayList filters = new ArrayList();
  private FormatMatcher formatMatcher;
  private boolean forward = true;
  private int matchMode = MATCH_ELEMENT;

  public ElementCollector() {
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public void setElementCriteria(ElementCriteria elementCriteria) {
    this.elementCriteria = elementCriteria;
  }

  public ElementCriteria getElementCriteria() {
    return elementCriteria;
  }

  /**
   * Adds a filter; elements it matches are not collected.
   */
  public boolean addFilter(ElementHandler filter) {
    if (filter != null && !filters.contains(filter)) {
      return filters.add(filter);
    }
    return false;
  }

  public boolean removeFilter(ElementHandler filter) {
    return filters.remove(filter);
  }

  public void clearFilters() {
    filters.clear();
  }

  public void setFormatMatcher(FormatMatcher formatMatcher) {
    this.formatMatcher = formatMatcher;
  }

  public FormatMatcher getFormatMatcher() {
    return formatMatcher;
  }

  /**
   * Sets whether findFirst searches forwards (true) or backwards.
   */
  public void setForward(boolean forward) {
    this.forward = forward;
  }

  public boolean getForward() {
    return forward;
  }

  public void setMatchMode(int matchMode) {
    this.matchMode = matchMode;
  }

  public int getMatchMode() {
    return matchMode;
  }

  // ---------------------------------------------------------------------------
  // Collecting
  // ---------------------------------------------------------------------------

  /**
   * Adds the elements the range touches to the result.
   */
  public void collect(Range range, Collection result, boolean recurse) {
    if (range != null) {
      collect(new Range[] {range}, result, recurse);
    }
  }

  /**
   * Adds the elements the ranges touch to the result.
   */
  public void collect(Range[] ranges, Collection result, boolean recurse) {
    if (ranges == null || result == null || editorKit == null) {
      return;
    }
    ArrayList nodes = collectNodes(ranges);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node) nodes.get(i);
      if (!recurse && hasAncestorIn(node, nodes)) {
        continue;
      }
      BoundaryContainer element = new BoundaryContainer(node);
      if (!isFiltered(element) && !result.contains(element)) {
        result.add(element);
      }
    }
  }

  /**
   * Adds all elements of the document to the result.
   */
  public void collectAll(Collection result, boolean recurse) {
    Range document = getDocumentRange();
    if (document != null) {
      collect(document, result, recurse);
    }
  }

  /**
   * Searches from the position to the end of the document (to its start when searching
   * backwards) for the first element, as the match mode says; returns the element (a range), its
   * format, or null.
   */
  public Object findFirst(BoundaryPoint position, boolean recurse) {
    Range document = getDocumentRange();
    if (position == null || position.getContainer() == null || document == null) {
      return null;
    }
    Range searchRange = forward
        ? new BoundaryContainer(position.getContainer(), position.getOffset(), document.getEndContainer(), document.getEndOffset())
        : new BoundaryContainer(document.getStartContainer(), document.getStartOffset(), position.getContainer(), position.getOffset());
    ArrayList elements = new ArrayList();
    collect(searchRange, elements, recurse);
    int size = elements.size();
    for (int i = 0; i < size; i++) {
      BoundaryContainer element = (BoundaryContainer) elements.get(forward ? i : size - 1 - i);
      if (matchMode == MATCH_ELEMENT) {
        return element;
      }
      Format format = formatMatcher != null ? formatMatcher.match(element) : null;
      if (format != null) {
        return matchMode == MATCH_FORMAT ? (Object) format : element;
      }
    }
    return null;
  }

  private ArrayList collectNodes(Range[] ranges) {
    BlockLevelCollector collector = new BlockLevelCollector(editorKit);
    collector.setElementConfig(elementCriteria.getBlockLevelConfig());
    collector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
    ArrayList nodes = new ArrayList();
    collector.collect(ranges, nodes, false);
    return nodes;
  }

  private static boolean hasAncestorIn(Node node, ArrayList nodes) {
    for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (nodes.contains(parent)) {
        return true;
      }
    }
    return false;
  }

  private boolean isFiltered(Range element) {
    for (int i = 0; i < filters.size(); i++) {
      if (((ElementHandler) filters.get(i)).handleElement(element)) {
        return true;
      }
    }
    return false;
  }

  private Range getDocumentRange() {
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

  /**
   * Returns a collector with the same settings and its own list of the same filters.
   */
  public Object clone() {
    try {
      ElementCollector copy = (ElementCollector) super.clone();
      copy.filters = new ArrayList(filters);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
