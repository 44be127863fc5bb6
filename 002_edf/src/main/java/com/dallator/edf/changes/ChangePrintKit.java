package com.dallator.edf.changes;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.JXMLComponentPageable;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.net.URL;

/**
 * The ChangePrintKit contains logic for making sure that the change-related
 * display modes are correctly initialized for print.
 */
public final class ChangePrintKit
{

    /**
     * The JXMLComponentPageable whose change display feature this helps to
     * print.
     */
    private final JXMLComponentPageable pageable;

    /**
     * Copies the change list, user agent style sheet, display modes and
     * styles of the source component to the print component.
     * 
     * @param inPageable The pageable providing source and print component.
     */
    public ChangePrintKit( JXMLComponentPageable inPageable )
    {
        this.pageable = inPageable;

        // All three objects come from the pageable and are dereferenced without checks, so the
        // pageable must already provide source, print component and print container.
        JXMLComponent printSource = this.pageable.getSourceComponent();

        JXMLComponent printComponent = this.pageable.getPrintComponent();

        XMLContainer printContainer = this.pageable.getPrintContainer();

        ChangeListStyleRange sourceStyleRange = printSource.getChangeListStyleRange();
        ChangeListStyleRange printStyleRange = printComponent.getChangeListStyleRange();

        ChangeList originalChangeList = sourceStyleRange.getChangeList();
        // Without a source change list, the print component keeps its own change list; the style
        // sheet and display modes below are still copied.
        if ( originalChangeList != null )
        {
            // create change list for print component and initialize it:

            ChangeList printComponentChangeList = new ChangeList();
            // A new list is built instead of sharing the source list, so the print list points at
            // the print container's document while keeping the same change config.
            printComponentChangeList.setSectionConfig( originalChangeList.getChangeConfig() );
            printComponentChangeList.setDocument( printContainer.getDocument() );

            printStyleRange.setChangeList( printComponentChangeList );

            XMLEditorKit printEditorKit = printComponent.getEditorKit();
            // Without an editor kit, only the style range is given the new list.
            if ( printEditorKit != null )
            {
                ChangeToolkit changeToolkit = printEditorKit.getChangeToolkit();

                // re-setting the changeToolkit's ChangeList ensures that the
                // document reference is being updated

                changeToolkit.setChangeList( printComponentChangeList );
            }
        }

        UserAgentStyleSheet sourceStyleSheet = sourceStyleRange.getUserAgentStyleSheet();
        if ( sourceStyleSheet != null )
        {
            URL url = sourceStyleSheet.getURL();
            // A source style sheet with no URL is not copied, so the print range keeps whatever
            // style sheet it had before.
            if ( url != null )
            {
                UserAgentStyleSheet printStyleSheet = new UserAgentStyleSheet( printComponent );
                printStyleSheet.setURL( url );
                printStyleRange.setUserAgentStyleSheet( printStyleSheet );
            }
        }

        // The display modes are copied explicitly in addition to setAllStyles(), so insertion,
        // deletion and change display follow the source when printing.
        printStyleRange.setInsertionDisplayMode( sourceStyleRange.getInsertionDisplayMode() );
        printStyleRange.setDeletionDisplayMode( sourceStyleRange.getDeletionDisplayMode() );
        printStyleRange.setChangeDisplayMode( sourceStyleRange.getChangeDisplayMode() );

        printStyleRange.setAllStyles( sourceStyleRange );
    }

}
