/*
 * Shows a modal paste-special dialog that lists the clipboard formats the registry can read from
 * the current clipboard contents, plus a list of HTML paste filters, and returns the user's
 * choice. The constructor builds the flavor panel, the filter panel and the buttons, then selects
 * the first entry of each list so the selection listeners fill the description areas and turn the
 * filter controls on or off. showDialog blocks while the dialog is visible, then reads the
 * confirmed flag that the OK listener sets before disposing. Editing a filter opens
 * PasteSpecialFilterConfigDialog; on confirmation the filter list is rebuilt with the edited
 * filter appended and selected.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.baseeditor.importer.FormatConfig;
import com.dallator.edf.baseeditor.importer.HtmlFormatConfig;
import com.dallator.edf.baseeditor.importer.StructurePasteOptions;
import com.dallator.edf.baseeditor.importer.WordPasteFlavor;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.xhtml.FileListImportFlavor;
import com.dallator.edf.xhtml.ImageImportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.edf.baseeditor.locale.LocaleStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog whose result is read through showDialog after the user closes it with OK, Cancel or
 * the window's close control.
 */
public class PasteSpecialDialog extends JDialog
{
    private DefaultImportHandler flavorRegistry = null;
    /**
     * Source of the transferable that buildFlavorModel tests each registered flavor against; null
     * yields an empty flavor list.
     */
    private ImportParam clipboardData = null;

    /**
     * Set to true only by OkListener and reset at the start of showDialog, so closing the window
     * or pressing Cancel leaves it false.
     */
    private boolean confirmed = false;

    private LocaleStrings strings;

    private JPanel contentPanel = null;
    private JList flavorList = null;
    private JTextArea flavorDescription = null;
    private JList filterList;
    private JTextArea filterDescription;
    private JButton editFilterButton;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Kept as a field so EditFilterListener can clear and refill the same model that filterList
     * displays.
     */
    private DefaultListModel filterModel;


    public PasteSpecialDialog( Component parent, DefaultImportHandler flavorRegistry, ImportParam clipboardData, LocaleStrings strings )
    {
        super();

        // Modality makes setVisible(true) in showDialog block until dispose() is called by a
        // button listener or the close operation.
        setModal( true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        setTitle( strings.getString( "L_PASTE_SPECIAL_DIALOG" ) );
        setResizable( false );

        this.flavorRegistry = flavorRegistry;
        this.clipboardData = clipboardData;
        this.strings = strings;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );
        mainPanel.setBorder( new EmptyBorder( 4, 4, 4, 4 ) );
        getContentPane().add( mainPanel );

        contentPanel = new JPanel();
        contentPanel.setLayout( new BoxLayout( contentPanel, BoxLayout.Y_AXIS ) );
        mainPanel.add( contentPanel, BorderLayout.CENTER );

        contentPanel.add( createFlavorPanel() );
        contentPanel.add( createFilterPanel() );

        mainPanel.add( createButtonPanel(), BorderLayout.SOUTH );

        // pack must run before setLocationRelativeTo so the dialog's final size is known when it
        // is centred on the parent.
        pack();
        setLocationRelativeTo( parent );

        // Both lists exist by now, so selecting index 0 fires the selection listeners, which fill
        // the descriptions and set the filter controls' enabled state. On an empty flavor list
        // JList ignores index 0 and the flavor description stays empty.
        flavorList.setSelectedIndex( 0 );
        filterList.setSelectedIndex( 0 );

        okButton.requestFocus();
    }


    /**
     * Returns the chosen flavor on OK and null otherwise. Example: with an empty flavor list and
     * OK pressed, getSelectedValue is null, the instanceof test fails and null is returned.
     */
    public ImportFlavor showDialog()
    {
        confirmed = false;
        // Blocks here because the dialog is modal; execution continues only after dispose().
        this.setVisible( true );

        if ( confirmed )
        {
            ImportFlavor flavor = (ImportFlavor) flavorList.getSelectedValue();
            // For HTML a new WordPasteFlavor is built with the same id and name plus the selected
            // filter, so the flavor object held by the list and registry is not given a filter.
            if ( flavor instanceof WordPasteFlavor )
            {
                WordPasteFlavor htmlFlavor = (WordPasteFlavor) flavor;
                flavor = new WordPasteFlavor( flavor.getId(), flavor.getName(),
                        (FormatConfig) filterList.getSelectedValue() );
            }
            return flavor;
        }
        else
        {
            // Cancel and window close both end here, since neither sets confirmed.
            return null;
        }
    }


    /**
     * Builds the titled "paste as" panel: the flavor list with its renderer, model and selection
     * listener on the left, and a read-only wrapping description area on the right.
     */
    private JPanel createFlavorPanel()
    {
        JPanel generalPanel = new JPanel( new BorderLayout( 4, 4 ) );
        generalPanel.setBorder( BorderFactory.createTitledBorder( strings.getString( "L_PASTE_AS_TITLE" ) ) );

        JPanel optionPanel = new JPanel( new BorderLayout( 4, 4 ) );
        optionPanel.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
        generalPanel.add( optionPanel, BorderLayout.CENTER );

        //flavor list
        flavorList = new JList();
        flavorList.setCellRenderer( new FlavorCellRenderer() );
        flavorList.setModel( buildFlavorModel() );
        flavorList.setVisibleRowCount( 6 );
        flavorList.addListSelectionListener( new FlavorSelectionListener() );

        JScrollPane scroller = new JScrollPane( flavorList );
        // Fixes the list width at 200 pixels while keeping the height that setVisibleRowCount(6)
        // produced.
        scroller.setPreferredSize( new Dimension( 200, scroller.getPreferredSize().height ) );
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        optionPanel.add( scroller, BorderLayout.CENTER );

        flavorDescription = new JTextArea();
        flavorDescription.setColumns( 20 );
        flavorDescription.setRows( 6 );
        flavorDescription.setEditable( false );
        // Borrows a label's font so the description reads as label text rather than editor text.
        flavorDescription.setFont( new JLabel().getFont() );
        flavorDescription.setLineWrap( true );
        flavorDescription.setWrapStyleWord( true );

        scroller = new JScrollPane( flavorDescription );
        // Both scroll bars are off, so text longer than the six rows is cut off rather than
        // scrolled.
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        optionPanel.add( scroller, BorderLayout.EAST );

        return generalPanel;
    }


    /**
     * Builds the HTML filter panel the same way as the flavor panel, with a four-row list, a
     * description area and an Edit button below them.
     */
    private JPanel createFilterPanel()
    {
        JPanel generalPanel = new JPanel( new BorderLayout( 4, 4 ) );
        generalPanel.setBorder( BorderFactory.createTitledBorder( strings.getString( "L_HTML_FILTER_TITLE" ) ) );

        JPanel optionPanel = new JPanel( new BorderLayout( 4, 0 ) );
        optionPanel.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
        generalPanel.add( optionPanel, BorderLayout.CENTER );

        //filter list
        filterModel = buildFilterModel();
        // The filter renderer must be installed before the list shows, since the default renderer
        // would show the filter's toString instead of its name.
        filterList = new JList( filterModel );
        filterList.setCellRenderer( new FilterCellRenderer() );
        filterList.setVisibleRowCount( 4 );
        filterList.addListSelectionListener( new FilterSelectionListener() );

        JScrollPane scroller = new JScrollPane( filterList );
        Dimension pref = scroller.getPreferredSize();
        scroller.setPreferredSize( new Dimension( 200, pref.height ) );
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        optionPanel.add( scroller, BorderLayout.CENTER );

        filterDescription = new JTextArea();
        filterDescription.setColumns( 20 );
        filterDescription.setRows( 4 );
        filterDescription.setEditable( false );
        filterDescription.setFont( new JLabel().getFont() );
        filterDescription.setLineWrap( true );
        filterDescription.setWrapStyleWord( true );

        scroller = new JScrollPane( filterDescription );
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        optionPanel.add( scroller, BorderLayout.EAST );

        //button panel
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 4 ) );

        editFilterButton = new JButton( strings.getString( "L_EDIT_BUTTON" ) );
        editFilterButton.addActionListener( new EditFilterListener() );
        buttons.add( editFilterButton );

        // The Edit button sits in the SOUTH area of the option panel, beneath both the list and
        // the description.
        optionPanel.add( buttons, BorderLayout.SOUTH );

        return generalPanel;
    }


    /**
     * A one-row GridLayout inside a centred FlowLayout gives OK and Cancel equal widths while
     * keeping the pair centred.
     */
    private JPanel createButtonPanel()
    {
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout( new FlowLayout( FlowLayout.CENTER ) );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new GridLayout( 1, 2, 4, 4 ) );
        generalPanel.add( buttonPanel );

        okButton = new JButton( strings.getString( "L_OK_BUTTON" ) );
        okButton.addActionListener( new OkListener() );
        buttonPanel.add( okButton );

        cancelButton = new JButton( strings.getString( "L_CANCEL_BUTTON" ) );
        cancelButton.addActionListener( new CancelListener() );
        buttonPanel.add( cancelButton );

        return generalPanel;
    }


    /**
     * Collects, in registry index order, every registered flavor whose isSupported accepts the
     * clipboard's transferable; with no clipboard data or no transferable the model stays empty.
     */
    private ListModel buildFlavorModel()
    {
        DefaultListModel model = new DefaultListModel();

        if ( clipboardData != null )
        {
            Transferable transferable = clipboardData.getTransferable();
            if ( transferable != null )
            {
                ImportFlavor flavor = null;
                for ( int i = 0, count = flavorRegistry.getFlavorCount(); i < count; i++ )
                {
                    flavor = flavorRegistry.getFlavor( i );
                    if ( flavor.isSupported( transferable ) )
                    {
                        // Localizes each accepted flavor before it is added, so the renderer and
                        // description area show the localized strings.
                        configureFlavor( flavor );
                        model.addElement( flavor );
                    }
                }
            }
        }

        return model;
    }


    /**
     * Sets localized name and description by flavor class; flavors of any other class keep the
     * name and description they already had.
     */
    private void configureFlavor( ImportFlavor flavor )
    {
        if ( flavor instanceof PlainTextImportFlavor )
        {
            flavor.setName( strings.getString( "L_PASTE_FLAVOR_NAME_PLAIN_TEXT" ) );
            flavor.setDescription( strings.getString( "L_PASTE_FLAVOR_DESCR_PLAIN_TEXT" ) );
        }
        else if ( flavor instanceof WordPasteFlavor )
        {
            flavor.setName( strings.getString( "L_PASTE_FLAVOR_NAME_HTML" ) );
            flavor.setDescription( strings.getString( "L_PASTE_FLAVOR_DESCR_HTML" ) );
        }
        else if ( flavor instanceof ImageImportFlavor )
        {
            flavor.setName( strings.getString( "L_PASTE_FLAVOR_NAME_IMAGE" ) );
            flavor.setDescription( strings.getString( "L_PASTE_FLAVOR_DESCR_IMAGE" ) );
        }
        else if ( flavor instanceof FileListImportFlavor )
        {
            flavor.setName( strings.getString( "L_PASTE_FLAVOR_NAME_FILE_LIST" ) );
            flavor.setDescription( strings.getString( "L_PASTE_FLAVOR_DESCR_FILE_LIST" ) );
        }
    }

    /**
     * Fresh standard and structure filters are built each call, both localized through the strings
     * passed in.
     */
    private DefaultListModel buildFilterModel()
    {
        DefaultListModel model = new DefaultListModel();
        WordPasteFlavor htmlFlavor = getHtmlFlavor();
        if ( htmlFlavor == null )
        {
            return model;
        }

        model.addElement( htmlFlavor.createStandardFilter(strings ) );
        model.addElement( htmlFlavor.createStructureFilter(strings ) );

        return model;
    }


    /**
     * Returns the registry's HTML flavor, whose filters the dialog offers, or null.
     */
    private WordPasteFlavor getHtmlFlavor()
    {
        for ( int i = 0, count = flavorRegistry.getFlavorCount(); i < count; i++ )
        {
            if ( flavorRegistry.getFlavor( i ) instanceof WordPasteFlavor )
            {
                return (WordPasteFlavor) flavorRegistry.getFlavor( i );
            }
        }
        return null;
    }


    /**
     * Sets localized name and description by filter type: 1 standard, 2 structure, 3 custom; any
     * other type is left unchanged.
     */
    private void localizeFilter( FormatConfig filter )
    {
        switch ( filter.getType() )
        {
            case HtmlFormatConfig.TYPE_STANDARD:
                filter.setName( strings.getString( "L_PASTE_FILTER_STANDARD_NAME" ) );
                filter.setDescription( strings.getString( "L_PASTE_FILTER_STANDARD_DESCRIPTION" ) );
                break;
            case StructurePasteOptions.TYPE_PHYSICAL:
                filter.setName( strings.getString( "L_PASTE_FILTER_STRUCTURE_NAME" ) );
                filter.setDescription( strings.getString( "L_PASTE_FILTER_STRUCTURE_DESCRIPTION" ) );
                break;
            case 3:
                filter.setName( strings.getString( "L_PASTE_FILTER_CUSTOM_NAME" ) );
                filter.setDescription( strings.getString( "L_PASTE_FILTER_CUSTOM_DESCRIPTION" ) );
                break;
        }
    }


    //Listeners
    private class OkListener implements ActionListener
    {
//--------------------------------------------------------------- actionPerformed
        public void actionPerformed( ActionEvent event )
        {
            // The flag must be set before dispose(), because dispose() lets the blocked showDialog
            // continue and read it.
            confirmed = true;
            dispose();
        }
    }


    private class CancelListener implements ActionListener
    {
//--------------------------------------------------------------- actionPerformed
        public void actionPerformed( ActionEvent event )
        {
            // Leaves confirmed false, so showDialog returns null.
            dispose();
        }
    }


    private class FlavorSelectionListener implements ListSelectionListener
    {
//--------------------------------------------------------------- valueChanged
        public void valueChanged( ListSelectionEvent e )
        {
            if ( flavorList != null )
            {
                Object obj = flavorList.getSelectedValue();

                // A null selection (cleared list) changes neither the description nor the filter
                // controls.
                if ( obj != null )
                {
                    ImportFlavor selectedFlavor = (ImportFlavor) obj;
                    flavorDescription.setText( selectedFlavor.getDescription() );
                    // filter controls are only enabled for this flavor id
                    setFilterControlsEnabled( selectedFlavor.getId().equalsIgnoreCase( "com.dallator.edf.xhtml.HTMLImportFlavor" ) );
                }
            }
        }
//--------------------------------------------------------------- setFilterControlsEnabled
        private void setFilterControlsEnabled( boolean enabled )
        {
            // The list, Edit button and description are switched together so the filter section is
            // either wholly usable or wholly greyed out.
            filterList.setEnabled( enabled );
            editFilterButton.setEnabled( enabled );
            filterDescription.setEnabled( enabled );
        }
    }


    private class FlavorCellRenderer extends DefaultListCellRenderer
    {
//--------------------------------------------------------------- getListCellRendererComponent
        public Component getListCellRendererComponent( JList list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus )
        {
            // Passes the flavor's name instead of the flavor itself, so the default label shows
            // the name; every model entry is assumed to be a ImportFlavor.
            return super.getListCellRendererComponent( list, ( (ImportFlavor) value ).getName(), index, isSelected, cellHasFocus );
        }
    }


    private class FilterCellRenderer extends DefaultListCellRenderer
    {
//--------------------------------------------------------------- getListCellRendererComponent
        public Component getListCellRendererComponent( JList list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus )
        {
            // Same approach as FlavorCellRenderer, casting every entry to FormatConfig and showing
            // its name.
            return super.getListCellRendererComponent( list, ( (FormatConfig) value ).getName(), index, isSelected, cellHasFocus );
        }
    }


    private class FilterSelectionListener implements ListSelectionListener
    {
//--------------------------------------------------------------- valueChanged
        public void valueChanged( ListSelectionEvent e )
        {
            FormatConfig filter = (FormatConfig) filterList.getSelectedValue();

            // A null selection occurs when the model is cleared during a filter edit; the
            // description is then emptied.
            if ( filter == null )
            {
                filterDescription.setText( null );
            }
            else
            {
                filterDescription.setText( filter.getDescription() );
            }
        }
    }


    private class EditFilterListener implements ActionListener
    {
//--------------------------------------------------------------- actionPerformed
        public void actionPerformed( ActionEvent e )
        {
            // The currently selected filter becomes the starting point for the configuration
            // dialog.
            FormatConfig filter = (FormatConfig) filterList.getSelectedValue();

            PasteSpecialFilterConfigDialog filterConfig =
                    new PasteSpecialFilterConfigDialog( PasteSpecialDialog.this, filter, strings );

            // Blocks until the modal configuration dialog closes; null means it was cancelled and
            // the list is left untouched.
            filter = filterConfig.showDialog();

            WordPasteFlavor htmlFlavor = getHtmlFlavor();
            if ( filter != null && htmlFlavor != null )
            {
                // The returned filter was constructed with type 3, which the third case of
                // localizeFilter handles.
                localizeFilter( filter );
                // Rebuilding from scratch keeps at most one custom filter: [standard, structure]
                // becomes [standard, structure, custom], and a second edit again yields three
                // entries with the newer custom filter.
                filterModel.removeAllElements();
                filterModel.addElement( htmlFlavor.createStandardFilter(strings
                ) );
                filterModel.addElement( htmlFlavor.createStructureFilter(strings
                ) );
                filterModel.addElement( filter );
                // Selecting the new entry scrolls to it and fires FilterSelectionListener, which
                // shows its description.
                filterList.setSelectedValue( filter, true );
            }
        }
    }

}
