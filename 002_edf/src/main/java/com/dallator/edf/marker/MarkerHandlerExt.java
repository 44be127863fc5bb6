package com.dallator.edf.marker;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.marker.MarkerHandler;

/**
 * This interface manages the insertion of and handles the access to document
 * markers, i.e. elements within the document, held by processing instructions.
 * <p>
 * In difference to the {@link MarkerHandler} used by the layout engine, this
 * marker handler holds the needed functionality for the editor component, e.g.
 * removing and adding marker functionality.
 * <p>
 * Additionally the access methods for a  marker handler is defined here.
 */
public interface MarkerHandlerExt extends MarkerHandler {

    /**
     * Checks if the given boundary point is marked, i.e. if a marker will
     * exist at this position.
     * 
     * @param boundaryPoint the boundary point to be checked
     * 
     * @return if this boundary point holds a marker
     */
    public boolean isMarked(BoundaryPoint boundaryPoint);


    /**
     * Adds a new marker element in order to mark the current selection.
     *
     * @param boundaryPoint  only position information from the start point of the selection
     */
    public void addMarker(BoundaryPoint boundaryPoint, int fixedLength);

    /**
     * Removes the marker element associated with the current cursor position
     * of the caret.
     *
     * @param boundaryPoint  only position information from the start point of the selection
     */
    public void removeMarker(BoundaryPoint boundaryPoint, int fixedLength);

}
