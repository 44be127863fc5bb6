package com.dallator.edf.block;

import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.NBSPCleanup;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of a split of a block container at a given position into
 * two parts. If an empty block is split, more events may be fired when
 * the anonymous white space is selected.
 * 
 * This operation handles the following restrictions:
 * <ul><ol>
 * <li>For the extraction:
 *   <ul><ol>
 *   <li>Split position may be modified, if editable element containing
 *       the position is read only.
 *   </ol></ul></li>
 * <li>For the child insertion:
 *   <ul><ol>
 *   <li>Block container may be modified, if it is contained in
 *       a read only context.</li>
 *   </ol></ul></li>
 * </ol></ul></p>
 */
public class BlockSplitting extends
	AbstractSplit
{
	/** Keep the appearance of the block. */
	public static final int APPEARANCE_KEEP = 0;
	
	/** Give an anonymous block a default paragraph. */
	public static final int APPEARANCE_DEANONYMIZE = 1;
	
	/** Make the block anonymous. */
	public static final int APPEARANCE_ANONYMIZE = 2;
	
	/** Default value for the block appearance mode. */
	public static final int BLOCK_APPEARANCE_DEFAULT_VALUE = APPEARANCE_KEEP;
	
	/** Default value for the new block appearance mode. */
	public static final int NEW_BLOCK_APPEARANCE_DEFAULT_VALUE = APPEARANCE_KEEP;
	
	/**
	 * Explicit block to split; when null, performEditOperation resolves the block from the split
	 * position.
	 */
	private Block block;

	private int blockAppearance = BLOCK_APPEARANCE_DEFAULT_VALUE;

	private int newBlockAppearance = NEW_BLOCK_APPEARANCE_DEFAULT_VALUE;
	
	private Block newBlock;

	private Block firstBlock;
	
	private Block secondBlock;
	
	/**
	 * Boundary at the split after the operation; getSplitBoundary hands out copies so callers
	 * cannot move this instance.
	 */
	private BoundaryPoint splitBoundary;
	
	/**
	 * Collapsed range at the split position, registered in the shared boundary list so
	 * sub-operations keep it current while the document changes.
	 */
	private BoundaryContainer splitRange;

	private XMLEditorKit editorKit;

	private RangeExtraction rangeExtraction;

	private ChildInsertion childInsertion;

	private SingleNBSPCleanup singleNBSPCleanup;

	private InlineFormatting inlineFormatting;

	private LineBreakCleanup lineBreakCleanup;

	private NBSPCleanup nbspCleanup;

	private BlockFormatting blockFormatting;
	
	//Used by several edit operations
	private ArrayList boundaryContainerList;
	
	/**
	 * Inline formats found at a block edge before extraction; they are reapplied to an emptied
	 * block and cleared again in releaseState.
	 */
	private ArrayList formatList;
	
	/**
	 * Construct a split that can be used as prototype.
	 * Position, editor kit and parameters must be set before
	 * it can be performed.
	 */
	public BlockSplitting()
	{
		// No editor kit yet, so this instance only works as a prototype until setEditorKit is
		// called.
		this(null);
	}
	
	/**
	 * Construct a split with the given editor kit.
	 * All parameters except the position must be set before
	 * it can be performed.
	 */
	public BlockSplitting(final XMLEditorKit editorKit)
	{
		super(editorKit, "Block Splitting");
	}

	/**
	 * Set the container block that should be split.
	 * If the block is not specified the split
	 * operation uses the block containing the position to be split.
	 */
	public void setBlock(final Block block)
	{
		this.block = block;
	}

	/**
	 * Return the container block that should be split.
	 * If the block is not specified the split
	 * operation uses the block containing the position to be split.
	 */
	public Block getBlock()
	{
		return this.block;
	}

	/**
	 * Set the appearance of the block to be split.
	 * This must be one of the <code>APPEARANCE_*</code>
	 * constants. Default is <code>APPEARANCE_KEEP</code>.
	 */
	public void setBlockAppearance(final int blockAppearance)
	{
		this.blockAppearance = blockAppearance;
	}

	/**
	 * Return the desired appearance of the block to be split.
	 */
	public int getBlockAppearance()
	{
		return this.blockAppearance;
	}
	
	/**
	 * Set the appearance of the new block.
	 * This must be one of the <code>APPEARANCE_*</code>
	 * constants. Default is <code>APPEARANCE_KEEP</code>.
	 */
	public void setNewBlockAppearance(final int newBlockAppearance)
	{
		this.newBlockAppearance = newBlockAppearance;
	}
	
	/**
	 * Return the appearance of the new block.
	 */
	public int getNewBlockAppearance()
	{
		return this.newBlockAppearance;
	}

	/**
	 * Set the editor kit to be used for the split.
	 */
	@Override
	public void setEditorKit(final XMLEditorKit editorKit)
	{
		// Sub-operations are created lazily and cache the kit, so each existing one must be
		// switched too or it would keep editing with the old kit.
		super.setEditorKit(editorKit);
		if(this.rangeExtraction != null)
		{
			this.rangeExtraction.setEditorKit(editorKit);
		}
		if(this.childInsertion != null)
		{
			this.childInsertion.setEditorKit(editorKit);
		}
		if(this.singleNBSPCleanup != null)
		{
			this.singleNBSPCleanup.setEditorKit(editorKit);
		}
		if(this.inlineFormatting != null)
		{
			this.inlineFormatting.setEditorKit(editorKit);
		}
		if(this.lineBreakCleanup != null)
		{
			this.lineBreakCleanup.setEditorKit(editorKit);
		}
		if(this.nbspCleanup != null)
		{
			this.nbspCleanup.setEditorKit(editorKit);
		}
		if(this.blockFormatting != null)
		{
			this.blockFormatting.setEditorKit(editorKit);
		}
	}
	
	/**
	 * Return the new block.
	 */
	public Block getNewBlock()
	{
		return this.newBlock;
	}

	/**
	 * Return the first block following to the split position.
	 */
	public Block getFirstBlock()
	{
		return this.firstBlock;
	}
	
	/**
	 * Return the second block following to the split position.
	 */
	public Block getSecondBlock()
	{
		return this.secondBlock;
	}

	/**
	 * Return a new boundary pointing to the split position after
	 * the split operation was performed.
	 */
    @Override
    public BoundaryPoint getSplitBoundary()
    {
    	if(this.splitBoundary != null)
    	{
			return new BoundaryPoint(this.splitBoundary);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
	 * Return a new boundary container pointing to the split position before
	 * the split operation was performed.
	 */
    public BoundaryContainer getSplitRange()
    {
    	if(this.splitRange != null)
    	{
			return new BoundaryContainer(this.splitRange);
    	}
    	else
    	{
    		return null;
    	}
    }
    
	/**
	 * Perform the split with the given parameters at the given position.
	 */
	@Override
	public void performEditOperation()
	{
		// Results are cleared first so a split that is rejected or has no position leaves every
		// getter returning null, not the values of an earlier run.
		this.resetResults();
		try
		{
			//Get editor kit
			this.editorKit = this.getEditorKit();
			//Get split position
			final BoundaryPoint position = this.getPosition();
			
			//Perform split operation
			if(position != null)
			{
				//Get block for split operation
				Block editBlock = this.getBlock();
				if(editBlock == null)
				{
					// Falls back to the block around the position only for this run; the
					// configured block stays null.
					editBlock = this.editorKit.getBlockToolkit().determineBlock(position);
				}
				
				//Normalize position
				if(this.isNormalizePosition())
				{
					// Normalization runs after the block is known because it is given that block.
					this.editorKit.getInlineToolkit().normalizePosition
						(position, editBlock, true);
				}
				
				//Perform split
				this.splitBlock(editBlock, position);
			}

		}
		finally
		{
			// Runs even when the split throws, so the kit reference and the per-run lists never
			// outlive one operation.
			this.releaseState();
		}
	}

	/**
	 * Perform the split of the given block at the given position.
	 */
	private void splitBlock(final Block block, final BoundaryPoint position)
	{
		final Node blockContainer = block.getBlockContainer();
		final Node positionNode = position.getContainer();
		final boolean anonymous = block.isAnonymous();
		// With insertAfter the part after the position becomes the new block placed after the
		// original; otherwise the part before it becomes a new block placed in front.
		final boolean insertAfter = this.isInsertAfter();
	
		//Check read only conditions
		if(this.getIgnoreReadOnly() ||
		   !this.editorKit.isRestrictedPath
		   		(positionNode, blockContainer, !anonymous, RestrictionSet.NO_INSERTION))
		{
			//Determine insertion position for second part
			//and check read only condition
			final BoundaryPoint insertPosition = block.getPosition(!insertAfter);
			// The second check targets where the new container will go, which may lie outside the
			// block's own path checked above.
			if(this.getIgnoreReadOnly() ||
			   !this.editorKit.isRestrictedNode
			   		(insertPosition.getContainer(), true, RestrictionSet.NO_INSERTION))
			{
				//Lock position to avoid invalidation
				insertPosition.lock(insertAfter);
			
				//Copy inline formats on edges of split block (attributes should be kept)
				this.copyInlineFormats(block, insertAfter, position);
				
				//Ensure boundary container list
				this.ensureBoundaryContainerList();
			
				//Ensure split boundary
				if(this.splitRange == null)
				{
					this.splitRange = new BoundaryContainer();
				}
				this.splitRange.setAll(position, position);
				// Start moves backwards and end forwards, so text inserted at the split widens the
				// range instead of sliding past it.
				this.splitRange.setStartForwards(false);
				this.splitRange.setEndForwards(true);
				this.boundaryContainerList.add(this.splitRange);
				
				//Extract second part of block
				final DocumentFragment fragment =
					this.extractFragment
						(block,
						 (insertAfter ? position : block.getStartBoundaryPoint()),
						 (insertAfter ? block.getEndBoundaryPoint() : position),
						 insertAfter,
						 anonymous);
				if(!anonymous && this.blockAppearance != APPEARANCE_ANONYMIZE)
				{
					// The placeholder white space of an emptied container went in at the block's
					// collapsed range; the block covers it again.
					block.selectNodeContents(blockContainer);
				}
				
				//Create and insert new block container if necessary
				final boolean fragmentInserted =
					this.newBlockAppearance == APPEARANCE_ANONYMIZE ||
					(this.newBlockAppearance == APPEARANCE_KEEP && anonymous);
				final Node newBlockContainer =
					this.insertFragmentIntoBlock
						(block, blockContainer, fragment, fragmentInserted, anonymous);
				
				// Null means no container could be created, so the split stops with the part
				// already extracted and no new block.
				if(newBlockContainer != null)
				{
					//Prepare block for insertion and normalize position
					block.lock(true);

					//Insert new block container
					this.ensureChildInsertion();
					this.childInsertion.setPosition(insertPosition);
					this.childInsertion.setNode(newBlockContainer);
					this.childInsertion.performEditOperation();
					
					//Repair block for cutting
					block.unlock();
					
					//Create new block
					this.newBlock = new Block(this.editorKit);
					if(fragmentInserted)
					{
						// A bare fragment has no single container, so the new block covers the
						// range of the inserted nodes.
						this.newBlock.setRange(this.childInsertion.getNodeRange());	
					}
					else
					{
						this.newBlock.selectNodeContents(newBlockContainer);	
					}
	
					//Cleanup block
					block.lock(true);
					// The original block is locked so cleanup of the new block cannot shift its
					// boundaries.
					this.cleanupBlock(this.newBlock, insertAfter);
					block.unlock();
					if(!fragmentInserted)
					{
						// The placeholder white space went in at the collapsed range of an
						// emptied container; the new block covers it again.
						this.newBlock.selectNodeContents(newBlockContainer);
					}
					
					//Update and return result
					this.splitBoundary = block.getPosition(!insertAfter);
					if(insertAfter)
					{
						this.firstBlock = block;
						this.secondBlock = this.newBlock;
					}
					else
					{
						this.firstBlock = this.newBlock;
						this.secondBlock = block;
					}
				} 
			}
		}
	}

	/**
	 * Extract all inline formats belonging to block range
	 * at one edge and copy them into array
	 */
    private void copyInlineFormats
    	(final Block block, final boolean keepFirst, final BoundaryPoint boundaryPoint)
    {
    	// Formats are copied only when the split is at the first or last position; a split in the
    	// middle leaves both halves with content that carries its own formats.
    	final BoundaryContainer edgeContainer = this.getEdgeRange(block, boundaryPoint);
    	if(edgeContainer != null)
    	{
        	//Iterate over inline formats and extract them
	    	final InlineToolkit inlineToolkit = this.editorKit.getInlineToolkit();	
	    	final int inlineFormatCount = inlineToolkit.getInlineFormatCount();
	    	for(int i = 0; i < inlineFormatCount; i++)
	    	{
	    		final Format inlineFormat =
	    			inlineToolkit.getFormatForBlockFragment
    					(edgeContainer, block,
    				 	inlineToolkit.getInlineFormat(i).getFormatDescriptor());
	    		if(inlineFormat != null && inlineFormat.isValid())
	    		{
	    			//Initialize format list
	    			this.ensureFormatList();
	    			
	    			//Add format
	    			this.formatList.add(inlineFormat);
	    		}
	    	}
    	}
    }

	/**
	 * Return a range if the given position is at one edge of the block.
	 */
    private BoundaryContainer getEdgeRange(final Block block, final BoundaryPoint position)
    {
   		//Check for edge position
		if(block.isLastPosition(position))
		{
    		// The last position is tested first, so an empty block where first and last coincide
    		// uses the last editable element.
    		return block.getLastEditableElement();
		}
		else if(block.isFirstPosition(position))
		{
    		return block.getFirstEditableElement();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Extract the given range of the given block into a
	 * document fragment while ensuring that an empty
	 * block appearance is preserved.
	 */
	private DocumentFragment extractFragment
		(final Block block, final BoundaryPoint startPosition, final BoundaryPoint endPosition,
		 final boolean startCollapsed, final boolean anonymous)
	{
		//Extract fragment
		block.lock(false);
		this.ensureRangeExtraction();
		this.rangeExtraction.setRange
			(new BoundaryContainer(startPosition, endPosition));
		if(startCollapsed)
		{
			// Values 2 and 3 are passed to setCollapseTransfer to tell apart splits that keep the
			// start or the end; their meaning is defined by RangeExtraction.
			this.rangeExtraction.setCollapseTransfer(2);
		}
		else
		{
			this.rangeExtraction.setCollapseTransfer(3);
		}
		this.rangeExtraction.performEditOperation();
		block.unlock();
			
		//Cleanup block if necessary
		this.cleanupBlock(block, !startCollapsed);
		
		//Set new block appearance
		if(this.blockAppearance == APPEARANCE_DEANONYMIZE)
		{
			//If block is anonymous insert default paragraph into block
			if(anonymous)
			{
				this.ensureBlockFormatting();
				this.blockFormatting.setBlock(block);
				this.blockFormatting.setFormat
					(this.editorKit.getBlockToolkit().getDefaultParagraphFormat());
				this.blockFormatting.performEditOperation();
			}
		}
		else if(this.blockAppearance == APPEARANCE_ANONYMIZE)
		{
			//If block is not anonymous remove all elements and the container
			if(!anonymous)
			{
				this.ensureBlockFormatting();
				this.blockFormatting.setBlock(block);
				this.blockFormatting.setFormat
					(this.editorKit.getBlockToolkit().getEmptyParagraphFormat());
				this.blockFormatting.performEditOperation();
			}
		}
		
		//Return result
		return this.rangeExtraction.getExtraction();
	}

	/**
	 * Create a new block container and insert the given fragment
	 * into the block container or return the passed fragment if
	 * it is desired.
	 */
	private Node insertFragmentIntoBlock
		(final Block block, final Node context, final DocumentFragment fragment,
		 final boolean forceFragment, final boolean defaultParagraph)
	{
		// forceFragment returns the bare fragment to be inserted directly, so context and
		// defaultParagraph are not used.
		if(forceFragment)
		{
			//Return fragment if an part container should be created
			return fragment;
		}
		else
		{
			// An anonymous block has no element to clone, so a default paragraph is created to
			// wrap its content.
			if(defaultParagraph)
			{
				//Create a new default paragraph
				final MarkupLanguageConfig markupLanguageConfig =
					this.editorKit.getMarkupLanguageConfig();
				if(markupLanguageConfig != null)
				{
					//Create new paragraph
					final Element paragraph =
						this.editorKit.createElement
							(context, markupLanguageConfig.getDefaultParagraphElement());
					if(paragraph != null)
					{
						//Insert fragment into new paragraph
						this.ensureChildInsertion();
						this.childInsertion.setPosition
							(paragraph, BoundaryPoint.getMaxOffset(paragraph));
						this.childInsertion.setNode(fragment);
						this.childInsertion.performEditOperation();
						
						//Return paragraph
						return paragraph;
					}
				}
			}
			else
			{
				//Create a new container node as clone as the original container
				final Node container = block.getBlockElement();
				if(container != null)
				{
					//Create clone of the original container
					final Node newContainer = container.cloneNode(false);
					this.editorKit.applyCloneRules(newContainer);
					
					//Insert fragment into new container
					this.ensureChildInsertion();
					this.childInsertion.setPosition
						(newContainer, BoundaryPoint.getMaxOffset(newContainer));
					this.childInsertion.setNode(fragment);
					this.childInsertion.performEditOperation();
					
					//Return container
					return newContainer;
				}
			}
		}
		// Reached when there is no markup config, no paragraph element or no block element to
		// clone.
		return null;
	}

	/**
	 * Cleanup the given block at the given position if the block is empty
	 * and there are inline formats after the split position.
	 * If the block is not empty clean up single white spaces.
	 * If the block is not empty remove a trailing line break and
	 * the white space following the line break.
	 */
    private void cleanupBlock(final Block block, final boolean forwards)
    {
    	// An empty block gets its placeholder white space, then the remembered edge formats, so
    	// typing there keeps the formatting.
    	if(block.isEmpty())
    	{
			//Cleanup anonymous white space
	    	this.ensureSingleNBSPCleanup();
	    	this.singleNBSPCleanup.setBlock(block);
	    	this.singleNBSPCleanup.setForwards(forwards);
	    	this.singleNBSPCleanup.performEditOperation();

			//Apply inline format
	    	if(this.formatList != null && !this.formatList.isEmpty())
	    	{
		    	this.ensureInlineFormatting();
		    	this.inlineFormatting.setBlock(block);
		    	// Every remembered format is applied to the placeholder, in the order it was
		    	// found.
		    	this.inlineFormatting.setRange(block.getSingleNBSP());
		    	final int formatCount = this.formatList.size();
				for(int i = 0; i < formatCount; i++)
				{
					this.inlineFormatting.setFormat
						((Format)this.formatList.get(i));
					this.inlineFormatting.performEditOperation();
				}
	    	}
	    }
    	else
    	{
			//Cleanup non-anonymous white space
			this.ensureNBSPCleanup();
			this.nbspCleanup.setBlock(block);
			// For a block that still has content, white space is cleaned at the edge facing the
			// split.
			this.nbspCleanup.setPosition(block.getBoundaryPoint(forwards));
			this.nbspCleanup.performEditOperation();
	    	
			//Cleanup line breaks
			this.ensureLineBreakCleanup();
			this.lineBreakCleanup.setBlock(block);
			this.lineBreakCleanup.performEditOperation();

    	}
    }

	/**
	 * Reset the results of the last operation.
	 * This method is called automatically by performEditOperation().
	 */
	private void resetResults()
	{
		this.newBlock = null;
		this.firstBlock = null;
		this.secondBlock = null;
		this.splitBoundary = null;
		this.splitRange = null;
	}
	
	/**
	 * Reset the different parameters of this operation to allow garbage
	 * collection of referenced objects.
	 * This method is called automatically by performEditOperation().
	 */
	private void releaseState()
	{
		this.editorKit = null;
		if(this.boundaryContainerList != null)
		{
			// The list is cleared, not discarded, so the instance can be reused and sub-operations
			// keep the same list object.
			this.boundaryContainerList.clear();
		}
		if(this.formatList != null)
		{
			this.formatList.clear();
		}
	}
    
	/**
	 * Ensure boundary container list.
	 */
	private void ensureBoundaryContainerList()
	{
		//Ensure container
		if(this.boundaryContainerList == null)
		{
			this.boundaryContainerList = new ArrayList();
		}
				
		//Add list reference
		final List current = this.getBoundaryContainerList();
		if(current != null)
		{
			// The caller's list is added as one element, so the caller's tracked ranges are also
			// updated during nested operations.
			this.boundaryContainerList.add(current);
		}
	}

	/**
	 * Initialize range extraction.
	 */
	private void ensureRangeExtraction()
	{
		if(this.rangeExtraction == null)
		{
			// Sub-operations share this instance's boundary list and skip read-only checks,
			// because the split has already done those checks itself.
			this.rangeExtraction = new RangeExtraction(this.editorKit);
			this.rangeExtraction.setBoundaryContainerList(this.boundaryContainerList);
			this.rangeExtraction.setIgnoreReadOnly(true);
		}
	}

	/**
	 * Initialize child insertion.
	 */
	private void ensureChildInsertion()
	{
		if(this.childInsertion == null)
		{
			this.childInsertion = new ChildInsertion(this.editorKit);
			this.childInsertion.setBoundaryContainerList(this.boundaryContainerList);
			this.childInsertion.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Initialize single white space cleanup.
	 */
	private void ensureSingleNBSPCleanup()
	{
		if(this.singleNBSPCleanup == null)
		{
			this.singleNBSPCleanup = new SingleNBSPCleanup(this.editorKit);
			this.singleNBSPCleanup.setBoundaryContainerList(this.boundaryContainerList);
			this.singleNBSPCleanup.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Initialize inline formatting.
	 */
	private void ensureInlineFormatting()
	{
		if(this.inlineFormatting == null)
		{
			this.inlineFormatting = new InlineFormatting(this.editorKit);
			this.inlineFormatting.setBoundaryContainerList(this.boundaryContainerList);
			this.inlineFormatting.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Initialize line break cleanup.
	 */
	private void ensureLineBreakCleanup()
	{
		if(this.lineBreakCleanup == null)
		{
			this.lineBreakCleanup = new LineBreakCleanup(this.editorKit);
			this.lineBreakCleanup.setBoundaryContainerList(this.boundaryContainerList);
			this.lineBreakCleanup.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Initialize white space cleanup.
	 */
	private void ensureNBSPCleanup()
	{
		if(this.nbspCleanup == null)
		{
			this.nbspCleanup = new NBSPCleanup(this.editorKit);
			this.nbspCleanup.setBoundaryContainerList(this.boundaryContainerList);
			this.nbspCleanup.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Initialize block formatting.
	 */
	private void ensureBlockFormatting()
	{
		if(this.blockFormatting == null)
		{
			this.blockFormatting = new BlockFormatting(this.editorKit);
			this.blockFormatting.setBoundaryContainerList(this.boundaryContainerList);
			this.blockFormatting.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensure format array exists.
	 */
	private void ensureFormatList()
	{
		if(this.formatList == null)
		{
			this.formatList = new ArrayList();
		}	
	}
}
