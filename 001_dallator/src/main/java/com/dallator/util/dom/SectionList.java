package com.dallator.util.dom;

import com.dallator.util.swing.ListDataEventExt;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;

/**
 * The sections of a document, found through a SectionConfig that recognizes their marker nodes,
 * in the order of their start markers. The list follows the document: DOM mutation events mark
 * it out of date, and it is scanned again on the next access (or soon after the change on the
 * event thread), keeping the Section objects of marker pairs that are still there. Changes are
 * reported to list data listeners; changes of the "document" and "sectionConfig" properties to
 * property change listeners.
 */
public class SectionList implements ListModel {

  private static final String[] MUTATION_EVENTS = {"DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified", "DOMCharacterDataModified"};

  private Document document;
  private SectionConfig sectionConfig;
  private ArrayList sections = new ArrayList();
  private final HashMap sectionsByMarker = new HashMap();
  private boolean dirty = true;
  private boolean refreshPending;

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private final EventListenerList listDataListeners = new EventListenerList();
  private final EventListener mutationListener = new MutationListener();

  public SectionList() {
  }

  // Properties.

  public Document getDocument() {
    return document;
  }

  /**
   * Sets the document whose sections the list holds, and follows its changes.
   */
  public void setDocument(Document document) {
    Document old = this.document;
    if (old != document) {
      if (old instanceof EventTarget) {
        for (int i = 0; i < MUTATION_EVENTS.length; i++) {
          ((EventTarget)old).removeEventListener(MUTATION_EVENTS[i], mutationListener, true);
        }
      }
      this.document = document;
      if (document instanceof EventTarget) {
        for (int i = 0; i < MUTATION_EVENTS.length; i++) {
          ((EventTarget)document).addEventListener(MUTATION_EVENTS[i], mutationListener, true);
        }
      }
      invalidate();
      update();
      changeSupport.firePropertyChange("document", old, document);
    }
  }

  public SectionConfig getSectionConfig() {
    return sectionConfig;
  }

  public void setSectionConfig(SectionConfig sectionConfig) {
    SectionConfig old = this.sectionConfig;
    if (old != sectionConfig) {
      this.sectionConfig = sectionConfig;
      invalidate();
      update();
      changeSupport.firePropertyChange("sectionConfig", old, sectionConfig);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }

  // List.

  public int getSize() {
    update();
    return sections.size();
  }

  public Object getElementAt(int index) {
    return getSection(index);
  }

  public Section getSection(int index) {
    update();
    return (Section)sections.get(index);
  }

  /**
   * Returns the section that has the node as start or end marker, or null.
   */
  public Section getSection(Node marker) {
    update();
    return marker != null ? (Section)sectionsByMarker.get(marker) : null;
  }

  public boolean contains(Section section) {
    update();
    return sections.contains(section);
  }

  /**
   * Returns true if the list holds a section.
   */
  public boolean hasContent() {
    return getSize() > 0;
  }

  public void addListDataListener(ListDataListener listener) {
    listDataListeners.add(ListDataListener.class, listener);
  }

  public void removeListDataListener(ListDataListener listener) {
    listDataListeners.remove(ListDataListener.class, listener);
  }

  // Iteration.

  /**
   * Hands each section whose range (as the descriptor says) relates to the range as the relation
   * says to the handler, in list order, until the handler returns true; returns true if it did.
   */
  public boolean iterate(Range range, SectionHandler handler, boolean endOverlaps, RangeDescriptor descriptor, RangeRelation relation) {
    return iterate(new Range[] {range}, handler, endOverlaps, descriptor, relation);
  }

  /**
   * Hands each section that relates to at least one of the ranges to the handler, once, in list
   * order, until the handler returns true; returns true if it did.
   */
  public boolean iterate(Range[] ranges, SectionHandler handler, boolean endOverlaps, RangeDescriptor descriptor, RangeRelation relation) {
    update();
    if (ranges == null || handler == null) {
      return false;
    }
    Object[] snapshot = sections.toArray();
    BoundaryContainer sectionRange = new BoundaryContainer();
    for (int i = 0; i < snapshot.length; i++) {
      Section section = (Section)snapshot[i];
      if (section.getStartNode().getParentNode() == null || section.getEndNode().getParentNode() == null) {
        continue;
      }
      descriptor.getRange(section, sectionRange);
      for (int j = 0; j < ranges.length; j++) {
        if (ranges[j] != null && relation.matches(ranges[j], sectionRange, endOverlaps)) {
          if (handler.handleSection(section)) {
            return true;
          }
          break;
        }
      }
    }
    return false;
  }

  /**
   * Hands the marker nodes that lie in the range to the handler, in document order, until it
   * returns true; a marker at the range end counts only with endOverlaps. Returns true if the
   * handler stopped the iteration.
   */
  public boolean iterate(Range range, NodeHandler handler, boolean endOverlaps) {
    update();
    ArrayList markers = new ArrayList();
    for (int i = 0; i < sections.size(); i++) {
      Section section = (Section)sections.get(i);
      markers.add(section.getStartNode());
      if (section.getEndNode() != section.getStartNode()) {
        markers.add(section.getEndNode());
      }
    }
    Collections.sort(markers, DOMToolkit.NODE_COMPARATOR);
    for (int i = 0; i < markers.size(); i++) {
      Node marker = (Node)markers.get(i);
      Node parent = marker.getParentNode();
      if (parent == null) {
        continue;
      }
      int index = BoundaryPoint.indexOf(marker);
      short toStart = BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), parent, index);
      short toEnd = BoundaryPoint.compareBoundaryPoints(parent, index, range.getEndContainer(), range.getEndOffset());
      if (toStart == BoundaryPoint.UNRELATED || toEnd == BoundaryPoint.UNRELATED) {
        continue;
      }
      if (toStart <= 0 && (toEnd < 0 || endOverlaps && toEnd == 0)) {
        if (handler.handleNode(marker)) {
          return true;
        }
      }
    }
    return false;
  }

  // Keeping up with the document.

  /**
   * Marks the list out of date; it is scanned again on the next access.
   */
  public void invalidate() {
    dirty = true;
  }

  /**
   * Scans the document again if the list is out of date, and tells the list data listeners if
   * the sections changed.
   */
  public void update() {
    if (!dirty) {
      return;
    }
    dirty = false;
    ArrayList found = scan();
    if (!found.equals(sections)) {
      int oldSize = sections.size();
      Object[] oldSections = sections.toArray();
      sections = found;
      sectionsByMarker.clear();
      for (int i = 0; i < found.size(); i++) {
        Section section = (Section)found.get(i);
        sectionsByMarker.put(section.getStartNode(), section);
        sectionsByMarker.put(section.getEndNode(), section);
      }
      fireContentsChanged(Math.max(oldSize, found.size()) - 1, oldSections);
    }
  }

  private ArrayList scan() {
    ArrayList found = new ArrayList();
    Node root = document != null ? document.getDocumentElement() : null;
    if (root == null || sectionConfig == null) {
      return found;
    }
    // Start markers still waiting for their end marker, latest last.
    ArrayList open = new ArrayList();
    Node node = root;
    while (node != null) {
      boolean start = sectionConfig.isSectionStartNode(node);
      boolean end = sectionConfig.isSectionEndNode(node);
      if (start && end) {
        found.add(sectionFor(node, node));
      }
      else if (start) {
        open.add(node);
      }
      else if (end) {
        String uid = sectionConfig.getUID(node);
        for (int i = open.size() - 1; i >= 0; i--) {
          Node candidate = (Node)open.get(i);
          String candidateUid = sectionConfig.getUID(candidate);
          if (uid == null ? candidateUid == null : uid.equals(candidateUid)) {
            open.remove(i);
            found.add(sectionFor(candidate, node));
            break;
          }
        }
      }
      node = next(node, root);
    }
    Collections.sort(found, Section.START_NODE_COMPARATOR);
    return found;
  }

  private static Node next(Node node, Node root) {
    if (node.getFirstChild() != null) {
      return node.getFirstChild();
    }
    for (Node current = node; current != null && current != root; current = current.getParentNode()) {
      if (current.getNextSibling() != null) {
        return current.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Returns the known Section for the marker pair, or a new one.
   */
  private Section sectionFor(Node startNode, Node endNode) {
    Section known = (Section)sectionsByMarker.get(startNode);
    if (known != null && known.getStartNode() == startNode && known.getEndNode() == endNode) {
      return known;
    }
    return createSection(startNode, endNode);
  }

  /**
   * Creates the section object for a marker pair; subclasses may return a subclass.
   */
  protected Section createSection(Node startNode, Node endNode) {
    return new Section(startNode, endNode);
  }

  /**
   * The event carries the sections the list held before the change (ListDataEventExt), so
   * listeners can restyle or check again where a section was.
   */
  private void fireContentsChanged(int lastIndex, Object[] oldSections) {
    Object[] listeners = listDataListeners.getListenerList();
    ListDataEvent event = null;
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ListDataListener.class) {
        if (event == null) {
          event = new ListDataEventExt(this, ListDataEvent.CONTENTS_CHANGED, 0, Math.max(lastIndex, 0), oldSections);
        }
        ((ListDataListener)listeners[i + 1]).contentsChanged(event);
      }
    }
  }

  /**
   * Marks the list out of date on every mutation and brings it up to date on the event thread
   * once the edit is done.
   */
  final class MutationListener implements EventListener {
    public void handleEvent(Event event) {
      dirty = true;
      if (!refreshPending) {
        refreshPending = true;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            refreshPending = false;
            update();
          }
        });
      }
    }
  }
}
