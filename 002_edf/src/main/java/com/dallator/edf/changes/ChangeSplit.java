package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The ChangeSplit is an edit operation which splits a <code>Change</code> at
 * the given <code>BoundaryPoint</code> into two <code>Change</code>s with
 * the same author, initials, date and type.
 * <p>
 * Depending on the insertion flag, the new <code>Change</code> either
 * follows the existing one (insert after) or precedes it.
 * <p>
 * Note that the <code>NodeInsertion</code> edit operation is used for
 * moving the boundary nodes.
 */
final class ChangeSplit
    extends AbstractSplit
{
    /**
     * The <code>Change</code> to split.
     */
    private Section change;


    // result

    /**
     * The new <code>Section</code> constructed by this Edit Operation (after
     * its execution).
     */
    private Section newChange;

    /**
     * The first <code>Section</code> whose end boundary point is at the split
     * boundary point. For a forward split this is the existing <code>Change</code>,
     * for a reverse split it is the new one.
     */
    private Section firstChange;

    /**
     * The second <code>Section</code> whose start boundary point is at the
     * split boundary point. For a forward split this is the new
     * <code>Change</code>, for a reverse split it is this existing one.
     */
    private Section secondChange;

    /**
     * The current split boundary point. Contains <code>null</code> if
     * invalid.
     */
    private BoundaryPoint splitBoundary;

    // workspace

    /**
     * The current editor kit.
     */
    private XMLEditorKit editorKit;
    
    /**
     * The list of all included initial boundary containers for this edit operation.
     */
    private ArrayList<Object> boundaryContainers;

    /**
     * The <code>NodeInsertion</code> used for the actual insertion of the
     * nodes.
     */
    private NodeInsertion insertion;

    /**
     * The <code>ChildDeletion</code> used for deleting nodes within the
     * operation.
     */
    private ChildDeletion deletion;


    /**
     * Creates a new <code>ChangeSplit</code> using <code>null</code> as the
     * editor kit argument.
     */
    public ChangeSplit()
    {
        // An operation built this way needs setEditorKit() before performEditOperation(), which
        // dereferences the kit without a check.
        this( null );
    }

    /**
     * Creates a new reusable <code>ChangeSplit</code>.
     * 
     * @param inEditorKit The initial set editor kit.
     */
    public ChangeSplit( XMLEditorKit inEditorKit )
    {
        super( inEditorKit, "Change Split" );
    }


    /**
     * Set the <code>Change</code> to split.
     * 
     * @param change The new <code>Change</code> to split.
     */
    public void setChange( Section change )
    {
        this.change = change;
    }

    /**
     * Return the <code>Change</code> to split
     * 
     * @return The <code>Change</code>.
     */
    public Section getChange()
    {
        return this.change;
    }

    /**
     * Sets the editor kit on which to perform this edit operation.
     * 
     * @param editorKit The new <code>XMLEditorKit</code> this operation acts
     *            on.
     */
    @Override
    public void setEditorKit( XMLEditorKit editorKit )
    {
        super.setEditorKit( editorKit );
        if ( this.insertion != null )
        {
            this.insertion.setEditorKit( editorKit );
        }
        if ( this.deletion != null )
        {
            this.deletion.setEditorKit( editorKit );
        }
    }

    /**
     * Return the new <code>Change</code> built at the splitting point
     * 
     * @return New <code>Change</code>
     */
    public Section getNewChange()
    {
        return this.newChange;
    }

    /**
     * Return the first split <code>Change</code> whose end boundary point is
     * at the split boundary point.
     * 
     * @return First split <code>Change</code>
     */
    public Section getFirstChange()
    {
        return this.firstChange;
    }

    /**
     * Return the second split <code>Change</code> whose start boundary point
     * is at the split boundary point.
     * 
     * @return Second split <code>Change</code>
     */
    public Section getSecondChange()
    {
        return this.secondChange;
    }

    /**
     * Returns a copy of the <code>BoundaryPoint</code> at which the
     * <code>Change</code> has been split.
     * 
     * @return The split <code>BoundaryPoint</code> or <code>null</code> if
     *         no <code>BoundaryPoint</code> is available.
     */
    @Override
    public BoundaryPoint getSplitBoundary()
    {
        // A copy is returned so callers cannot move the stored split point.
        if ( this.splitBoundary != null )
        {
            return new BoundaryPoint( this.splitBoundary );
        }
        return null;
    }

    /**
     * Perform this edit operation. If a previous operation has been performed
     * before, this will re-start the same operation using the same settings.
     */
    @Override
    public void performEditOperation()
    {
        // Results are cleared first, so a run that does nothing, for example with the split point
        // outside the change, leaves all getters null.
        resetChanges();
        try
        {
            this.editorKit = getEditorKit();
            ChangeList changeList = this.editorKit.getChangeToolkit().getChangeList();
            if ( changeList != null )
            {
                
                // The new change copies author, date and type from the old one, and its initials
                // are taken from the old change's UID.
                ChangeConfig cc = (ChangeConfig)changeList.getSectionConfig();
                ChangeFactory factory = changeList.getChangeFactory();
                BoundaryPoint splitBPoint = getPosition();
                boolean after = isInsertAfter();
                
                if ( this.change != null )
                {
                    // The split proceeds only when the change contains the split point; otherwise
                    // nothing is inserted or removed.
                    if ( this.change.contains( splitBPoint, false, false ) )
                    {
                        // The original boundary nodes are read before any move, since the later
                        // steps remove and re-insert them.
                        Node changeS = this.change.getStartNode(); 
                        Node changeE = this.change.getEndNode(); 
                                                
                        Section newChange = factory.createChange( cc.getAuthor( this.change ),
                            factory.extractInitials( cc.getUID( this.change ) ),
                                cc.getDate( this.change ), cc.getType( this.change ) );

                        Node newS = newChange.getStartNode();
                        Node newE = newChange.getEndNode();
                        
                        // This fills the shared list that the insertion and deletion helpers
                        // received when they were created; only the list object is handed over, so
                        // clearing and refilling it is visible to both.
                        initBoundaryContainers();
                        
                        if ( after )
                        {
                            //1.Step: insert start of new section at split point
                            ensureInsertion();
                            insertion.setIgnoreReadOnly( getIgnoreReadOnly() );
                            this.insertion.setNode( newS );
                            this.insertion.setPosition( splitBPoint );
                            // Direction 2 here and direction 1 in the reverse branch are set on
                            // the same shared insertion and keep their value for later steps, so
                            // each step that needs a different direction sets it again.
                            this.insertion.setAdjustmentDirection( 2 );
                            this.insertion.performEditOperation();
                            
                            // The split point is added to the boundary list, so it stays on record
                            // for the following insertions and deletions.
                            this.boundaryContainers.add( splitBPoint );
                            
                            //2.Step: insert end of new section after end of original section
                            this.insertion.setNode( newE );
                            // The new end goes after the old end first, so the new section spans
                            // from the split point to where the original section ended.
                            this.insertion.setPosition( changeE, true );
                            this.insertion.performEditOperation();
                            
                            //3.Step: remove end of original section
                            ensureDeletion();
                            deletion.setIgnoreReadOnly( getIgnoreReadOnly() );
                            this.deletion.setNode( changeE );
                            // Only after the new end is in place is the original end removed;
                            // removing it first would lose the anchor used in the previous step.
                            this.deletion.performEditOperation();
                                                        
                            //4.Step: re-insert end of original section at split point
                            this.insertion.setNode( changeE );
                            // The container and offset are passed separately here, unlike step 1,
                            // which passed the BoundaryPoint object.
                            this.insertion.setPosition( splitBPoint.getContainer(), splitBPoint.getOffset() );
                            this.insertion.setAdjustmentDirection( 1 );
                            this.insertion.performEditOperation();

                            
                            this.newChange = newChange;
                            this.firstChange = this.change;
                            this.secondChange = newChange;
                            this.splitBoundary = new BoundaryPoint();
                            // The split boundary is recorded relative to the moved end node, so it
                            // stays valid after the node shifts.
                            this.splitBoundary.setAfter( changeE );
                        }
                        else
                        {
                            //1.Step: insert end of new section at split point
                            ensureInsertion();
                            insertion.setIgnoreReadOnly( getIgnoreReadOnly() );
                            this.insertion.setNode( newE );
                            this.insertion.setPosition( splitBPoint );
                            this.insertion.setAdjustmentDirection( 1 );
                            // In a reverse split the new section comes first: its end goes at the
                            // split point and its start goes before the original start.
                            this.insertion.performEditOperation();
                            
                            this.boundaryContainers.add( splitBPoint ); 
                            
                            //2.Step: insert start of new section before start of original section
                            this.insertion.setNode( newS );
                            this.insertion.setPosition( changeS, false );
                            this.insertion.performEditOperation();
                            
                            //3.Step: remove start of original section
                            ensureDeletion();
                            deletion.setIgnoreReadOnly( getIgnoreReadOnly() );
                            this.deletion.setNode( changeS );
                            this.deletion.performEditOperation();
                           
                            //4.Step: re-insert start of original section at split point
                            this.insertion.setNode( changeS );
                            this.insertion.setPosition( splitBPoint.getContainer(), splitBPoint.getOffset() );
                            this.insertion.setAdjustmentDirection( 2 );                           
                            this.insertion.performEditOperation();

                            
                            this.newChange = newChange;
                            this.firstChange = newChange;
                            this.secondChange = change;           
                            this.splitBoundary = new BoundaryPoint();
                            // The split boundary is placed before the moved original start, which
                            // now begins the second section.
                            this.splitBoundary.setBefore( changeS );
                        }
                
                    }
                }
            }
            
        }
        
        finally
        {
            // The boundary list is cleared in finally, so points from this run are not carried
            // into the next one, even after an exception.
            releaseResources();
        }
        
    }
    
    
    //
    // Workspace

    /**
     * Resets the results of the operation prior to starting the operation.
     */
    private void resetChanges()
    {
        this.newChange = null;
        this.firstChange = null;
        this.secondChange = null;
        this.splitBoundary = null;
    }

    /**
     * Releases all helper resources. Called at the end of each run.
     */
    private void releaseResources()
    {
        this.editorKit = null;
        if ( this.boundaryContainers != null )
        {
            this.boundaryContainers.clear();
        }
    }

    /**
     * Inits the boundary containers for this operation. The list is cleared
     * and the boundary container list of this edit operation is added to it,
     * if available.
     */
    private void initBoundaryContainers()
    {
        if ( this.boundaryContainers == null )
        {
            this.boundaryContainers = new ArrayList<Object>();
        }
        else
        {
            this.boundaryContainers.clear();
        }
        List list = getBoundaryContainerList();
        if ( list != null )
        {
            // The whole list is added as a single element, not its contents, so the helpers see a
            // nested list next to the split points.
            this.boundaryContainers.add( list );
        }
    }

    
    /**
     * Ensures that the <code>NodeInsertion</code> has been constructed and set
     * up properly. If not, it is created and set up for use.
     */
    private void ensureInsertion()
    {
        if ( this.insertion == null )
        {
            // The boundary list is bound only when the helper is created, so the same list
            // instance must be kept for the life of this operation; initBoundaryContainers()
            // clears it rather than replacing it.
            this.insertion = new NodeInsertion( this.editorKit );
            this.insertion.setBoundaryContainerList( this.boundaryContainers );
        }
    }

    /**
     * Ensures that the <code>ChildDeletion</code> has been constructed and set
     * up properly. If not, it is created and set up for use.
     */
    private void ensureDeletion()
    {
        if ( this.deletion == null )
        {
            this.deletion = new ChildDeletion( this.editorKit );
            this.deletion.setBoundaryContainerList( this.boundaryContainers );
        }
    }

}
