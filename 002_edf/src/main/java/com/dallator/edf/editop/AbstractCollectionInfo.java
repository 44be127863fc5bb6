package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * One group of an element table: a named kind of document elements (headings, paragraphs,
 * tables, bookmarks, ...) that the collector of the subclass gathers from the whole document.
 * The group is a list model of the elements, each given as the range that covers it, in
 * document order; update collects them anew.
 */
public abstract class AbstractCollectionInfo extends AbstractListModel {

  private final XMLEditorKit editorKit;
  private final String name;
  private ArrayList elements = new ArrayList();

  public AbstractCollectionInfo(XMLEditorKit editorKit, String name) {
    this.editorKit = editorKit;
    this.name = name;
  }

  /**
   * Creates the collector that gathers the elements of the group.
   */
  public abstract AbstractCollector createCollector();

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Returns the name of the group.
   */
  public String getName() {
    return name;
  }

  /**
   * Collects the elements of the group from the whole document.
   */
  public void update() {
    ArrayList collected = new ArrayList();
    AbstractCollector collector = createCollector();
    if (collector != null) {
      Collection results = collector.collect();
      if (results != null) {
        for (Iterator i = results.iterator(); i.hasNext();) {
          Range range = toRange(i.next());
          if (range != null) {
            collected.add(range);
          }
        }
      }
    }
    int oldSize = elements.size();
    elements = collected;
    if (oldSize > 0) {
      fireIntervalRemoved(this, 0, oldSize - 1);
    }
    if (!collected.isEmpty()) {
      fireIntervalAdded(this, 0, collected.size() - 1);
    }
  }

  /**
   * Returns the range an element found by the collector stands for: a range as it is, the range
   * of a node or of the block of a block fragment.
   */
  private static Range toRange(Object element) {
    if (element instanceof Range) {
      return (Range) element;
    }
    if (element instanceof Node) {
      return new BoundaryContainer((Node) element);
    }
    if (element instanceof BlockFragment) {
      return ((BlockFragment) element).getBlock();
    }
    return null;
  }

  public int getSize() {
    return elements.size();
  }

  public Object getElementAt(int index) {
    return elements.get(index);
  }

  /**
   * Returns the index of the element that covers the same range as the given one, or -1.
   */
  public int indexOf(Range element) {
    if (element != null) {
      for (int i = 0; i < elements.size(); i++) {
        Range range = (Range) elements.get(i);
        if (range.getStartContainer() == element.getStartContainer() && range.getStartOffset() == element.getStartOffset()
            && range.getEndContainer() == element.getEndContainer() && range.getEndOffset() == element.getEndOffset()) {
          return i;
        }
      }
    }
    return -1;
  }
}
