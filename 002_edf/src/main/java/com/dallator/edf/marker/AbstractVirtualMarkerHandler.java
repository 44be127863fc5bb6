package com.dallator.edf.marker;

import com.dallator.edf.JXMLComponent;
import com.dallator.util.SortedList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.text.ViewRootCharSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * This class is a default implementation for a VirtualMarkerHandler. It 
 * provides a Map as storage for VirtualMarkerData. The VirtualMarkerData
 * are held in a List for each node.  
 */
public abstract class AbstractVirtualMarkerHandler implements MarkerHandlerExt {

  // event ids
  private static final short EVENT_NONE = 0;
  private static final short EVENT_ADDED = 1;
  private static final short EVENT_REMOVED = 2;
  private static final short EVENT_MOVED = 3;
  private static final short EVENT_CHANGED = 4;
  
  /**
   * Text nodes are weak keys, so markers go away with nodes no longer in the document.
   */
  private WeakHashMap<CharacterData, SortedList<VirtualMarkerData>> markerMap = null;
  private List<MarkerChangeListener> markerChangeListeners = null;
  private Annotator annotator = null;
  private VirtualMarkerAdaptionListener mutationListener = null;
  private JXMLComponent component = null;
  private ViewRootCharSequence viewCharSequence = null;
  
  private boolean extendMarkerOnSplit = false;
  private boolean extendMarkerInside = true;
  private boolean extendMarkerBefore = false;
  private boolean extendMarkerAfter = true;
  private boolean extendOnNonLetterOrDigit = false;

  /**
   * Must run before markers are added; until then every query returns null or false and changes
   * are ignored.
   */
  public void init(JXMLComponent component) {
    markerMap = new WeakHashMap<CharacterData, SortedList<VirtualMarkerData>>();
    this.component = component;
    this.viewCharSequence = (ViewRootCharSequence) component.getViewCharSequence();
  }
  
  public void release() {
    markerMap = null;
    component = null;
    viewCharSequence = null;
  }
  
  public boolean hasMarkerData() {
    return markerMap != null && !markerMap.isEmpty();
  }

  @Override
  public boolean isMarked(BoundaryPoint boundaryPoint) {
    return getMarker(boundaryPoint) != null;
  }

  @Override
  public void addMarker(BoundaryPoint boundaryPoint, int numberOfIndexStops) {
    
    if (markerMap == null || numberOfIndexStops < 1) {
      return;
    }
    
    CharacterData container = getTextContainer(boundaryPoint);

    if (container == null) {
      return;
    }
    
    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
    boolean markersAvailable = true;
    
    if (nodeMarkers == null) {
      // No marker list was found. This means no markers exists in this node. 
      // They may exists in other nodes but currently the handler is only 
      // interested in this node
      nodeMarkers = new SortedList<VirtualMarkerData>();
      markerMap.put(container, nodeMarkers);
      markersAvailable = false;
    }
    
    int startOffset = boundaryPoint.getOffset();
    
    if (!markersAvailable) {
      // Add new marker
      addNewMarker(nodeMarkers, startOffset, numberOfIndexStops, container);
    } else {
      // markers available
      int endOffset = startOffset + numberOfIndexStops;
      
      // left is the first marker starting at or after the start offset, right the first starting
      // at or after the end offset; both are sizes of the list when none follows.
      int left  = getListIndex(nodeMarkers, startOffset);
      int right = getListIndex(nodeMarkers, endOffset);
      
      if (left < 0 || right < 0) {
        return;
      }
      
      // Step back to the previous marker when it reaches the new range, so a marker that touches
      // or overlaps the start is extended instead of a second one being added.
      left  = getLeftAdjustedIndex(nodeMarkers, left, startOffset);
      right = getRightAdjustedIndex(nodeMarkers, right, endOffset);

      // if left > right (markers in SortedList came to early)
      // the markers are merged
      if (left > right) {
        // this means to remove them all
        // the left marker is used to join the other markers into
        right = left;
      }

      if (left < right) {
        // The target range affects markers. Remove marker between left and right
        // Now the word lies ether in one or in no marker. Handle in any way like word
        // lies between it
        for (int i = right-1; i > left; i--) {
          notifyListener(container, nodeMarkers.remove(i), EVENT_REMOVED);
        }
        
        int nextIndex = left + 1;
        
        if (nextIndex >= nodeMarkers.size()) {
          // There were no more markers right to the left marker
          VirtualMarkerData marker = nodeMarkers.get(left);
          shiftMarkerOnAdd(marker, startOffset, endOffset, numberOfIndexStops, container);
        } else {
          VirtualMarkerData nextWay = nodeMarkers.get(nextIndex);
        
          // there exists markers right to the left = right marker
          if (nextWay.getStartOffset() < endOffset) {
            // the next marker starts before the end position of the new word 
            // => merge next and left
            mergeMarkers(nodeMarkers, left, nextIndex, container);
          } else {
            // the next marker starts behind the end position of the new word
            // this means we don't need to merge markers => not possible left
            // and right are 1 away (adjusted)
            // Move left marker right
            VirtualMarkerData marker = nodeMarkers.get(left);
            shiftMarkerOnAdd(marker, startOffset, endOffset, numberOfIndexStops, container);
          }
        }
      } else if (left == right) {
        // The word lies between markers.
        if (left >= nodeMarkers.size()) {
          // The left point lies behind the last marker. Just append the new one
          appendNewMarker(nodeMarkers, startOffset, numberOfIndexStops, container);
        } else {
          VirtualMarkerData marker = nodeMarkers.get(left);
          
          // The new range ends before this marker starts, so it becomes a separate marker; the
          // sorted list places it.
          if (endOffset < marker.getStartOffset()) {
            // the new marker is before the left marker => append it
            appendNewMarker(nodeMarkers, startOffset, numberOfIndexStops, container);
          } else {
            // The new marker starts after the left markers start. 
            // If the left marker lies left from the start of the new one 
            // ---[ Left Marker ]----------- 
            // ------[ New Marker ]----------
            // shift the left marker to right. Otherwise apply new length
            // -[ New Marker ]-------
            // -----[ Left Marker ]--
            
            // The marker from left to right is to shrink into the place of the left marker
            extendMarkerOnAdd(marker, startOffset, endOffset, numberOfIndexStops, container);
          }
        }
      }
    }
  }
  
  private void addNewMarker(SortedList<VirtualMarkerData> nodeMarkers, int startOffset, int numberOfIndexStops, CharacterData container) {
    VirtualMarkerData marker;
    marker = new VirtualMarkerData(startOffset, numberOfIndexStops);
    nodeMarkers.add(marker);
    notifyListener(container, marker, EVENT_ADDED);
  }
    
  /**
   * A preceding marker whose end equals the start offset counts as touching, so it is used as the
   * left marker.
   */
  private int getLeftAdjustedIndex(SortedList<VirtualMarkerData> markers, int index, int startOffset) {
    if (index > 0) {
      VirtualMarkerData left_prev = markers.get(index - 1);
      
      if (left_prev.getStartOffset() + left_prev.getLength() >= startOffset) {
        index --;
      }
    }
    return index;
  }
    
  /**
   * Unlike the left side, only a strict overlap moves the index back, and never below index 1.
   */
  private int getRightAdjustedIndex(SortedList<VirtualMarkerData> markers, int index, int endOffset) {
    if (index > 1) {
      VirtualMarkerData right_prev = markers.get(index - 1);
          
      if (right_prev.getStartOffset() + right_prev.getLength() > endOffset) {
        index --;
      } 
    }
    return index;
  }
    
  private void appendNewMarker(SortedList<VirtualMarkerData> nodeMarkers, int startOffset, int numberOfIndexStops, CharacterData container) {
    // The boundary marker is on empty space: add to the end with no checks:
    VirtualMarkerData marker;
    marker = new VirtualMarkerData(startOffset, numberOfIndexStops);
    nodeMarkers.add(marker);
    notifyListener(container, marker, EVENT_ADDED);
  }
    
  private void extendMarkerOnAdd(VirtualMarkerData marker, int startOffset, int endOffset, int numberOfIndexStops, CharacterData container) {
    // beforeMarker needs the new range to reach the marker start; behindMarker means it runs past
    // the marker end.
    boolean beforeMarker = startOffset < marker.getStartOffset() && endOffset >= marker.getStartOffset();
    boolean behindMarker = endOffset > marker.getStartOffset() + marker.getLength();
    
    if (beforeMarker && behindMarker) {
      // handle: M: [ ] S: [   ]
      marker.changeWhole(numberOfIndexStops, startOffset);
      notifyListener(container, marker, EVENT_CHANGED);
    } else if (beforeMarker) {
      // handle: M: [ S: [ ]
      marker.changeWhole((marker.getStartOffset() - startOffset + marker.getLength()), startOffset);
      notifyListener(container, marker, EVENT_CHANGED);
    } else if (behindMarker) {
      // handle: M: [ ]  S: [ ]
      marker.changeLength(marker.getLength() + (numberOfIndexStops - (marker.getStartOffset() - startOffset)));
      notifyListener(container, marker, EVENT_CHANGED);
    }
  }

  private void shiftMarkerOnAdd(VirtualMarkerData marker, int startOffset, int endOffset, int numberOfIndexStops, CharacterData container) {
    boolean beforeMarker = startOffset < marker.getStartOffset();
    boolean behindMarker = endOffset > marker.getStartOffset() + marker.getLength();
    
    if (beforeMarker && behindMarker) {
      // handle: M: [    S: [ ]   ]
      marker.changeWhole(numberOfIndexStops, startOffset);
      notifyListener(container, marker, EVENT_CHANGED);
    } else if (beforeMarker) {
      // M1: [ S: [ ] M2: [ ]
      marker.changeWhole((marker.getStartOffset() - startOffset + marker.getLength()), startOffset);
      notifyListener(container, marker, EVENT_CHANGED);
    } else if (behindMarker) {
      // handle: M: [ ] S: [ ]
      marker.changeLength(endOffset - marker.getStartOffset());
      notifyListener(container, marker, EVENT_CHANGED);
    }
  }

  private void mergeMarkers(SortedList<VirtualMarkerData> markers, int left, int right, CharacterData container) {
    // merge left and right
    // remove right and resize left that left contains right:
    VirtualMarkerData rMarker = markers.get(right);
    VirtualMarkerData lMarker = markers.get(left);
    
    // The left marker is stretched to the right marker's end, e.g. left (2,3) and right (7,2) give
    // left length 7 + 2 - 2 = 7.
    lMarker.changeLength(rMarker.getStartOffset() + rMarker.getLength() - lMarker.getStartOffset());
    notifyListener(container, lMarker, EVENT_CHANGED);
    // The right marker is removed only after the left one has taken its span, and the listeners
    // hear the change first.
    markers.remove(right);
    notifyListener(container, rMarker, EVENT_REMOVED);
  }

  @Override
  public void removeMarker(BoundaryPoint boundaryPoint, int numberOfIndexStops) {
    
    if (markerMap == null || numberOfIndexStops < 1) {
      return;
    }
    
    CharacterData container = getTextContainer(boundaryPoint);
    
    if (container == null || !markerMap.containsKey(container)) {
      return;
    }
    
    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
    
    if (nodeMarkers == null || nodeMarkers.isEmpty()) {
      // No markers in this node => cannot remove markers
      return;
    }
  
    int startOffset = boundaryPoint.getOffset();
    int endOffset = startOffset + numberOfIndexStops;
    
    // getting the left marker from the list
    // This marker is maybe the containing marker or the marker most
    // behind
    int left  = getListIndex(nodeMarkers, startOffset);
    // getting the right marker from the list
    // This marker is the one affected on the right side
    int right = getListIndex(nodeMarkers, endOffset);
    
    if (left < 0 || right < 0) {
      return;      
    }

    left  = getLeftAdjustedIndex(nodeMarkers, left, startOffset);
    right = getRightAdjustedIndex(nodeMarkers, right, endOffset);
    
    // if left > right (markers in SortedList came to early)
    // the markers are merged
    if (left > right) {
      // this means to remove them all
      // the left marker is used to join the other markers into
      right = left;
    }
    

    if (left < right) {
      // The target range affects markers. Remove marker between left and right
      // Now the word lies ether in one or in no marker. Handle in any way like word
      // lies between it
      for (int i = right-1; i > left; i--) {
        notifyListener(container, nodeMarkers.remove(i), EVENT_REMOVED);
      }
      
      int nextIndex = left + 1;
      
      if (nextIndex >= nodeMarkers.size()) {
        // There were no more markers right to the left marker
        removeMarkerRange(nodeMarkers, left, startOffset, endOffset, container);
      } else {
        VirtualMarkerData nextWay = nodeMarkers.get(nextIndex);
      
        // there exists markers right to the left = right marker
        if (nextWay.getStartOffset() < endOffset) {
          // the next marker starts before the end position for content to remove 
          // => split right
          trimMarkers(nodeMarkers, left, nextIndex, startOffset, endOffset, container);
        } else {
          // the next marker starts behind the end position of the removed range
          // => only the left marker is affected
          removeMarkerRange(nodeMarkers, left, startOffset, endOffset, container);
        }
      }
    } else if (left < nodeMarkers.size()) {
      // The word lies within one marker
      removeMarkerRange(nodeMarkers, left, startOffset, endOffset, container);
    }    
    
  }

  private int shrinkMarker(VirtualMarkerData marker, int index, int startOffset, SortedList<VirtualMarkerData> markers, CharacterData container) {
    // rSide is the old end; the marker is cut back to end at startOffset, e.g. (2,6) cut at 5
    // keeps length 3; nothing left removes it.
    int rSide = marker.getStartOffset() + marker.getLength();
    int newLength = marker.getLength() - (rSide - startOffset);
    
    if (newLength < 1) {
      markers.remove(index);
      notifyListener(container, marker, EVENT_REMOVED);
    } else {
      marker.changeLength(newLength);
      notifyListener(container, marker, EVENT_CHANGED);
    }
    
    return rSide;
  }
    
  private void removeMarkerRange(SortedList<VirtualMarkerData> markers, int left, int startOffset, int endOffset, CharacterData container) {
    if (markers.get(left).getStartOffset() >= endOffset) {
      return;
    }
    int rSide = shrinkMarker(markers.get(left), left, startOffset, markers, container);
    
    // The part of the old marker behind the removed range survives as a new marker, e.g. old end 8
    // and endOffset 6 add (6,2).
    if (rSide - endOffset > 0) {
      VirtualMarkerData newMarker = new VirtualMarkerData(endOffset, rSide-endOffset);
      markers.add(newMarker);
      notifyListener(container, newMarker, EVENT_ADDED);
    }
  }

  private void trimMarkers(SortedList<VirtualMarkerData> markers, int left, int right, int startOffset, int endOffset, CharacterData container) {
    // set left side of the right marker to new start
    VirtualMarkerData rMarker = markers.get(right);
    // intersection is how far the removed range reaches into the right marker; its start moves
    // past the range and it loses that many stops.
    int intersection = endOffset - rMarker.getStartOffset();
    int newSize = rMarker.getLength() - intersection;
    
    if (newSize < 1) {
      markers.remove(right);
      notifyListener(container, rMarker, EVENT_REMOVED);
    } else {
      // The right marker is handled first so the left index stays valid when the left one is
      // removed after it.
      rMarker.changeWhole(rMarker.getLength() - intersection, (rMarker.getStartOffset() + intersection));
      notifyListener(container, rMarker, EVENT_CHANGED);
    }
      
    // shrink left marker to start position
    VirtualMarkerData lMarker = markers.get(left);
    int rSide = lMarker.getStartOffset() + lMarker.getLength();
    newSize = lMarker.getLength() - (rSide - startOffset);
    
    if (newSize < 1) {
      markers.remove(left);
      notifyListener(container, lMarker, EVENT_REMOVED);
    } else {
      lMarker.changeLength(newSize);
      notifyListener(container, lMarker, EVENT_CHANGED);
    }
  }
  
  public Object removeMarker(BoundaryPoint boundaryPoint) {

    CharacterData container = getTextContainer(boundaryPoint);
    
    if (container == null || markerMap == null || !markerMap.containsKey(container)) {
      return null;
    }
    
    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
    int startOffset = boundaryPoint.getOffset();
    MarkerData result = null;
    int inserted = nodeMarkers.size();
    
    for (int i = 0; i < inserted; i++) {
      VirtualMarkerData pos = nodeMarkers.get(i);
      
      int pStart = pos.getStartOffset();
      
      // Both ends are inclusive here: a point right at a marker end still finds that marker,
      // unlike getMarker.
      if (pStart <= startOffset && pStart + pos.getLength() >= startOffset) {
        result = nodeMarkers.remove(i);
        notifyListener(container, result, EVENT_REMOVED);

        if (nodeMarkers.isEmpty()) {
          markerMap.remove(container);
        }
        break;
      }
    }
    
    return result;
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void removeMarker(BoundaryContainer boundaryContainer) {
    ArrayList<CharacterData> containers = (ArrayList<CharacterData>) (ArrayList) RangeToolkit.getAllTextNodes(boundaryContainer);
    
    Iterator<CharacterData> iterator = containers.iterator();
    CharacterData container = null;
    
    while (iterator.hasNext()) {
      // remove all marker in all nodes contained in the range
      container = iterator.next();
      
      if (container != null && markerMap != null && markerMap.containsKey(container)) {
        SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
        
        // i-- after removing keeps the loop from skipping the marker that moved into the freed
        // slot.
        for (int i = 0;i < nodeMarkers.size(); i++) {
          MarkerData current = nodeMarkers.get(i);
          int pos = current.getStartOffset();
        
          boolean left = true;
          boolean right = true;
         
          // Only in the start and end text nodes are markers limited by offset; in nodes between
          // them every marker is removed.
          if (boundaryContainer.getStartContainer() == container) {
            // the markers lies in start container of range 
            // and is behind the start offset
            left = pos >= boundaryContainer.getStartOffset();
          }
         
          if (boundaryContainer.getEndContainer() == container) {
            // the markers lies in end container of range 
            // and is in front of the end offxet
            right = pos <= boundaryContainer.getEndOffset();
          }
        
          // check if node is in valid range
          if (left && right) {
            nodeMarkers.remove(i);
            i--;
          
            notifyListener(container, current, EVENT_REMOVED);
        
            if (nodeMarkers.isEmpty()) {
              markerMap.remove(container);
            }
          }
        }
      }
    }
  }
  
  public boolean isValidMarked(
        BoundaryPoint boundaryPoint, String expectedMarkerString) {
    if (viewCharSequence == null) {
      return false;
    }
    BoundaryPoint word = viewCharSequence.getTools().getWordStartPoint(boundaryPoint);
    int length = expectedMarkerString.length();
    
    return isValidMarkedInternal(word, length);
  }


  /**
   * Return true, if a marker exists exactly at the start point 
   * <code>boundaryPoint</code> with length <code>expectedMarkerStringLength</code>.  
   *
   * @param boundaryPoint the boundary point, from where to check
   * @param expectedMarkerStringLength the length of the expected marker string.
   * @return true if the marker at this point has exactly the length 
   * <code>expectedMarkerStringLength</code>.
   */
  protected boolean isValidMarkedInternal(
        BoundaryPoint boundaryPoint, int expectedMarkerStringLength) {
    
    CharacterData container = getTextContainer(boundaryPoint);

    if (container == null || markerMap == null || !markerMap.containsKey(container)) {
      return false;
    }
    
    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
    VirtualMarkerData marker = findMarkerAt(nodeMarkers, boundaryPoint.getOffset());
    
    // A marker found at the offset is valid only when it matches a marker of the expected length
    // at that offset, as VirtualMarkerData.equals decides.
    if (marker != null) {
      return marker.equals(
          new VirtualMarkerData(boundaryPoint.getOffset(), expectedMarkerStringLength));
    }
  
    return false;
  }

  /**
   * Remove all markers inside the word of the <code>bp</code>. The Markers are checked
   * from the [bp] until [bp]+<code>expectedMarkerStringLength</code>. Markers starting
   * at an offset in this range are removed.
   *
   * @param bp          the start BoundaryPoint
   * @param expectedMarkerStringLength the length in ViewIndexStops.
   */
  protected void removeMarkerInsideWordInternal(BoundaryPoint bp, int expectedMarkerStringLength) {

    if (bp == null) {
      return;
    }

    CharacterData container = getTextContainer(bp);

    if (container == null) {
      return;
    }

    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);

    if (nodeMarkers == null) {
      return;
    }

    // The offset of the first char in the word
    int offsetWL = bp.getOffset();
    int maxOffset = offsetWL + expectedMarkerStringLength;
    // running variable
    int offset = offsetWL;

    // Only markers starting exactly at an offset inside [start, start + length) are removed; a
    // marker starting before the word is kept.
    while (offset < maxOffset && !nodeMarkers.isEmpty()) {
      VirtualMarkerData marker = findMarkerAt(nodeMarkers, offset);

      if (marker != null) {
        if (nodeMarkers.remove(marker)) {
          notifyListener(container, marker, EVENT_REMOVED);
        }
      }
      offset++;
    }

    if (nodeMarkers.isEmpty()) {
      markerMap.remove(container);
    }
  }

  /**
   * Remove all markers inside the word of the <code>boundaryContainer</code>. The Markers
   * are checked from its start offset over <code>markerLength</code> index stops. Markers
   * starting at an offset in this range are removed.
   * 
   * @param boundaryContainer the boundaryContainer in which the marker should be removed.
   * @param markerLength the length in ViewIndexStops.
   */
  protected void removeMarkerInsideWordInternal(BoundaryContainer boundaryContainer, int markerLength) {

    // The array of text nodes in the container
    final ArrayList<Node> textNodes = getTextNodes(boundaryContainer);

    if( textNodes == null )
      return;

    CharacterData container = null;
    int offsetWL = boundaryContainer.getStartOffset();
    // running variable
    int offset = offsetWL;
    int maxOffset = offsetWL + markerLength;

    for (int i = 0; i < textNodes.size(); i++) {
      container = (CharacterData) textNodes.get(i);

      SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);

      if (nodeMarkers == null)
        continue;
        
      while (offset < maxOffset && !nodeMarkers.isEmpty()) {
        VirtualMarkerData marker = findMarkerAt(nodeMarkers, offset);

        if (marker != null) {
          if (nodeMarkers.remove(marker)) {
            // Don't check after this marker
            offset += marker.getLength() -1;
            notifyListener(container, marker, EVENT_REMOVED);
          }
        }
        
        offset++;
      }

      if (nodeMarkers.isEmpty()) {
        markerMap.remove(container);
      }
      
      // remove the interval already checked
      maxOffset -= offset;
      // The offset continues in the next node at 0
      offset = 0;      
    }
  }
  
  public MarkerData[] getMarkerData(Node node) {
    if (!DOMToolkit.isTextOrCDATANode(node)) {
      return null;
    }

    SortedList<VirtualMarkerData> markers = getMarkerList((CharacterData)node);
    
    if (markers != null) {
      int size = markers.size();
      MarkerData[] result = (MarkerData[]) markers.toArray(new MarkerData[size]);

      return result;
    }
    
    return null;
  }
  
  public void addMarkerChangeListener(MarkerChangeListener listener) {

    if (markerChangeListeners == null) {
      markerChangeListeners = new ArrayList<MarkerChangeListener>();
    }

    markerChangeListeners.add(listener);
  }

  public void removeMarkerChangeListener(MarkerChangeListener listener) {

    if (markerChangeListeners != null) {
      markerChangeListeners.remove(listener);
    }
  }
  
  public Annotator getAnnotator() {
    return annotator;
  }
  
  /**
   * Set Listener of the mutation events
   * @param mutationListener EventListener
   */
  public void setMutationEventListener(VirtualMarkerAdaptionListener mutationListener) {
    this.mutationListener = mutationListener;
  }
  
  /**
   * Set an Annotator to display the markers.
   * @param annotator the Annotator to display the markers
   */
  public void setAnnotator(Annotator annotator) {
    this.annotator = annotator;
  }

  /**
   * @param extendMarkerAfter The extendMarkerAfter to set.
   */
  public void setExtendMarkerAfter(boolean extendMarkerAfter) {
    this.extendMarkerAfter = extendMarkerAfter;
  }

  /**
   * @param extendMarkerBefore The extendMarkerBefore to set.
   */
  public void setExtendMarkerBefore(boolean extendMarkerBefore) {
    this.extendMarkerBefore = extendMarkerBefore;
  }

  /**
   * @param extendMarkerInside The extendMarkerInside to set.
   */
  public void setExtendMarkerInside(boolean extendMarkerInside) {
    this.extendMarkerInside = extendMarkerInside;
  }

  /**
   * @param extendOnNonLetterOrDigit The extendOnNonLetterOrDigit to set.
   */
  public void setExtendOnNonLetterOrDigit(boolean extendOnNonLetterOrDigit) {
    this.extendOnNonLetterOrDigit = extendOnNonLetterOrDigit;
  }

  /**
   * @return Returns the extendMarkerAfter.
   */
  public boolean isExtendMarkerAfter() {
    return extendMarkerAfter;
  }

  /**
   * @return Returns the extendMarkerBefore.
   */
  public boolean isExtendMarkerBefore() {
    return extendMarkerBefore;
  }

  /**
   * @return Returns the extendMarkerInside.
   */
  public boolean isExtendMarkerInside() {
    return extendMarkerInside;
  }

  /**
   * @return Returns the extendOnNonLetterOrDigit.
   */
  public boolean isExtendOnNonLetterOrDigit() {
    return extendOnNonLetterOrDigit;
  }

  /**
   * Notify the MarkerChangeListener that a new display is needed.
   */
  protected void notifyListener(
        CharacterData container, ArrayList<VirtualMarkerData> markers, short eventId) {    
    if (markerChangeListeners == null || markerChangeListeners.isEmpty() || markers.isEmpty()) {
      return;
    }
      
    Iterator<MarkerChangeListener> i = markerChangeListeners.iterator();
    MarkerChangeEvent e = null; 
        
    while (i.hasNext()) {
      MarkerChangeListener rc = i.next();

      // Every listener receives its own event object.
      e = new MarkerChangeEvent(container, markers, this, eventId);
      rc.handleMarkerChange(e);
    }
  }
  
  /**
   * Notify the MarkerChangeListener that a new display is needed.
   */
  protected void notifyListener(
        CharacterData container, MarkerData data, short eventId) {    

    if (markerChangeListeners == null || markerChangeListeners.isEmpty()) {
      return;
    }
      
    Iterator<MarkerChangeListener> i = markerChangeListeners.iterator();
    MarkerChangeEvent e = null; 
        
    while (i.hasNext()) {
      MarkerChangeListener rc = i.next();

      e = new MarkerChangeEvent(container, data, this, eventId);
      rc.handleMarkerChange(e);
    }
    
  }
    
  public void setDOMListenerEnabled(boolean enabled) {
    
    if (component != null && mutationListener != null) {
      PSVIDocumentImplExt document = component.getDocument();
    
      if (enabled) {
        // Add Listeners
        document.addEventListener("DOMCharacterDataModified", mutationListener, false);
        document.addEventListener("DOMNodeInserted", mutationListener, false);
        document.addEventListener("DOMNodeRemoved", mutationListener, false);
      } else {
        // Remove Listeners
        document.removeEventListener("DOMCharacterDataModified", mutationListener, false);
        document.removeEventListener("DOMNodeInserted", mutationListener, false);
        document.removeEventListener("DOMNodeRemoved", mutationListener, false);
      }
    }
  }
  
  // Returns the marker containing the boundaryPoint
  public MarkerData getMarker(BoundaryPoint boundaryPoint) {
    CharacterData container = getTextContainer(boundaryPoint);

    if (container == null || markerMap == null || !markerMap.containsKey(container)) {
      return null;
    }
    
    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(container);
    int startOffset = boundaryPoint.getOffset();
    VirtualMarkerData result = null;
    int inserted = nodeMarkers.size();
    
    for (int i = 0; i < inserted; i++) {
      VirtualMarkerData pos = nodeMarkers.get(i);
      int pStart = pos.getStartOffset();
      int pEnd = pStart + pos.getLength();
      
      // The end is exclusive: a point right at the marker end is not marked here.
      if (pStart <= startOffset && pEnd > startOffset) {
          result = pos;
          break;
      } else {
        if (pStart > startOffset) {
          if (i > 0) {
            VirtualMarkerData beforePos = nodeMarkers.get(i-1);

            if (pStart <= startOffset && pEnd > startOffset) {
              result = beforePos;
              break;
            }
          }
        }
      }
    }
    
    return result;
  }
  
  public void removeAllMarker() {
    if (markerMap == null || markerMap.isEmpty()) {
      return;
    }
    
    Iterator<Map.Entry<CharacterData, SortedList<VirtualMarkerData>>> i = markerMap.entrySet().iterator();
    
    while (i.hasNext()) {
      Map.Entry<CharacterData, SortedList<VirtualMarkerData>> entry = i.next();
      CharacterData c = entry.getKey();
      SortedList<VirtualMarkerData> markers = entry.getValue();
      Iterator<VirtualMarkerData> iNodes = markers.iterator();
      
      while(iNodes.hasNext()) {
        VirtualMarkerData current = iNodes.next();
        iNodes.remove();
        notifyListener(c, current, EVENT_REMOVED);        
      }
      
      i.remove();
    }
  }
  
  public Object removeAllMarkerForNode(CharacterData container) {
    if (markerMap == null || markerMap.isEmpty()) {
      return null;
    }
    
    // Markers are removed without notifying listeners.
    return markerMap.remove(container);
  }
  
  /**
   * Delete all markers of the text node that start at or behind its last character.
   *
   * @param textPar the text node, in which the marker will be removed 
   */
  public void removeAllMarkerOutsideNode(CharacterData textPar) {
    if (markerMap == null || markerMap.isEmpty()) {
      return;
    }

    SortedList<VirtualMarkerData> nodeMarkers = markerMap.get(textPar);
    
    if (nodeMarkers != null && !nodeMarkers.isEmpty()) {
      for (int i = nodeMarkers.size()-1;  i >= 0; i--) {  
        VirtualMarkerData startPos = nodeMarkers.get(i);  

        //If the offset of the marker is larger or equal the length of the text - 1,
        //the marker is removed
        if (startPos.getStartOffset() >= (textPar.getLength()-1)) {      
          nodeMarkers.remove(i);
        }
      }
    }
  }
  
  /**
   * Adjusts all Marker in the marked text node <code>textPar</code>
   * to new offsets.
   *
   * @param offSet bp.offset
   * @param offsetChange the number of chars added into the node
   */
  public void adjustOffsets(CharacterData textPar, int offSet, int offsetChange, boolean wordBoundary) {
    // A zero change moves nothing, so the pass and its events are skipped.
    if (offsetChange == 0) {
      return;
    }

    SortedList<VirtualMarkerData> nodeMarkers = getMarkerList(textPar);
    
    if (nodeMarkers != null && !nodeMarkers.isEmpty()) {
      boolean addStop = offsetChange > 0;
      // offsetiStopChange is the absolute size of the change, e.g. -3 and +3 both give 3.
      int offsetiStopChange = addStop ? offsetChange : -offsetChange;
      VirtualMarkerData last = null;
      
      boolean change = false;
      boolean remove = false;
      int adjusted = 0;

      ArrayList<VirtualMarkerData> changed = new ArrayList<VirtualMarkerData>();
      ArrayList<VirtualMarkerData> removed = new ArrayList<VirtualMarkerData>();
      
      Iterator<VirtualMarkerData> i = nodeMarkers.iterator();
      
      // do-while is safe here because the list was checked to be non-empty above; it must not be
      // reached with an empty list.
      do {
        VirtualMarkerData pos = i.next();
        int pStart = pos.getStartOffset();
        int pLength = pos.getLength();

        // The switch falls through on purpose: each case handles one position of the marker
        // relative to the changed range and hands on to the next case when it does not apply.
        switch (adjusted) {
          case 0:
            // The marker ends before the offset: nothing to adjust
            if (pStart + pLength < offSet) {
              break;
            }
            
            adjusted = 1;
          
          case 1:
            // OFS
            assert pStart + pLength >= offSet;
            
            if (pStart < offSet) {
              // Deletion reaching past the marker end: the marker keeps only the part before the
              // offset; it is remembered in last so a later marker can be joined onto it.
              if (!addStop && (pStart + pLength < offSet + offsetiStopChange)) { 
                // SM1: [ ] (OF)
                // change the length of this marker to the part before the offset
                pLength = offSet - pStart;
                last = pos;
                adjusted = 2;
              } else {
                if (addStop) {
                  // M1: [ ] OFS
                  // M1: [ ] (OFS) M2:[ ]
                  if (extendMarkerAfter && pStart + pLength == offSet) {
                    if (!wordBoundary || (wordBoundary && extendOnNonLetterOrDigit)) {
                      pLength += offsetChange;
                    }
                  } else if (pStart + pLength >= offSet + offsetiStopChange) {
                    // handle [ (OF) ] -->  [ (OFS) ]
                    if (extendMarkerInside && (!wordBoundary || (wordBoundary && extendOnNonLetterOrDigit && wordBoundary))) {
                      pLength += offsetChange;
                    } else {
                      // cut the marker at the offset
                      pLength = (offSet - pStart);                      
                      // Avoid the pos.changeLength te be performed a second time
                      pos.changeLength(pLength);
                      change = true;

                      if (extendMarkerOnSplit) {
                      }
                    }
                  } else {
                    // handle: M: [ ] OF S: [ ]
                    // or handle: M: [ OF S: ] ]
                  }                  
                } else {
                  // remove stops: just increase length
                  pLength += offsetChange;
                }
                
                // Last change
                adjusted = 4;
              }
              
              if (pos.getLength() != pLength) {
                // Avoid the pos.changeLength te be performed a second time
                pos.changeLength(pLength);
                change = true;
              }
              
              break;
            } else {
              adjusted = 2;
              // No break : follow to case 2
            }
          
          case 2:
            // SOF
            assert pStart + pLength >= offSet;
            assert pStart >= offSet;
            
            if (pStart + pLength <= offSet + offsetiStopChange) {
              // M: SOF S M: FS ...
              if (addStop) {
                // I can change both at the same time
                // M: S OF S M: SFS ...
                pos.changeOffset(pStart + offsetChange);
                change = true;
              } else if (pStart + pLength <= offSet + offsetiStopChange) {
                // M: S OF FS
                i.remove();
                remove = true;
              }
              
              break;
            }
            
            adjusted = 3;
            // No break: follow to case 3

          case 3:
            // OSF
            assert pStart + pLength >= offSet;
            assert pStart >= offSet;
            assert pStart + pLength > offSet + offsetiStopChange;
          
            if (pStart < offSet + offsetiStopChange) {
              // M: OS F M2: FS ...
              if (addStop) {
                // Text inserted exactly at a marker start grows that marker only when
                // extendMarkerBefore is set; otherwise the marker is pushed right by the inserted
                // length.
                if (pStart == offSet && extendMarkerBefore && ((!wordBoundary) ||(wordBoundary && extendOnNonLetterOrDigit))) {
                  pos.changeLength(pLength + offsetChange);
                } else {
                  pos.changeOffset(pStart + offsetChange);
                }
                
                change = true;
              } else if (last != null) {
                // The last marker exists and lies in front of the current one
                last.changeLength(last.getLength() + (pLength - (offSet + offsetiStopChange - pStart)));
                i.remove();
                remove = true;
              } else {
                // I've got an overlapping marker. Just adjust it
                pos.changeWhole(pLength - (offSet + offsetiStopChange - pStart), offSet);
                change = true;
              }
              
              break;
            }
          
            adjusted = 4;
            // No break: follow to case 4

          case 4:
            // OSFS
            assert pStart + pLength >= offSet;
            assert pStart >= offSet;
            assert pStart + pLength > offSet + offsetiStopChange;
            assert pStart >= offSet + offsetiStopChange;
            
            int newStart = pStart + offsetChange;
            
            // After shifting, a marker that touches the end of the cut marker from case 1 is
            // merged into it, so adjacent markers never remain split by a deletion.
            if (last != null && last.getStartOffset() + last.getLength() == newStart) {
              // push the new end onto the last marker
              // [ === M ====] SM: [ ]   ---> [ ======= M + SM =======]
              last.changeLength(last.getLength() + pLength);
              i.remove();
              remove = true;
            } else {
              pos.changeOffset(newStart);
              change = true;
            }
            
            break;
        }
        
        if (change) {
          changed.add(pos);
        } else if (remove) {
          removed.add(pos);
        }
        
        change = false;
        remove = false;
        // every marker is checked starting with case 0
        adjusted = 0;
      } while (i.hasNext());

      // Listeners get one batched event per kind for the whole adjustment instead of one event per
      // marker.
      if (!changed.isEmpty()) {
        notifyListener(textPar, changed, EVENT_CHANGED);
      }
      
      if (!removed.isEmpty()) {
        notifyListener(textPar, removed, EVENT_REMOVED);
      }
    }
  }
  
  private CharacterData getTextContainer(BoundaryPoint point) {
    
    if (point != null && DOMToolkit.isTextOrCDATANode(point.getContainer())) {
      return (CharacterData) point.getContainer();
    }
    
    return null;
  }
  
  /**
   * Create a ArrayList of all text nodes in the container between the
   * start and end container
   *
   * @param range the container, of which the text nodes are collected
   * @return ArrayList in document order of all text nodes in this range or
   * <b>null</b>
   */
  private ArrayList<Node> getTextNodes(BoundaryContainer range) {
                                 
    RangeIterator riterator = new RangeIterator(range);
    Node node = null;
    node = riterator.getNode();
    ArrayList<Node> newA = null;
    
    while (node != null) {
      if (node instanceof CharacterData) {
        if (newA == null) {
            newA = new ArrayList<Node>();
        }

        newA.add(node);  
      }
      node = riterator.next();
    }
    
    return (newA);        
  } 
  
  private SortedList<VirtualMarkerData> getMarkerList(CharacterData node) {
    
    if (markerMap != null) {
      return markerMap.get(node);
    }

    return null;
  }
  
  private VirtualMarkerData findMarkerAt(SortedList<VirtualMarkerData> markers, int offset) {
    if (markers != null) {
      Iterator<VirtualMarkerData> iterator = markers.iterator();
      
      while (iterator.hasNext()) {
        VirtualMarkerData current = iterator.next();
        
        if (current.getStartOffset() == offset) {
          return current;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Collect the List Index for the offset <code>startOffset</code>.
   *
   * @param markers the SortedList, which markers will be tested
   * @param startOffset the offset to look for
   *
   * @return the index of the first marker starting at or behind the offset,
   *  or the size of the list if there is none.
   */
  public int getListIndex(SortedList<VirtualMarkerData> markers, int startOffset) {
    // find the first marker starting at or behind the offset
    Iterator<VirtualMarkerData> i = markers.iterator();
    int counter = 0;
    
    while (i.hasNext()) {
      VirtualMarkerData marker = i.next();
      int offSet = marker.getStartOffset();
      
      if (offSet == startOffset || offSet > startOffset) {
        break;
      }

      counter++;
    }
    
    return counter;
  }
  
  protected WeakHashMap<CharacterData, SortedList<VirtualMarkerData>> getMarkerMap() {
    return markerMap;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("---------------------------------------------\n");
    sb.append("marked by " + SystemToolkit.getSimpleClassName(this.getClass()) + "[" + this.hashCode() + "]: \n\t");
    
    boolean printNode = false;
    
    if (markerMap != null) {
      // Create a string of marked parts in the text
      Set<CharacterData> keys = markerMap.keySet();
      Iterator<CharacterData> i = keys.iterator();

      while (i.hasNext()) {
        CharacterData currentNode = i.next();
        
        SortedList<VirtualMarkerData> markers = getMarkerList(currentNode);

        Iterator<VirtualMarkerData> j = markers.iterator();
        
        while (j.hasNext()) {
          VirtualMarkerData currentMarker = j.next();
          String markedText = getMarkedText(currentNode, currentMarker);
          
          sb.append(markedText + "(" + currentMarker.getStartOffset() + "," + 
              currentMarker.getLength() + ");   ");
          
          printNode = true;
        }
      
        if (printNode) {
          sb.append("\n\t\t[" + currentNode.hashCode() + "] " + currentNode + "\n\n\t");
          printNode = false;
        }
      }
    }
    
    sb.append("\n---------------------------------------------\n\n\n");
    
    return sb.toString();
  }

  private String getMarkedText(CharacterData currentNode, VirtualMarkerData currentMarker) {
    int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(
        new BoundaryPoint(currentNode, currentMarker.getStartOffset()));
    int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(
        new BoundaryPoint(currentNode, 
            currentMarker.getStartOffset() + 
            currentMarker.getLength()));
    
    return viewCharSequence.substring(startIndex, endIndex);
  }
}
