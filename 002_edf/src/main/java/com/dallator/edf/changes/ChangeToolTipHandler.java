package com.dallator.edf.changes;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.ToolTipBuilder;
import com.dallator.edf.tooltip.ToolTipContext;
import com.dallator.edf.tooltip.ToolTipDescriptor;
import com.dallator.edf.tooltip.ToolTipHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.css.BoxView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Special implementation of <code>ToolTipHandler</code> that adds
 * information about the current <code>Change</code>s to a tooltip whenever
 * a mouse is hovering over an element that is part of a change.
 */
public class ChangeToolTipHandler
    implements ToolTipHandler
{

    /**
     * The <code>JXMLComponent</code> for which tooltips are provided.
     */
    private final JXMLComponent component;

    /**
     * Used to parse internal timestamps according to ISO 8601.
     */
    private final DateFormat isoDateFormat = SystemToolkit.createISO8601DateFormat();
    /**
     * Used to format timestamps for display within the tooltip.
     */
    private final DateFormat displayDateFormat = DateFormat.getDateTimeInstance();

    /**
     * Creates a new <code>ChangeToolTipHandler</code> for the given
     * <code>JXMLComponent</code>.
     * 
     * @param inComponent The component to create this tooltip handler for.
     *
     * @throws IllegalArgumentException If the given component was
     *             <code>null</code>.
     */
    public ChangeToolTipHandler( JXMLComponent inComponent )
    {
        if ( inComponent == null )
        {
            // The component is required, since every lookup below goes through it.
            throw new IllegalArgumentException( "component may not be null" );
        }

        this.component = inComponent;
    }

    /**
     * Returns the current value of <code>component</code>.
     *
     * @return The Component value represented as a <code>JXMLComponent</code>.
     */
    public JXMLComponent getComponent()
    {
        return this.component;
    }

    /**
     * Returns a <code>ToolTipDescriptor</code> describing the tooltip to be
     * displayed for the given context.
     * <p>
     * If the <code>BoxView</code> of the given <code>ToolTipContext</code>
     * is part of one or more <code>Section</code>s that exist as
     * <code>Change</code>s, a message will be returned describing the
     * <code>Change</code> types, authors and timestamps.
     * <p>
     * A change list, a change config and a change toolkit must be available,
     * otherwise <code>null</code> is returned.
     *
     * @param context The context to query the tooltip for.
     *
     * @return The generated tooltip information.
     */
    @Override
    public ToolTipDescriptor getToolTip( ToolTipContext context )
    {
        if ( context != null )
        {
            // All three helpers are needed; if any is missing, no tooltip is shown rather than a
            // partial one.
            ChangeList changeList = getChangeList2();
            ChangeConfig changeConfig = getChangeConfig();
            ChangeToolkit changeToolkit = getChangeToolkit();

            if ( changeList != null && changeConfig != null && changeToolkit != null )
            {
                Collection allChanges = collectChanges( context, changeList );

                return buildToolTip( allChanges, changeConfig, changeToolkit );
            }
        }


        return null;
    }

    /**
     * Collects all <code>Change</code>s and <code>Section</code>s from the
     * given parameters.
     * 
     * @param inContext The tooltip context providing the box view.
     * @param inChangeList The change list to query.
     *
     * @return The collection of <code>Change</code>s or <code>null</code> if
     *         no <code>Change</code>s were applicable.
     */
    private Collection collectChanges( ToolTipContext inContext, ChangeList inChangeList )
    {
        LinkedHashSet set = null;

        BoxView boxView = inContext.getBoxView();

        // add it if available:
        Section section = inChangeList.getSection( boxView.getNodeOrAnonymousNode() );
        if ( section != null )
        {
            set = ensureSet( set );
            set.add( section );
        }

        // add all changes if available:
        ArrayList changes = (ArrayList)this.component.getChangeListStyleRange().getChanges( boxView, null );
        if ( changes != null )
        {
            // reverse the order of the changes
            Collections.reverse( changes );

            set = ensureSet( set );
            set.addAll( changes );
        }

        return set;
    }

    private LinkedHashSet ensureSet( LinkedHashSet inSet )
    {
        return inSet != null ? inSet : new LinkedHashSet();
    }

    /**
     * Builds the tooltip from the given collection of <code>Change</code>s
     * and utility objects.
     * 
     * @param inChanges The changes to describe.
     * @param inChangeConfig The change config used to query change details.
     * @param inChangeToolkit The change toolkit used to query the type.
     *
     * @return The new tooltip descriptor or <code>null</code> if no valid
     *         tooltip could be constructed.
     */
    private ToolTipDescriptor buildToolTip( Collection inChanges, ChangeConfig inChangeConfig, ChangeToolkit inChangeToolkit )
    {
        // Without collected changes the result is null, so no tooltip appears for nodes outside
        // any change.
        if ( inChanges == null || inChanges.isEmpty() ) return null;

        ToolTipBuilder builder = new ToolTipBuilder();
        Iterator changes = inChanges.iterator();
        while ( changes.hasNext() )
        {
            Section section = (Section)changes.next();

            appendSection( section, builder, inChangeConfig, inChangeToolkit );

            // Line breaks go only between entries, never after the last one.
            if ( changes.hasNext() )
            {
                builder.newLine();
            }
        }

        return new ToolTipDescriptor( builder.getText() );
    }

    /**
     * Appends the description of the given <code>Section</code> via the
     * provided <code>ToolTipBuilder</code>.
     * 
     * @param inSection The section to append a description of.
     * @param inBuilder The tooltip tags builder.
     * @param inChangeConfig The change config used to query details about
     *            <code>Change</code>s globally.
     * @param inChangeToolkit The change toolkit used to query the presentable
     *            type.
     */
    private void appendSection( Section inSection, ToolTipBuilder inBuilder, ChangeConfig inChangeConfig, ChangeToolkit inChangeToolkit )
    {
        String type = inChangeToolkit.getPresentableType( inSection );
        String author = inChangeConfig.getAuthor( inSection );

        String date = formatDate( inChangeConfig.getDate( inSection ) );

        // Each entry reads as type, then " by " and author, then " on " and date, for example
        // "Insertion by Anna on" followed by the formatted date.
        inBuilder.append( "b", type );
        inBuilder.append( "", " by " );
        inBuilder.append( "c", author );
        inBuilder.append( "", " on " );
        inBuilder.append( date );
    }


    /**
     * Returns the change list from the change list style range or
     * <code>null</code> if none was found.
     *
     * @return the change list
     */
    private ChangeList getChangeList2()
    {
        return this.component.getChangeListStyleRange().getChangeList();
    }

    /**
     * Returns the change config from the change list or <code>null</code>
     * if none was found.
     *
     * @return the change config
     */
    private ChangeConfig getChangeConfig()
    {
        ChangeList changeList = getChangeList2();
        if ( changeList != null )
        {
            return changeList.getChangeConfig();
        }
        return null;
    }

    /**
     * Returns the change toolkit or <code>null</code> if none was found.
     *
     * @return the change toolkit
     */
    private ChangeToolkit getChangeToolkit()
    {
        XMLEditorKit editorKit = this.component.getEditorKit();
        if ( editorKit != null )
        {
            return editorKit.getChangeToolkit();
        }
        return null;
    }

    /**
     * Formats the given timestamp string for human readable display.
     * 
     * @param inTimestamp The timestamp value to format.
     *
     * @return The formatted String of the timestamp.
     */
    private String formatDate( String inTimestamp )
    {
        try
        {
            // A missing or unparseable timestamp gives an empty date, so the tooltip entry still
            // shows type and author.
            if ( inTimestamp == null ) return "";

            // parse using the internal iso format:
            Date date = this.isoDateFormat.parse( inTimestamp );

            // format by using another format object:
            return this.displayDateFormat.format( date );
        }
        catch ( ParseException inEx )
        {
            return "";
        }
    }


}
