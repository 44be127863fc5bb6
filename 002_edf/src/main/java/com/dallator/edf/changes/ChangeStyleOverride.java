package com.dallator.edf.changes;

import com.dallator.edf.DocumentListener;
import com.dallator.edf.JXMLComponent;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.swing.ListDataEventExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Internal helper class used by <code>ChangeListStyleRange</code> to display
 * <code>Change</code>s. When <code>Change</code> data needs to be
 * re-displayed, this class calls
 * <code>CSSStyledDocument.processStyleChanges()</code> on the content nodes of
 * subject <code>Change</code>s.
 */
final class ChangeStyleOverride
{
    /**
     * Global constant for enabling/disabling all functionality within this
     * class.
     */
    private final static boolean enabled = true;

    /**
     * The <code>JXMLComponent</code> for which this instance is observing
     * document changes.
     */
    final JXMLComponent component;

    /**
     * The <code>ChangeListStyleRange</code> containing all <code>Change</code>
     * information.
     */
    final ChangeListStyleRange styleRange;

    /**
     * The <code>ChangeList</code> that is used within this
     * <code>ChangeStyleOverride</code>.
     */
    ChangeList changeList;

    /**
     * The observer follows the sections of the current change list; setChangeList() points it at
     * each new list, including null.
     */
    private final SectionContentObserver observer = new SectionContentObserver();

    /**
     * Style override object for <code>StyledDocument</code> -- only non-null
     * if the document is currently initialized.
     */
    StyleOverrideImpl styleOverride;

    private ChangeListContentListener listContentListener;

    /**
     * Creates a new <code>ChangeStyleOverride</code> under the given parent
     * <code>JXMLComponent</code>.
     * 
     * @param inComponent The parent component.
     * @param inStyleRange The change list style range to add this style
     *                        override to.
     */
    public ChangeStyleOverride( JXMLComponent inComponent, ChangeListStyleRange inStyleRange )
    {
        this.component = inComponent;
        // add document listener:
        this.component.addDocumentListener( new StyledDocumentListener() );

        // init style range:
        this.styleRange = inStyleRange;

        // listen to changes on the style range:
        this.styleRange.addPropertyChangeListener( "changeList", new ChangeListPropertyListener() );
        DisplayModeChangeListener displayModeChangeListener = new DisplayModeChangeListener();
        // One listener serves all three display modes, because any of them only triggers a full
        // style refresh of the document.
        this.styleRange.addPropertyChangeListener( "insertionDisplayMode", displayModeChangeListener );
        this.styleRange.addPropertyChangeListener( "deletionDisplayMode", displayModeChangeListener );
        this.styleRange.addPropertyChangeListener( "changeDisplayMode", displayModeChangeListener );

        // listen to changes in change sections:
        this.observer.addSectionChangeListener( new ChangeChangeListener() );
    }

    /**
     * Returns the parent change style range.
     * 
     * @return The parent change style range.
     */
    ChangeListStyleRange getStyleRange()
    {
        return this.styleRange;
    }

    /**
     * Sets the change list that this <code>ChangeStyleOverride</code> is using.
     * Also registers listeners with the given change list. Does nothing if the
     * new change list is the same as the old one.
     * 
     * @param inChangeList The new change list to use.
     */
    void setChangeList( ChangeList inChangeList )
    {
        // Identity comparison keeps a repeated set from registering the content listener twice.
        if ( inChangeList != this.changeList )
        {
            // dispose former changeList:
            if ( this.changeList != null )
            {
                // The listener is removed from the old list before the field is replaced, so the
                // old list no longer reports changes here.
                this.changeList.removeListDataListener( this.listContentListener );
                this.listContentListener = null;
            }

            this.changeList = inChangeList;

            if ( this.changeList != null )
            {
                this.listContentListener = new ChangeListContentListener();

                this.changeList.addListDataListener( this.listContentListener );
            }

            this.observer.setSectionList( this.changeList );
        }
    }

    /**
     * Returns the current value of <code>changeList</code>.
     *
     * @return The ChangeList value represented as a <code>ChangeList</code>.
     */
    ChangeList getChangeList()
    {
        return this.changeList;
    }

    /**
     * Collects the start/end nodes of the given section and all nodes in
     * between and inserts them into the given <code>Set</code>. If the
     * section is not displayed, the given <code>Set</code> is returned
     * unchanged. Otherwise returns either the given <code>Set</code> or a
     * new instance, if the given <code>Set</code> was <code>null</code>.
     */
    Set<Node> collectNodes( Section section, Set<Node> inResult )
    {
        // Hidden sections add nothing and may return null if inResult was null, so callers must
        // handle a null set.
        if ( !isSectionVisible( section ) ) return inResult;

        Node startNode = section.getStartNode();
        Node endNode = section.getEndNode();

        // Start and end are assumed to be attached; a detached node gives a null parent, and two
        // null parents would take the sibling path below.
        Node startParent = startNode.getParentNode();
        Node endParent = endNode.getParentNode();

        if ( inResult == null )
        {
            inResult = new HashSet<Node>();
        }

        inResult.add( startNode );

        // 1. straight sequence of siblings
        if ( startParent == endParent )
        {
            Node next = startNode.getNextSibling();
            // The null check stops the walk at the last sibling when the end node is not a later
            // sibling of the start.
            while ( next != endNode && next != null )
            {
                inResult.add( next );
                next = next.getNextSibling();
            }
        }
        else
        {
            // 2. complex path from start to end
            // 2.a. get closest common ancestor
            Node ancestor = DOMToolkit.getCommonAncestorContainer( startNode, endNode );

            if ( ancestor != null )
            {
                // 2.b. get ancestor children for start and end
                Node startFirst = DOMToolkit.getAncestorChild( startNode, ancestor, true );
                Node endLast = DOMToolkit.getAncestorChild( endNode, ancestor, true );

                // 2.c. walk along children and add each node
                Node next = startFirst;
                while ( next != null )
                {
                    inResult.add( next );

                    // The walk stops at endLast; if the end branch does not follow the start
                    // branch, it runs to the last sibling.
                    if ( next == endLast ) break;

                    next = next.getNextSibling();
                }
            }
        }
        inResult.add( endNode );

        return inResult;
    }

    /**
     * Adds all preceding siblings (if <code>forward</code> is
     * <code>true</code>) or all following siblings of the given node to the
     * given <code>Set</code>.
     */
    private void collectSiblings( Node startNode, boolean forward, Set<Node> result )
    {
        Node next;
        if ( forward )
        {
            next = startNode.getPreviousSibling();
            while ( next != null )
            {
                result.add( next );
                next = next.getPreviousSibling();
            }
        }
        else
        {
            next = startNode.getNextSibling();
            while ( next != null )
            {
                result.add( next );
                next = next.getNextSibling();
            }
        }
    }

    private boolean isSectionVisible( Section section )
    {
        ChangeConfig config = getChangeConfig();
        if ( config != null )
        {
            String type = config.getType( section );
            if ( type != null )
            {
                // Only insertion and deletion types can be visible; every other type, and a
                // missing config, count as hidden.
                if ( type.equals( "ro-edf-insertion" ) )
                {
                    return isInsertionVisible();
                }
                else if ( type.equals( "ro-edf-deletion" ) )
                {
                    return isDeletionVisible();
                }
            }
        }
        return false;
    }

    private boolean isInsertionVisible()
    {
        switch ( this.styleRange.getInsertionDisplayMode() )
        {
            // Only display modes 3 and 4 make the section visible here; every other mode leaves
            // its nodes out of the style refresh.
            case ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIDE:
            case ChangeListStyleRange.INSERTION_DISPLAY_MODE_BUBBLE:
                return true;

            default:
                return false;
        }
    }

    private boolean isDeletionVisible()
    {
        switch ( this.styleRange.getDeletionDisplayMode() )
        {
            case ChangeListStyleRange.DELETION_DISPLAY_MODE_HIDE:
            case ChangeListStyleRange.DELETION_DISPLAY_MODE_BUBBLE:
                return true;

            default:
                return false;
        }
    }

    //
    // internal methods

    /**
     * Calls <code>processStyleChanges()</code> on the given
     * <code>CSSStyledDocument</code> if the <code>Set</code> is
     * non-<code>null</code> and not empty.
     * 
     * @param inNodes The nodes whose style changed.
     * @param inDocument The document to notify.
     */
    void applyStyleChanges( Set<Node> inNodes, CSSStyledDocument inDocument )
    {
        // An empty or null set skips the document call, which is the normal result when all
        // affected sections are hidden.
        if ( inNodes != null && !inNodes.isEmpty() )
        {
            inDocument.processStyleChanges( inNodes );
        }
    }

    CSSStyledDocument getStyledDocument()
    {
        return this.component.getStyledDocument();
    }

    ChangeConfig getChangeConfig()
    {
        if ( this.changeList != null )
        {
            return this.changeList.getChangeConfig();
        }
        return null;
    }

    //
    // Listener implementations

    /**
     * DocumentListener that adds the style override to the styled document
     * when the view is initialized and removes it when the view is closed.
     */
    final class StyledDocumentListener
        implements DocumentListener
    {
        /**
         * Called before the view for this component is initialized. Adds
         * the style override to the styled document.
         */
        @Override
        public void preViewInitialization()
        {
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // A new override is created for each view initialization, and afterViewClosing()
                // removes it again, so the two calls must be paired.
                styleOverride = new StyleOverrideImpl( ChangeStyleOverride.this );
                document.addStyleOverride( styleOverride );
            }
        }

        /**
         * <tt>afterViewInitialization</tt> is called directly after the view
         * is initialized.
         */
        @Override
        public void afterViewInitialization()
        {
            // no-op.
        }

        /**
         * <tt>preViewClosing</tt> is called directly before the view for
         * this component is about to be closed.
         */
        @Override
        public void preViewClosing()
        {
            // nop
        }

        /**
         * <tt>afterViewClosing</tt> is called directly after the view for
         * this component has been closed. Removes the style override from
         * the styled document.
         */
        @Override
        public void afterViewClosing()
        {
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // The override is removed with the reference saved at initialization, so the field
                // has to stay unchanged while the view is open.
                document.removeStyleOverride( styleOverride );
                styleOverride = null;
            }
        }
    }

    /**
     * PropertyChangeListener for the 'displaymode' properties of the
     * <code>ChangeListStyleRange</code>.
     */
    final class DisplayModeChangeListener
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            // notify the document so style changes are applied
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // A mode change can make any change visible or hidden, so the whole document is
                // notified instead of collecting nodes.
                document.notifyStyleChanges();
            }
        }
    }

    /**
     * PropertyChangeListener responsible for listening to the change of the
     * current <code>changeList</code> within the style range.
     */
    final class ChangeListPropertyListener
        implements PropertyChangeListener
    {
        /**
         * This method gets called when a bound property is changed.
         * 
         * @param evt A PropertyChangeEvent object describing the event source
         *            and the property that has changed.
         */
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            // just use the current value of the change list property:
            setChangeList( styleRange.getChangeList() );
        }
    }

    /**
     * ListDataListener for the content of the current <code>ChangeList</code>.
     */
    final class ChangeListContentListener
        implements ListDataListener
    {
        /**
         * This method is called after a range of elements has been added to
         * the data model.
         */
        @Override
        public void intervalAdded( ListDataEvent evt )
        {
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // The event indices are inclusive, so collectNodesInRange() loops with <=.
                Set<Node> nodes = collectNodesInRange( evt.getIndex0(), evt.getIndex1(), null );

                applyStyleChanges( nodes, document );
            }
        }

        /**
         * This method is called after a range of elements has been removed
         * from the data model.
         */
        @Override
        public void intervalRemoved( ListDataEvent evt )
        {
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // Removed sections are no longer in the list, so their nodes come from the old
                // values kept by the extended event (a plain event has none).
                Set<Node> nodes = collectOldNodesInRange( evt, evt.getIndex0(), evt.getIndex1(), null );

                applyStyleChanges( nodes, document );
            }
        }

        /**
         * This method is called after the contents in a range of elements in
         * this data model has changed.
         */
        @Override
        public void contentsChanged( ListDataEvent evt )
        {
            CSSStyledDocument document = getStyledDocument();
            if ( document != null )
            {
                // Nodes for both the old and the new sections are collected into one set, so
                // styles are refreshed where a change was and where it now is.
                Set<Node> nodes = collectOldNodesInRange( evt, evt.getIndex0(), evt.getIndex1(), null );

                nodes = collectNodesInRange( evt.getIndex0(), evt.getIndex1(), nodes );

                applyStyleChanges( nodes, document );
            }
        }

        private Set<Node> collectNodesInRange( int start, int end, Set<Node> result )
        {
            // A changed interval may reach past the end of a list that got shorter.
            int size = changeList.getSize();
            for ( int i = Math.max( start, 0 ); i <= end && i < size; i++ )
            {
                Section section = changeList.getSection( i );
                if ( section != null )
                {
                    result = collectNodes( section, result );
                }
            }
            return result;
        }

        private Set<Node> collectOldNodesInRange( ListDataEvent evt, int start, int end, Set<Node> result )
        {
            if ( !( evt instanceof ListDataEventExt ) )
            {
                return result;
            }
            ListDataEventExt ext = (ListDataEventExt) evt;
            for ( int i = start; i <= end; i++ )
            {
                Section section = (Section) ext.getOldValue( i );
                if ( section != null )
                {
                    result = collectNodes( section, result );
                }
            }
            return result;
        }

    }

    /**
     * Listener for changes of individual Change sections.
     */
    final class ChangeChangeListener
        implements SectionChangeListener
    {
        /**
         * <code>sectionChange</code> is called directly after a number of
         * sections has been changed simultaneously.
         * 
         * @param evt SectionChangeEvent instance describing the event source,
         *            the range of sections affected by the change and the
         *            change itself.
         */
        @Override
        public void sectionChange( SectionChangeEvent evt )
        {
            int count = evt.getSectionCount();
            CSSStyledDocument document = getStyledDocument();

            if ( count > 0 && document != null )
            {
                // Only boundary nodes are refreshed for a section change, unlike list changes,
                // which also refresh the nodes in between, and this happens whether or not the
                // section is visible.
                Set<Node> nodes = new HashSet<Node>();

                // collect nodes and call applyStyleChanges()
                for ( int i = 0; i < count; i++ )
                {
                    Section section = evt.getSection( i );
                    nodes.add( section.getStartNode() );
                    nodes.add( section.getEndNode() );
                }
                applyStyleChanges( nodes, document );
            }
        }
    }
}
