/*
 * A live HTMLCollection over the element children of a root node. Every call walks the tree again,
 * so results follow later changes to the tree. An element the filter accepts is counted, and its
 * own subtree is never searched. A rejected element is searched only when the collection was built
 * as recursive. Non-element children are skipped throughout.
 */
package com.dallator.xml.core.model.dom.html;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLCollectionImpl implements HTMLCollection {

  private final Node topLevel;
  private final HTMLCollectionFilter filter;
  private final boolean recursive;

  public HTMLCollectionImpl(Node _topLevel, HTMLCollectionFilter _filter, boolean _recursive) {
    super();
    // A null root fails at once instead of on the first traversal.
    if (_topLevel == null) {
      throw(new NullPointerException("HTM011 Argument 'topLevel' is null."));
    }
    this.topLevel = _topLevel;
    this.filter = _filter;
    this.recursive = _recursive;
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLCollection#getLength()
   */
  @Override
  public final int getLength() {
    // Counts by a full traversal on each call; nothing is cached.
    return (countMatching(topLevel));
  }

  private int countMatching(Node topNode) {
    int rv = 0;
    for(Node child = topNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        if (filter.acceptNode(child)) {
          rv++;
        } else if (recursive) {
          rv += countMatching(child);
        }
      }
    }
    return(rv);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLCollection#item(int)
   */
  @Override
  public final Node item(int index) {
    if (index >= 0) {
      // The shared counter lets nested calls count down across the whole depth-first walk. For
      // index 2, the first two accepted elements take it to 0, and the third accepted element is
      // returned.
      return(itemAt(topLevel, new CollectionIndex(index)));
    } else {
      // A negative index returns null, just as an index past the end does.
      return(null);
    }
  }

  private Node itemAt(Node topNode, CollectionIndex index) {
    for(Node child = topNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        if (filter.acceptNode(child)) {
          // A counter at 0 means this accepted element is the one asked for.
          if (index.index <= 0) {
            return(child);
          } else {
            index.index--;
          }
        } else if (recursive) {
          // A null result means the subtree held too few matches; the counter keeps its reduced
          // value, and the search goes on with the next sibling.
          Node rv = itemAt(child, index);
          if (rv != null) {
            return(rv);
          }
        }
      }
    }
    return(null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLCollection#namedItem(java.lang.String)
   */
  @Override
  public Node namedItem(String name) {
    // Returns the first element in document order for which the two-argument acceptNode returns
    // true, or null.
    return(namedItemMatch(topLevel, name));
  }

  private Node namedItemMatch(Node topNode, String name) {
    for(Node child = topNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        if (filter.acceptNode(child, name)) {
            return(child);
        } else if (recursive) {
          Node rv = namedItemMatch(child, name);
          if (rv != null) {
            return(rv);
          }
        }
      }
    }
    return(null);
  }


  /**
   * Returns null rather than an empty array when nothing matches.
   */
  public Node[] toNodeArray() {
    ArrayList<Node> nList = collectMatching(topLevel, null);
    if (nList != null) {
      return (nList.toArray(new Node[0]));
    } else {
      return (null);
    }
  }

  private ArrayList<Node> collectMatching(Node topNode, ArrayList<Node> coll) {
    for(Node child = topNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        if (filter.acceptNode(child)) {
          if (coll == null) {
            // The list is created only once the first match is found, which is why a search with
            // no matches yields null.
            coll = new ArrayList<Node>();
          }
          coll.add(child);
        } else if (recursive) {
          coll = collectMatching(child, coll);
        }
      }
    }
    return(coll);
  }

  /**
   * Mutable counter shared across the recursive item lookup.
   */
  static final class CollectionIndex {

    public int index;

    /**
     * Constructor
     */
    CollectionIndex(int _index) {
      this.index = _index;
    }
  }

}
