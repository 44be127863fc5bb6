package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.Section;

import org.w3c.dom.Node;

/**
 * The ChangeMerge edit operation merges two <code>Section</code>s identified
 * as <code>Change</code>s.
 */
public final class ChangeMerge
    extends AbstractMerge
{
    /**
     * The first <code>Section</code> to merge. It is preserved if
     * <code>isPreserveFirst()</code> returns <code>true</code>.
     */
    private Section firstChange;

    /**
     * The second <code>Section</code> to merge. It is preserved if
     * <code>isPreserveFirst()</code> returns <code>false</code>.
     */
    private Section secondChange;
    
    /**
     * If <code>true</code>, the sections are merged regardless of their
     * author and type.
     */
    private boolean mergeAlways;

    // temporary results

    /**
     * The change after merging <code>firstChange</code> and
     * <code>secondChange</code>. This is a temporary result.
     */
    private Section resultingChange;

    // workspace

    /**
     * A temporary reference to the editor kit.
     */
    private XMLEditorKit editorKit;

    /**
     * The ChangeConfig instance retrieved from the current ChangeList.
     */
    private ChangeConfig changeConfig;

    /**
     * A ChildInsertion instance that is reused when stretching the change
     * section.
     */
    private ChildInsertion insertion;

    /**
     * A ChildDeletion instance that is reused when stretching the change
     * section.
     */
    private ChildDeletion deletion;

    /**
     * Creates a new <code>ChangeMerge</code> using <code>null</code> as the
     * editor kit argument.
     */
    public ChangeMerge()
    {
        this( null );
    }

    /**
     * Creates a new reusable <code>ChangeMerge</code>.
     * 
     * @param inEditorKit The initial set editor kit.
     */
    public ChangeMerge( XMLEditorKit inEditorKit )
    {
        super( inEditorKit, "Change Merge" );
    }

    /**
     * Sets the first <code>Section</code> to merge.
     * 
     * @param firstChange The first <code>Section</code> to merge.
     */
    public void setFirstChange( Section firstChange )
    {
        this.firstChange = firstChange;
    }

    /**
     * Returns the first <code>Section</code> to merge.
     * 
     * @return The first <code>Section</code> to merge.
     */
    public Section getFirstChange()
    {
        return this.firstChange;
    }

    /**
     * Sets the second <code>Section</code> to merge.
     * 
     * @param secondChange The second <code>Section</code> to merge.
     */
    public void setSecondChange( Section secondChange )
    {
        this.secondChange = secondChange;
    }

    /**
     * Returns the second <code>Section</code> to merge.
     * 
     * @return The second <code>Section</code> to merge.
     */
    public Section getSecondChange()
    {
        return this.secondChange;
    }

    /**
     * Sets the 'Merge Always' property of the edit operation. If
     * <code>true</code>, the sections are merged regardless of their author
     * and type.
     * 
     * @param mergeAlways The 'merge always' property of the edit operation.
     */
    public void setMergeAlways( boolean mergeAlways )
    {
        this.mergeAlways = mergeAlways;
    }

    /**
     * Returns the 'merge always' property of this edit operation.
     * 
     * @return The 'merge always' property of this edit operation.
     */
    public boolean isMergeAlways()
    {
        return this.mergeAlways;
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
     * Returns the resulting <code>Section</code> after this edit operation has
     * been performed. If there is no previously performed edit operation
     * available or the edit operation was not successful, a <code>null</code>
     * is returned.
     * 
     * @return The <code>Section</code> created during the previous edit
     *         operation.
     */
    public Section getResultingChange()
    {
        return this.resultingChange;
    }

    /**
     * Perform this edit operation. If a previous operation has been performed
     * before, this will re-start the same operation using the same settings.
     */
    @Override
    public void performEditOperation()
    {
        clearResult();
        try
        {
            this.editorKit = getEditorKit();
            // getEditorKit() is dereferenced without a check, so running this operation with no
            // editor kit set throws before any section is touched.
            ChangeList changeList = this.editorKit.getChangeToolkit().getChangeList();
            if ( changeList != null )
            {
                // The config is read once per run and dropped in releaseResources(), so a config
                // change between runs is picked up on the next run.
                this.changeConfig = (ChangeConfig)changeList.getSectionConfig();

                // When shouldMerge() fails, nothing is changed and getResultingChange() stays null
                // because clearResult() ran first.
                if ( shouldMerge() )
                {
                    // The preserved section keeps its own start and end nodes; only the other
                    // section's boundary nodes are removed from the document.
                    if ( isPreserveFirst() )
                    {
                        mergeSections( this.firstChange, this.secondChange );
                    }
                    else
                    {
                        mergeSections( this.secondChange, this.firstChange );
                    }
                }
            }
        }
        finally
        {
            // Clearing the workspace in finally keeps the editor kit and config from being held by
            // a reused operation, even when a step throws.
            releaseResources();
        }
    }

    /**
     * Checks whether we should merge the sections. This implementation checks
     * the following:
     * <ul>
     * <li>Both <code>Section</code>s are non-null.
     * <li>Both <code>Section</code>s are not equal.
     * <li>If 'Merge Always' is <code>true</code>.
     * <li>If both <code>Section</code>s are identified by the same author
     * name.
     * <li>If both <code>Section</code>s are identified the same
     * <code>types</code>.
     * </ul>
     * 
     * @return <code>true</code> if the two <code>Change</code>s are valid
     *         argument for the merge operation, <code>false</code>, otherwise.
     */
    private boolean shouldMerge()
    {
        // A section is never merged with itself; equals() is used, not identity, so two distinct
        // objects that compare equal are also skipped.
        if ( this.firstChange != null && this.secondChange != null && !this.firstChange.equals( this.secondChange ) )
        {
            // With 'Merge Always' set, the author and type tests below are skipped entirely, and a
            // missing change config does not matter.
            if ( this.mergeAlways )
            {
                return true;
            }
            if ( this.changeConfig != null )
            {
                String firstAuthor = this.changeConfig.getAuthor( this.firstChange );
                // A null author on the first section blocks the merge even if the second author is
                // also null; the same holds for the type below.
                if ( firstAuthor != null && firstAuthor.equals( this.changeConfig.getAuthor( this.secondChange ) ) )
                {
                    String firstType = this.changeConfig.getType( this.firstChange );
                    if ( firstType != null && firstType.equals( this.changeConfig.getType( this.secondChange ) ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Merges the first <code>Section</code> with the second
     * <code>Section</code>. The first <code>Section</code> is extended to
     * cover both, the boundary nodes of the second one are removed.
     * 
     * @param first The <code>Section</code> to preserve.
     * @param second The <code>Section</code> to merge into the first one.
     */
    private void mergeSections( Section first, Section second )
    {
        // All four boundary nodes are read before any deletion or insertion, because the steps
        // below move these very nodes and the sections would otherwise report changed positions.
        Node firstStart = first.getStartNode();
        Node firstEnd = first.getEndNode();

        Node secondStart = second.getStartNode();
        Node secondEnd = second.getEndNode();

        // a. start
        if ( DOMToolkit.NODE_COMPARATOR.compare( firstStart, secondStart ) > 0 )
        {
            // first starts after second: move the start node of the first
            // section in front of the start node of the second section

            ensureDeletion();
            // The start node is removed first and then inserted again in front of the second
            // start, so the first section begins where the earlier of the two began.
            this.deletion.setNode( firstStart );
            this.deletion.setBoundaryContainerList( getBoundaryContainerList() );
            this.deletion.performEditOperation();

            ensureInsertion();
            this.insertion.setPosition( secondStart, false );
            this.insertion.setNode( firstStart );
            this.insertion.setBoundaryContainerList( getBoundaryContainerList() );
            this.insertion.performEditOperation();
        }
        // The second section's start node is removed in every case, whether or not the first start
        // was moved.
        ensureDeletion();
        this.deletion.setNode( secondStart );
        this.deletion.setBoundaryContainerList( getBoundaryContainerList() );
        // After this point ensureDeletion() has already run, so the end steps reuse the same
        // deletion instance without another check.
        this.deletion.performEditOperation();

        // b. end
        if ( DOMToolkit.NODE_COMPARATOR.compare( secondEnd, firstEnd ) > 0 )
        {
            // second ends after first: move the end node of the first
            // section behind the end node of the second section

            this.deletion.setNode( firstEnd );
            this.deletion.setBoundaryContainerList( getBoundaryContainerList() );
            this.deletion.performEditOperation();

            ensureInsertion();
            // The flag true places the node after secondEnd, while false in the start step placed
            // it before secondStart.
            this.insertion.setPosition( secondEnd, true );
            this.insertion.setNode( firstEnd );
            this.insertion.setBoundaryContainerList( getBoundaryContainerList() );
            this.insertion.performEditOperation();
        }
        // The second end node is removed last, so while the end comparison above ran, secondEnd
        // was still in the document.
        this.deletion.setNode( secondEnd );
        this.deletion.setBoundaryContainerList( getBoundaryContainerList() );
        this.deletion.performEditOperation();

        // final result: first section extended to fit second
        this.resultingChange = first;
    }


    //
    // Workspace

    /**
     * Resets this edit operation before use.
     */
    private final void clearResult()
    {
        // Called at the start of each run so a failed or skipped merge never reports the section
        // from an earlier run.
        this.resultingChange = null;
    }

    /**
     * Releases all helper resources. Called at the end of each run.
     */
    private final void releaseResources()
    {
        this.editorKit = null;
        this.changeConfig = null;
    }

    /**
     * Ensures that the <code>ChildInsertion</code> has been constructed. If
     * not, it is created.
     */
    private final void ensureInsertion()
    {
        if ( this.insertion == null )
        {
            // The helper is created with the kit of the current run, and setEditorKit() keeps it
            // in step with later changes to the kit.
            this.insertion = new ChildInsertion( this.editorKit );
        }
    }

    /**
     * Ensures that the <code>ChildDeletion</code> has been constructed. If
     * not, it is created.
     */
    private final void ensureDeletion()
    {
        if ( this.deletion == null )
        {
            this.deletion = new ChildDeletion( this.editorKit );
        }
    }

}
