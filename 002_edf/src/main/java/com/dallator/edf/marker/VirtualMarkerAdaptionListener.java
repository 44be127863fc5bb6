package com.dallator.edf.marker;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * The virtual marker adaption listener works for an
 * {@link AbstractVirtualMarkerHandler}. It gets notified for character data
 * modifications and node removals and then adapts the markers currently
 * existing at that positions.
 */
public class VirtualMarkerAdaptionListener implements EventListener {

    /** The associated marker handler used to update the markers */
    private AbstractVirtualMarkerHandler markerHandler;

  /**
   * Creates a new listener for the given marker handler object.
   *
   * @param markerHandler  the extended marker handler
   */
  public VirtualMarkerAdaptionListener(AbstractVirtualMarkerHandler markerHandler) {
      this.markerHandler = markerHandler;
  }
  
  public void handleEvent(Event evt) {
      // read out the current event target and event type
      Node source = (Node) evt.getTarget();
      String type = evt.getType();
      
      // The modified text case, i.e. the text is being changed through
      // the editor but the node itself will still remain
      if (type.equals("DOMCharacterDataModified")) {
          MutationEvent mutationEvent = (MutationEvent) evt;

          StringToolkit.Diff diff = new StringToolkit.Diff(
                  mutationEvent.getPrevValue(),
                  mutationEvent.getNewValue());

          // only adjust if there is a difference at all
          if (diff.getDiffStart() > -1) {
              // Calls the assigned markerhandler to adjust all nodes
              // after the text diff offset. The last argument reports
              // whether the inserted text starts with a character that
              // is not a letter or digit.
              markerHandler.adjustOffsets(
                      (CharacterData)source,
                      diff.getDiffStart(),
                      diff.getDiffB().length()-diff.getDiffA().length(),
                      startsWithNonLetterOrDigit(diff.getDiffB()));

              // Runs after the offsets are adjusted, so subclasses see markers that already
              // reflect the edit.
              handleDiffCase((CharacterData) source, diff);
          }
      }

      // The removed text case
      else if (type.equals("DOMNodeRemoved")) {
          // removes all marker which are above or correspond with this
          // node
          if (DOMToolkit.isTextOrCDATANode(source)) {
              markerHandler.removeAllMarkerForNode((CharacterData) source);
          }
      }
  }

  /**
   * The target node has a diff case to be handled. The StringToolkit.Diff
   * given holds the information about this diff case like the starting offset,
   * the inserted and deleted parts.
   *
   * @param target   the affected node which has a diff case through the event
   * @param diff     the diff case read out from the mutation event
   */
    protected void handleDiffCase(CharacterData target, StringToolkit.Diff diff) { }

  /**
   * Returns true if the given string starts with a non letter or digit.
   *
   * @param theString  the string to be checked
   * @return true        if it starts with a non letter
   */
  protected boolean startsWithNonLetterOrDigit(String theString) {
    // Null or empty input returns false, so a pure deletion never counts as starting with a
    // non-letter.
    if (theString != null && theString.length() > 0) {
      return !Character.isLetterOrDigit(theString.charAt(0));
    }
    else {
      return false;
    }
  }

  /**
   * Returns the virtual marker handler object associated with this listener.
   *
   * @return the assigned virtual marker handler
   */
  public AbstractVirtualMarkerHandler getMarkerHandler() {
      return markerHandler;
  }


}
