package com.dallator.edf.marker;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.TextMerge;
import com.dallator.edf.dom.TextSplit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.marker.MarkerHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ranges.Range;

/**
 * This class manages the insertion of and handles the access to document
 * markers, i.e. elements within the document, held by processing instructions.
 * It also adds a marker change handling mechanism required by the abstract 
 * layout engine, which will automatically recreate the marker views defined
 * by a marker model at a given position. Therfore this class act as an MVC
 * controller for this model.
 */
public abstract class AbstractDocumentMarkerHandler implements MarkerHandler {

    /** The holding editor kit reference */
    private XMLEditorKit editorKit;

    /** All marker change listeners classes implementing MarkerChangeListener 
     *  will be stored in one list for a fast and easy event notification */
    private ArrayList markerChangeListeners = null;
    
    /** The annotator associated with this marker */
    private Annotator annotator = null;

    /**
     * Creates a new marker handler object for the given editor kit.
     *
     * @param editorKit  the referring editor kit
     * @param annotator  the annotator associated with this marker
     */
    public AbstractDocumentMarkerHandler(XMLEditorKit editorKit, Annotator annotator) {
    	this.annotator = annotator;
        this.editorKit = editorKit;
    }

    /**
     * Sets a new annotator.
     * @param annotator the new annotator
     */
    public void setAnnotator(Annotator annotator) {
    	this.annotator = annotator;
    }
    
    /**
     * Adds a new marker element in order to mark the current selection.
     *
     * @param startPoint the boundary point of the first selected node
     *                             (only the offset is of interest, the container is part of the selection also)
     * @param markerData the data string for the new marker
     */
    public void addMarker(BoundaryPoint startPoint, String markerData) {
        BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();

        BoundaryContainer oldContextInfo = null;
        
        BoundaryPoint boundaryPoint = startPoint;

        // Cause of the text node split and the insertion of a new PI,
        // there is need of an update for the selection to get the final
        // selection properly
        ArrayList boundaryContainerList = new ArrayList();
        // The caret's selection is registered so every edit operation below shifts it along with
        // the split, the insertion and the merge; select(selection) then reapplies it.
        boundaryContainerList.add(selection);

        // Only a text or CDATA start container gets a marker; any other container leaves the
        // document unchanged.
        if (DOMToolkit.isTextOrCDATANode(boundaryPoint.getContainer())) {
            // the text node must be splitted at the start point
            ProcessingInstruction editMarker = createMarkerInstruction(markerData);

            // A null instruction means there is no editor kit, so nothing is split or inserted.
            if (editMarker != null) {
                // The split turns the text position into a child position of the parent, which is
                // where the instruction goes.
                boundaryPoint = splitTextAt(boundaryPoint, boundaryContainerList, selection);

                // The instruction is inserted at the same parent offset, so it lands before the
                // split-off text and between the two halves.
                insertMarkerInstruction(boundaryPoint, editMarker, boundaryContainerList, selection);
            }
        }
    }

    /**
     * Splits the given text node at the given offset.
     *
     * @param boundaryPoint           the boundary point describing the instruction position
     * @param boundaryContainerList the selection updater list
     * @return  the updated boundary point
     */
    private BoundaryPoint splitTextAt(
            BoundaryPoint boundaryPoint, ArrayList boundaryContainerList, BoundaryContainer selection) {
        // the edit operation
        TextSplit textSplitter = new TextSplit(editorKit);
        textSplitter.setPosition(boundaryPoint.getContainer(), boundaryPoint.getOffset());

        // update this point to be able to insert the new PI after split
        // the text node
        textSplitter.setBoundaryContainerList(boundaryContainerList);

        // the perform operation
        textSplitter.performEditOperation();

        // Before the container is swapped, its own index is read: offset becomes index + 1 in the
        // parent, just after the original text node. For a text node at index 2, the split-off
        // part is inserted at parent offset 3.
        boundaryPoint.setOffset(DOMToolkit.indexOf(boundaryPoint.getContainer()) + 1);
        boundaryPoint.setContainer(boundaryPoint.getContainer().getParentNode());

        // now insert the new node
        ChildInsertion childInserter = new ChildInsertion(editorKit);
        // The split-off part is inserted explicitly at the parent position computed above.
        childInserter.setNode(textSplitter.getNewNode());
        childInserter.setPosition(boundaryPoint);
        childInserter.setBoundaryContainerList(boundaryContainerList);

        // the perform operation
        childInserter.performEditOperation();
        
        // select the new structure
        select(selection);

        // Returns the mutated start point, which now addresses the parent at the gap between the
        // two text halves.
        return boundaryPoint;
    }

    /**
     * Creates a new instruction only, but does not insert it again.
     *
     * @param markerData the data string for the new marker
     * @return the marker instruction, if succesful, otherwise null
     */
    private ProcessingInstruction createMarkerInstruction(String markerData) {
        if (editorKit != null) {
            return editorKit.getDocument().createProcessingInstruction(
                    getDocumentMarkerName(), markerData);
        }

        return null;
    }

    /** 
     * Returns the name of the used marker also used within the document
     *  
     * @return the name of the marker node used
     */
    protected abstract String getDocumentMarkerName();

    /**
     * Inserts the given instruction into the given position, informing the
     * marker change listener objects.
     *
     * @param editMarker            the marker PI to be inserted
     * @param boundaryPoint           the boundary point describing the instruction position
     * @param boundaryContainerList the selection updater list
     */
    private void insertMarkerInstruction(
            BoundaryPoint boundaryPoint, ProcessingInstruction editMarker, 
            ArrayList boundaryContainerList, BoundaryContainer selection) {
        // now insert the pi
        ChildInsertion childInserter = new ChildInsertion(editorKit);
        childInserter.setNode(editMarker);
        childInserter.setPosition(boundaryPoint);
        childInserter.setBoundaryContainerList(boundaryContainerList);

        // the perform operation
        childInserter.performEditOperation();

        // inform all marker change listeners
        notifyListenerForAdd(boundaryPoint, editMarker);

        // update the selection to get the new position into the selection model
        select(selection);
    }

    /**
     * Removes the marker element associated with the current cursor position
     * of the caret.
     *
     * @param boundaryPoint  only position information from the start point of the selection
     */
    public void removeMarker(BoundaryPoint boundaryPoint) {
        BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();

        BoundaryContainer oldContextInfo = null;

        // Cause of the removal of the PI and the text merge,
        // there is need of an update for the selection to get the final
        // selection properly
        ArrayList boundaryContainerList = new ArrayList();
        boundaryContainerList.add(selection);

        BoundaryPoint point2 = boundaryPoint;

        // Only a text or CDATA position is handled; the instruction found there is assumed
        // non-null.
        if (DOMToolkit.isTextOrCDATANode(point2.getContainer())) {
            ProcessingInstruction instruction = getDocumentMarker(point2);
            // The index is read before the deletion, while the instruction is still a child;
            // afterwards the same offset names the node that followed it.
            point2.setOffset(DOMToolkit.indexOf(instruction));
            point2.setContainer(instruction.getParentNode());

            // Deleting first makes the two text nodes around the instruction adjacent at offset -
            // 1 and offset, which mergeTextAt relies on.
            deleteMarkerInstruction(instruction, boundaryContainerList);

            mergeTextAt(point2, boundaryContainerList);

            select(selection);
        }
    }

    /**
     * Removes the given instruction from the document.
     *
     * @param instruction the instruction to be removed
     */
    public void removeMarker(ProcessingInstruction instruction) {
        BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();

        BoundaryContainer oldContextInfo = null;

        // Cause of the removal of the PI and the text merge,
        // there is need of an update for the selection to get the final
        // selection properly
        ArrayList boundaryContainerList = new ArrayList();
        boundaryContainerList.add(selection);

        BoundaryPoint point2 = new BoundaryPoint();

        // now onwards, just around the given PI
        point2.setOffset(DOMToolkit.indexOf(instruction));
        point2.setContainer(instruction.getParentNode());

        deleteMarkerInstruction(instruction, boundaryContainerList);

        mergeTextAt(point2, boundaryContainerList);

        select(selection);
    }

    /** 
     * Returns the marker instruction for the given boundary point. The node
     * returned should be the expected marker for this boundary point. Please 
     * note: The node or its next siblings should be text or CDATA node.
     * 
     * @return the given marker instruction for this boundaray point
     */
    protected abstract ProcessingInstruction getDocumentMarker(BoundaryPoint boundaryPoint);

    /**
     * Deletes the given instruction, informing the marker change listener
     * objects.
     *
     * @param instruction           the PI node
     * @param boundaryContainerList the selection updater list
     */
    private void deleteMarkerInstruction(ProcessingInstruction instruction, ArrayList boundaryContainerList) {
        // inform all marker change listeners
        notifyListenerForRemove(instruction);

        // instantiate an appropriate edit operation
        ChildDeletion childDeleter = new ChildDeletion(editorKit);
        childDeleter.setNode(instruction);
        childDeleter.setBoundaryContainerList(boundaryContainerList);

        // perform the edit operation
        childDeleter.performEditOperation();
    }

    /**
     * Merges the given text node at the given offset with the previous one.
     *
     * @param boundaryPoint           the boundary point which describes the instruction position
     * @param boundaryContainerList the selection updater list
     */
    private void mergeTextAt(BoundaryPoint boundaryPoint, ArrayList boundaryContainerList) {
        // at position offset executed, there must be two nodes are to be
        // merged
        Node son = boundaryPoint.getContainer();
        int offset = boundaryPoint.getOffset();

        // There must be two siblings, i.e. one node before and another at
        // offset
        if (offset >= 1 && offset <= (BoundaryPoint.getMaxOffset(son))) {
            Node child1 = DOMToolkit.getChild(son, offset - 1);
            Node child2 = DOMToolkit.getChild(son, offset);

            // now, both node must be text elements
            if (DOMToolkit.isTextOrCDATANode(child1) && DOMToolkit.isTextOrCDATANode(child2)) {
                TextMerge textMerger = new TextMerge(editorKit);
                textMerger.setFirstNode((CharacterData) child1);
                textMerger.setSecondNode((CharacterData) child2);
                textMerger.setBoundaryContainerList(boundaryContainerList);

                // perform the operation
                textMerger.performEditOperation();
            }
        }
    }

    /** 
     * Returns true if for this marker model additional data is available.
     * 
     * @return if additional data is available
     */
    public boolean hasMarkerData() {
    	return true;
    }
    
    /**
     * True whenever the subclass finds a marker instruction for this point.
     */
    public boolean isMarked(BoundaryPoint boundaryPoint) {
        ProcessingInstruction instruction = getDocumentMarker(boundaryPoint);
        
        return instruction != null;
    }
    
    /**
     * Adds a change listener for the editor marker.
     *
     * @param markerChangeListener the change listener to be added
     */
    public void addMarkerChangeListener(MarkerChangeListener markerChangeListener) {
        // The list is created lazily; notifyListeners treats null as having no listeners.
        if (markerChangeListeners == null) {
            markerChangeListeners = new ArrayList();
        }

        markerChangeListeners.add(markerChangeListener);
    }

    public void removeMarkerChangeListener(MarkerChangeListener markerChangeListener) {
        if (markerChangeListeners != null) {
            markerChangeListeners.remove(markerChangeListener);
        }
    }

    /**
     * Returns the assigned annotator implementing the visual view drawing of
     * this marker stretch.
     *
     * @return the assigned annotator for views visible for this marker
     */
    public Annotator getAnnotator() {
        return annotator;
    }


    public MarkerData[] getMarkerData(Node node) {
        // Marker instructions sit immediately before the text they mark, so a text node without a
        // previous sibling yields null rather than an empty array.
        if ((DOMToolkit.isTextOrCDATANode(node)) && (node.getPreviousSibling() != null)) {
            ProcessingInstruction[] instructions = getDocumentMarker(node.getPreviousSibling());

            // One entry per instruction, with the same order and length as the subclass result.
            DocumentMarkerData[] markerDatas = new DocumentMarkerData[instructions.length];
            
            for (int i=0; i < instructions.length; i++) {
            	ProcessingInstruction instruction = instructions[i];
	            int length = getLength(instruction);
	
	            markerDatas[i] = new DocumentMarkerData(length);
            }
            return markerDatas;
        } else {
            //not expected!!!
            return null;
        }
    }

    /** 
     * Returns a list of all marker nodes which is to be associated with the given
     * node. Callers using this marker node list should not change the array returned.
     *  
     * @return a list of nodes to be associated with this marker
     */
    protected abstract ProcessingInstruction[] getDocumentMarker(Node boundaryPoint);

    /**
     * Returns the given length of the marker expected by the processing 
     * instruction.
     * 
     * @param pi the processing instruction holding an integer value
     * @return the value assigned by this pi
     */
    protected abstract int getLength(ProcessingInstruction pi);

    /**
     * Document markers always cover their text from offset 0 and never report a change, so former
     * values equal the current ones.
     */
    private static class DocumentMarkerData implements MarkerData {
        private int length;

        public DocumentMarkerData(int length) {
            this.length = length;
        }
        
        public int getFormerLength() {
            return getLength();
        }
        
        public int getFormerStartOffset() {
            return 0;
        }

        public int getLength() {
            return length;
        }
        
        public int getStartOffset() {
            return 0;
        }
        
        public boolean hasChanged() {
            return false;
        }
    }

    /**
     * Informs all markerChangeListener-objects in the case
     * that the marker produces new text. 
     *
     * @param boundaryPoint the position after which the text has been added
     * @param instruction the marker holding the additional data
     */
    protected void notifyListenerForAdd(BoundaryPoint boundaryPoint, ProcessingInstruction instruction) {
      // Boundary offset is the instruction's position, so offset + 1 is the text node right after
      // it, which must be character data for the cast.
      notifyListeners(
          (CharacterData)DOMToolkit.getChild(boundaryPoint.getContainer(), boundaryPoint.getOffset()+1),
          new DocumentMarkerData(getLength(instruction)), 
          (short) 1);
    }

    /**
     * Informs all markerChangeListener-objects in the case
     * that the marker does not produce new text anymore.
     *
     * @param instruction the marker to be removed
     */
    protected void notifyListenerForRemove(ProcessingInstruction instruction) {
      // The node after the instruction is cast to CharacterData, so a marker must be directly
      // followed by text or CDATA.
      notifyListeners(
          (CharacterData)instruction.getNextSibling(), 
          new DocumentMarkerData(getLength(instruction)), 
          (short) 2);
    }

    /**
     * Informs all markerChangeListener-objects about a marker change.
     *
     * @param textNode the text node holding the marker
     * @param markerData additional data
     * @param markerCase the kind of change (1 = added, 2 = removed)
     */
    private void notifyListeners(CharacterData textNode, MarkerData markerData, short markerCase) {
        // if there is nobody to be informed, just skip that event
        if (markerChangeListeners != null) {
            if (!markerChangeListeners.isEmpty()) {
                // A fresh event is built for each listener, so a listener cannot see another's
                // event object.
                for (Iterator it = markerChangeListeners.iterator(); it.hasNext(); ) {
                    ((MarkerChangeListener) it.next()).handleMarkerChange(
                            new MarkerChangeEvent(textNode, markerData, this, markerCase));
                }
            }
        }
    }

    void select(Range range) {
        Caret caret = editorKit.getCaret();
        // The caret is reselected only when the range differs, which avoids a redundant selection
        // update.
        if (!caret.getSelection().equals(range)) {
            caret.select(range);
        }
    }
}
