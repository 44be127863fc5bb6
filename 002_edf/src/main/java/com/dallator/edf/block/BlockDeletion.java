package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeHandler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Deletes a block range, with 3 different deletion modes:<br>
 * <ul>
 * <li>
 * Mode 1 calls {@link #deleteSingleNBSP()}. If the block consists of a single non break
 * space, that space is deleted, otherwise the block itself is deleted.
 * </li>
 * <li>
 * Mode 2 calls {@link #deleteBlockContent()}. It tests whether the inline content can be
 * deleted. If so and the block is restricted, the inline content is deleted, otherwise the
 * deletable flag is set to true.
 * </li>
 * <li>
 * Mode 3 deletes the inline content of the block.
 * </li>
 * </ul>
 */
public class BlockDeletion extends EditOperation {

	/** Block to delete.	 */
	private Range blockRange;

	/** List of readonly nodes for this update.	 */
	private List readOnlyNodes;

	/** DeletionMode of this update.	 */
	private int deletionMode = 1;

	/** Flag indicating whether this block deletion has been performed.	 */
	
	private boolean performed;
	
	/** Flag indicating whether or not the range can be deleted.	 */
	private boolean blockDeletable;

	
	// Operation objects.

	/** EditorKit to run this update on.	 */
	private XMLEditorKit editorKit;

	/** Block toolkit to perform paragraph operations.	 */
	private BlockToolkit blockToolkit;

	/** Boundary container list shared with the delegate operations. */
	private ArrayList boundaryContainers;

	/** Internally instantiated node deletion. */
	private NodeDeletion nodeDeletion;

	/** Internally instantiated range deletion. */
	private RangeDeletion rangeDeletion;

	/** Internally instantiated node cutting. */
	private NodeCutting nodeCutting;

	/** Internally instantiated inline deletion. */
	private InlineDeletion inlineDeletion;

	/** Current selection range. Not an EditOperation. */
	private BoundaryContainer selection;

	/** 
	 * Creates a new instance.
	 */
	public BlockDeletion() {
		
		this(null);
	}

	/** 
	 * Creates a new instance for the given XMLEditorKit.
	 */
	public BlockDeletion(XMLEditorKit editorKit) {

		super(editorKit, "Block Deletion");
	}

	// Properties.
	
	/** Sets the block range to delete. */
	public void setBlock(Range range) {

		blockRange = range;
	}
	
	/** Returns the block range to delete. */
	public Range getBlock() {

		return blockRange;
	}
	
	/** Sets the list of nodes that are read-only. */
	public void setReadOnlyNodes(List readOnlyNodes) {

		this.readOnlyNodes = readOnlyNodes;
	}

	/** Returns the list of nodes that are read-only. */
	public List getReadOnlyNodes() {

		return readOnlyNodes;
	}

	/** Sets the deletion mode. */
	public void setDeletionMode(int mode) {

		deletionMode = mode;
	}

	/** Returns the deletion mode	. */
	public int getDeletionMode() {

		return deletionMode;
	}

	// Overridden methods.
	
	/** 
	 * Sets the editor kit for this operation. This method sets the XMLEditorKit for
	 * itself and all delegate operations.
	 */
	@Override
	public void setEditorKit(XMLEditorKit editorKit) {

		super.setEditorKit(editorKit);

		if (nodeDeletion != null) {

			nodeDeletion.setEditorKit(editorKit);
		}

		if (rangeDeletion != null) {

			rangeDeletion.setEditorKit(editorKit);
		}

		if (nodeCutting != null) {

			nodeCutting.setEditorKit(editorKit);
		}

		if (inlineDeletion != null) {

			inlineDeletion.setEditorKit(editorKit);
		}
	}

	// Getter methods.

	/** Returns true if the operation has been performed, false otherwise. */
	public boolean hasBeenPerformed() {

		return performed;
	}

	/**
	 * Returns true if the block can be deleted, false otherwise.
	 */
	public boolean getBlockCanBeDeleted() {

		return blockDeletable;
	}

	// EditOperation interface.

	/**
	 * Performs the block deletion according to the defined deletion mode.
	 * First, the deleteflag and the deleted flag are reset to false.
	 */
	@Override
	public void performEditOperation() {
			
		resetState();
			
		try {

			if (blockRange != null) {
		
				editorKit = getEditorKit();
				blockToolkit = editorKit.getBlockToolkit();
		
				switch (deletionMode) {

					case 1: {

						// Mode 1 and any mode outside 1 to 3 also end in cleanup; the default case
						// changes nothing.
						deleteSingleNBSP();
						break;
					}

					case 2: {

						deleteBlockContent();
						break;
					}

					case 3: {

						deleteInline(InlineDeletion.DELETION_MODE_DELETE);
						break;
					}

					default:
						break;
				}
			}
		}
		finally {

			// Runs even when a delegate throws, so the kit, toolkit and shared lists never outlive
			// one perform call.
			cleanup();
		}
	}

	// Implementation.

	private void deleteBlockContent() {

		// Mode 2 only probes deletability; content is removed only when the block itself is
		// restricted against deletion.
		if (deleteInline(InlineDeletion.DELETION_MODE_PROBE)) {

			// An unrestricted block is left intact and only flagged, so the caller can delete the
			// whole block instead.
			if (getIgnoreReadOnly() || !editorKit.isRestrictedElement(blockRange, false, RestrictionSet.NO_DELETION)) {

				blockDeletable = true;
			}
			else {

				deleteInline(InlineDeletion.DELETION_MODE_DELETE);
			}
		}
	}

	/**
	 * Performs the inline deletion of this block's content with the given deletion mode and
	 * returns whether the inline deletion reports that the content can be deleted.
	 */
	private boolean deleteInline(int deletionMode) {

		initBoundaryContainers();

		// The cast assumes setBlock received a Block; any other Range throws ClassCastException.
		Block block = (Block)blockRange;
		getInlineDeletion();
		inlineDeletion.setBlock(block);
		inlineDeletion.setRange(block.getContentRange());
		inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
		inlineDeletion.setReadOnlyNodes(readOnlyNodes);
		inlineDeletion.setDeletionMode(deletionMode);
		inlineDeletion.performEditOperation();

		if (deletionMode != InlineDeletion.DELETION_MODE_PROBE) {

			performed = true;
		}

		return inlineDeletion.getContentCanBeDeleted();
	}

	
	/**
	 * Deletes the single NBSP of the block if there is one, otherwise the block itself. 
	 */
	private void deleteSingleNBSP() {

		initBoundaryContainers();
		
		BoundaryContainer singleNBSP = blockToolkit.getSingleNBSP(blockRange);
		
		if (singleNBSP != null) {

			deleteFragment(singleNBSP);
		}
		else {

			deleteRange();
		}
	}
	
	
	private void deleteFragment(BoundaryContainer fragment) {
		
	    // Walks up from the NBSP through only-child parents, stopping below the paragraph
	    // container, so no empty wrapper is left behind.
	    Node innerBlockNode = findDeletableNode(fragment.getFragmentNode(), blockToolkit.getParagraphContainer(blockRange));
	    
	    // Registers the block range so the delegate operations keep it updated while nodes are
	    // removed.
	    boundaryContainers.add(blockRange);

	    if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(innerBlockNode, false, RestrictionSet.NO_DELETION)) {

	    	if (blockToolkit.isAnonymous(blockRange)) {

	    		getNodeDeletion();
	    		nodeDeletion.setNode(innerBlockNode);
	    		nodeDeletion.setRetainNodes(null);
	    		nodeDeletion.performEditOperation();
	    		performed = true;
	    	}
	    	else {

	    		Element innerBlockElement = blockToolkit.getParagraphElement(blockRange);

	    		// The paragraph element is checked for restriction on its own, apart from the
	    		// inner node.
	    		if (innerBlockElement != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(innerBlockElement, false, RestrictionSet.NO_DELETION))) {

	    			getNodeDeletion();
	    			nodeDeletion.setNode(innerBlockNode);
	    			nodeDeletion.setRetainNodes(null);
	    			nodeDeletion.performEditOperation();
	    			// The now empty element is cut after its content is deleted; cutting first
	    			// would leave the inner node unattached.
	    			getNodeCutting();
	    			nodeCutting.setNode(innerBlockElement);
	    			nodeCutting.performEditOperation();
	    			performed = true;
	    		}
	    	}
	    }
	}
	
	
	/**
	 * Deletes the block and updates the block range afterwards.
	 */
	private void deleteRange() {
		
		if (blockToolkit.isAnonymous(blockRange)) {
			
			Node startContainer = blockToolkit.getParagraphContainer(blockRange);
			int startOffset = blockRange.getStartOffset();
			int endOffset = blockRange.getEndOffset();
			
			if (getIgnoreReadOnly() || !editorKit.isRestrictedFragment(startContainer, startOffset, endOffset, RestrictionSet.NO_DELETION)) {
			
				getSelection();
				selection.setRange(blockRange);
				// The selection is locked around the deletion so its boundaries follow DOM
				// changes, then copied back into blockRange.
				selection.lock(false);
				getRangeDeletion();
				rangeDeletion.setRange(blockRange);
				rangeDeletion.performEditOperation();
				selection.unlock();
				selection.getRange(blockRange);
				performed = true;
			}
		}
		else {
		
			// Get inner block.
			
			Element innerBlockElement = blockToolkit.getParagraphElement(blockRange);
	
			if (innerBlockElement != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(innerBlockElement, false, RestrictionSet.NO_DELETION))) {
		 
			 	getSelection();
				selection.selectNode(innerBlockElement);
				selection.lock(false);
				getNodeDeletion();
				nodeDeletion.setNode(innerBlockElement);
				// Tracked change nodes inside the element are passed to be retained, so deleting
				// the block keeps its change records.
				nodeDeletion.setRetainNodes(collectChanges(innerBlockElement));
				nodeDeletion.performEditOperation();
				selection.unlock();
				selection.getRange(blockRange);
				performed = true;
			}
		}
	}
	
	
	private Node findDeletableNode(Node node, Node edit) {
		
		// Only leaf nodes inside a known container qualify; otherwise deleteFragment receives
		// null.
		if (node == null || node.hasChildNodes() || node == edit || edit == null) {
			
			return null;
		}
		
		while (DOMToolkit.isOnlyChild(node)) {
			
			Node parent = node.getParentNode();
			
			if (parent == edit) {
				
				break;
			}
			
			node = parent;
		}
		
		return node;
	}
	
	
	/**
	 * Collects the nodes of the change list that lie within the given node.
	 */
	private List collectChanges(Node container) {
		
		ChangeList changeList = editorKit.getChangeToolkit().getChangeList();
		
		if (changeList != null) {
			
			Collector collector = new Collector();
			changeList.iterate(new BoundaryContainer(container), collector, false);
			
			return collector.list;
		}
		
		return null;
	}
	

	/** Resets the result flags before performing this operation. */
	private void resetState() {

		performed = false;
		blockDeletable = false;
	}

	/** Deconstructs state between two performs of this object. */
	private void cleanup() {

		editorKit = null;
		blockToolkit = null;

		if (boundaryContainers != null) {

			boundaryContainers.clear();
		}

		if (selection != null) {

			selection.clear();
		}
	}

	/** Re-initializes the boundaryContainers list. */
	private void initBoundaryContainers() {

		if (boundaryContainers == null) {

			boundaryContainers = new ArrayList();
		}
		else {

			boundaryContainers.clear();
		}

		List boundaryContainerList = getBoundaryContainerList();

		if (boundaryContainerList != null) {

			// Adds the whole outer list as one entry, so delegates see the caller's containers
			// nested in this list.
			boundaryContainers.add(boundaryContainerList);
		}
	}

	/** Creates the nodeDeletion instance if it does not exist. */
	private void getNodeDeletion() {

		if (nodeDeletion == null) {

			nodeDeletion = new NodeDeletion(editorKit);
			nodeDeletion.setBoundaryContainerList(boundaryContainers);
			// Delegates skip read-only checks because this operation performs them before each
			// call.
			nodeDeletion.setIgnoreReadOnly(true);
		}
	}

	/** Creates the rangeDeletion instances if it does not exist. */
	private void getRangeDeletion() {

		if (rangeDeletion == null) {

			rangeDeletion = new RangeDeletion(editorKit);
			rangeDeletion.setBoundaryContainerList(boundaryContainers);
			rangeDeletion.setIgnoreReadOnly(true);
		}
	}

	/** Creates the nodeCutting instances if it does not exist. */
	private void getNodeCutting() {

		if (nodeCutting == null) {

			nodeCutting = new NodeCutting(editorKit);
			nodeCutting.setBoundaryContainerList(boundaryContainers);
			nodeCutting.setIgnoreReadOnly(true);
		}
	}

	/** Creates the inlineDeletion instance if it does not exist.	 */
	private void getInlineDeletion() {

		if (inlineDeletion == null) {

			inlineDeletion = new InlineDeletion(editorKit);
			// Unlike the other delegates it keeps its own read-only handling; deleteInline passes
			// the flag and the nodes to it for each call.
			inlineDeletion.setBoundaryContainerList(boundaryContainers);
		}
	}

	/** Creates the selection instance if it does not exist. */
	private void getSelection() {

		if (selection == null) {

			selection = new BoundaryContainer();
		}
	}
	
	// Inner classes.

	
	/**
	 * Collects every node it is handed and continues the iteration.
	 */
	static final class Collector implements NodeHandler {
	
	    public ArrayList list;
	    
	    
	    @Override
	    public boolean handleNode(Node node) {
	    
	    	if (list == null) {
				
				list = new ArrayList();
			}
			
		    list.add(node);
		    // Returning false continues the iteration, so every node is collected; list stays null
		    // when nothing is found.
		    return false;
	    }
	}
}
