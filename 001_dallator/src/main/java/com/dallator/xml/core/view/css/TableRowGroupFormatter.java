/*
 * Stacks the rows of a table row group vertically at the full group width, separated by the
 * table's vertical spacing, and sets the content size to the stacked height. The loop stops at an
 * unfinished or foreign child or when shouldStopLayout decides a break is needed, clearing the
 * layout-complete flag where the group cannot finish. shouldStopLayout uses findBreakChild to
 * choose the box to break at and exceedsRemainingHeight to test whether a box's minimum height is
 * more than the height left.
 */
package com.dallator.xml.core.view.css;

public class TableRowGroupFormatter extends BoxFormatter
{
    /**
     * Creates a new Formatter.
     *
     * @param st the style of the formatted box
     */
    public TableRowGroupFormatter( ComputedStyle st )
    {
        super( st );
    }

    public boolean isTableRowGroupFormatter()
    {
        return true;
    }

    public void layout( int width, int height )
    {
        // Completion is assumed up front and withdrawn by the loop or by shouldStopLayout when a
        // row cannot be finished.
        setLayoutComplete( true );
        final BoxView theeParent = view;

        BoxView theeChild = theeParent.firstChild;
        int y = 0;
        int bottom = y;
        int height_ = height;
        // Vertical spacing of the owning table, added after every row; view must be a
        // TableRowGroupBox.
        int spacing = ( ( TableRowGroupBox ) view ).getTableBox().verticalSpacing;

        while( theeChild != null )
        {
            theeChild.setBounds( 0, y, width, height_ - y );

            //check layout status, all children are layoutComplete?
            if( !theeChild.getFormatter().isLayoutComplete() &&
                theeChild.getParent() == theeParent )
            {
                setLayoutComplete( false );
                break;
            }

            // A child whose parent is another view ends the stack, as does a break decision from
            // shouldStopLayout, which is consulted only while the child has a view root.
            if( theeChild.parent != theeParent ||
                ( theeChild.viewRoot != null &&
                  shouldStopLayout( ( ComputedStyle ) theeChild, height_, ( short ) 0 ) ) )
            {
                //stop layout at a foreign child or when a break is required
                break;
            }

            bottom = theeChild.getHeight();
            // Rows of 20 and 30 with spacing 2 end at y = 54, so the content height includes a
            // trailing spacing.
            y += bottom + spacing;
            theeChild = theeChild.nextSibling;
            if( theeChild == null )
            {
                // Once the sibling chain ends, ChildFinder is asked for a further child from the
                // remaining height and current y; null ends the loop.
                theeChild = ChildFinder.nextChild( theeParent, height_, y );
            }
        }
        contentBounds.width = width;
        contentBounds.height = y;
    }

    public BoxFormatter cloneFormatter( ComputedStyle forStyle )
    {
        forStyle.formatter = new TableRowGroupFormatter( forStyle );

        return forStyle.formatter;
    }

    private boolean shouldStopLayout( BoxView child, int availableHeight, short floatScope )
    {
        if( view.viewRoot == null )
        {
            setLayoutComplete( false );

            return true;
        }

        if( !child.getFormatter().isLayoutComplete() )
        {
            // An unfinished child marks this group incomplete only when it is a direct child.
            if( child.getParent() == view )
            {
                setLayoutComplete( false );
            }

            return true;
        }

        if( ContainerUtils.requiresBreakCheck( view, child ) )
        {
            // Break handling goes on only for a direct child while the group lies inside an
            // undividable container already laid out; otherwise layout just stops.
            if( child.getParent() != view ||
                !view.isInsideLayoutedUndividableContainer( floatScope ) )
            {
                return true;
            }

            assert child.isInsideLayoutedUndividableContainer( floatScope );

            final BoxView b = findBreakChild( child, availableHeight );

            if( b != null )
            {
                ContainerUtils.markBreak( b, floatScope );

                b.setLayoutStateInSubtree( NEED_LAYOUT );

                if( child == view.getFirstNonCaptionChild() ||
                    !view.isInsideLayoutedUndividableContainer( floatScope ) )
                {
                    setLayoutComplete( false );
                }

                return true;
            }
        }

        return false;

    }


    private BoxView findBreakChild( BoxView theContainer, int availableHeight )
    {
        UndividableContainer inner = theContainer.getUndividableContainer( ( short ) 0 );

        // A break is sought only in a column box or where breaking is not avoided, and only when
        // the container's minimum height exceeds the remaining height.
        if( ( inner.isColumnBox() ||
              !ContainerUtils.isBreakAvoided( theContainer ) ) )
        {
            //test, if the box can be divided

            final short scope = inner.getScope();

            if( exceedsRemainingHeight( theContainer, availableHeight, inner ) )
            {
                //test, if there is any forbidden box
                final ComputedStyle style = ( ComputedStyle ) ContainerUtils.findForbiddenBox( theContainer, scope );

                if( style != null )
                {
                    if( style == theContainer )
                    {
                        return theContainer;
                    }

                    // Offsets 120 and 100 in inner with a tolerance of 30 differ by 20, so the
                    // forbidden box is chosen; otherwise the container is cut if it has no
                    // forbidden break.
                    if( ( ( ComputedStyle ) theContainer ).getOffsetIn( inner ) -
                        style.getOffsetIn( inner ) <= inner.getBreakTolerance() )
                    {
                        return style;
                    }
                }

                if( !theContainer.hasForbiddenBreak( scope, true ) )
                {
                    //can cut the box
                    return theContainer;
                }
            }
        }

        return null;

    }

    private boolean exceedsRemainingHeight( BoxView container, int availableHeight, UndividableContainer inner )
    {
        assert container.getUndividableContainer( ( short ) 0 ) == inner;

        if( view.isInsideLayoutedUndividableContainer( inner.getScope() ) )
        {
            //the box is child of the current inner container,
            // or is the current inner container itself

            assert container.getLayoutState() < NEED_LAYOUT;
            assert ( container.getPageBox() != null && container.getPageBox().getLayoutState() < NEED_STYLE ) ||
                   ( container.getColumnBox() != null && container.getColumnBox().getLayoutState() < NEED_STYLE );

            return container.computeMinHeight() > getRemainingContentHeight( availableHeight );
        }

        return false;

    }
}
