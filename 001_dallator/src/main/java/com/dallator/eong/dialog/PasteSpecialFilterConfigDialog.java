/*
 * Shows a modal dialog of checkboxes for editing HTML paste filter options and returns the edited
 * filter, or null when cancelled. The constructor builds a type-3 filter from the one passed in,
 * and every checkbox is initialised from that filter and writes its state back into it as soon as
 * it changes. showDialog blocks until OK or Cancel disposes the dialog, then returns that working
 * filter only if OK set the confirmed flag. The dialog is centred on the PasteSpecialDialog that
 * opens it.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.baseeditor.importer.FormatConfig;
import com.dallator.edf.baseeditor.importer.StructurePasteOptions;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.util.swing.PaddedGridLayout;
import com.dallator.util.textdraw.GuiUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal editor for a single StructurePasteOptions; results are read through showDialog after the dialog
 * closes.
 */
public class PasteSpecialFilterConfigDialog extends JDialog
{
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Working filter that all checkbox listeners modify; showDialog returns it only on OK.
     */
    private StructurePasteOptions filter = null;

    /**
     * Set only by FilterOkListener and reset at the start of showDialog.
     */
    private boolean confirmed = false;

    private LocaleStrings strings;


    /**
     * Builds the working filter and the UI; pFilter is only read here, and every later change goes
     * to the new object.
     */
    public PasteSpecialFilterConfigDialog( PasteSpecialDialog parent, FormatConfig pFilter,
                                           LocaleStrings strings )
    {
        super();

        setModal( true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        setTitle( strings.getString( "L_PASTE_FILTER_CONFIG_DIALOG" ) );
        setResizable( false );

        // the edited copy is always a custom filter (type 3)
        filter = new StructurePasteOptions( (short) 3, pFilter instanceof StructurePasteOptions ? (StructurePasteOptions) pFilter : null );
        // Gives the working filter the localized custom description right away; the caller's
        // localizeFilter runs again after OK.
        filter.setDescription( strings.getString( "L_PASTE_FILTER_CUSTOM_DESCRIPTION" ) );
        this.strings = strings;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );
        mainPanel.setBorder( new EmptyBorder( 4, 4, 4, 4 ) );
        getContentPane().add( mainPanel );

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout( new BoxLayout( contentPanel, BoxLayout.Y_AXIS ) );
        mainPanel.add( contentPanel, BorderLayout.CENTER );

        // The working filter is passed explicitly so the checkbox listeners capture the same
        // object that showDialog returns.
        contentPanel.add( createOptionsPanel( filter ) );

        mainPanel.add( createButtonPanel(), BorderLayout.SOUTH );

        // Packing first gives the dialog its final size before it is centred on the parent.
        pack();
        setLocationRelativeTo( parent );

        okButton.requestFocus();
    }


    /**
     * Packs the dialog, then passes it to GuiUtils.packAndCenterOnOwner.
     */
    private void repackAndCenter()
    {
        pack();
        GuiUtils.packAndCenterOnOwner( this );
    }


    /**
     * Returns the working filter on OK and null on Cancel or window close; as the dialog is modal,
     * setVisible(true) blocks until dispose().
     */
    public StructurePasteOptions showDialog()
    {
        confirmed = false;
        this.setVisible( true );

        if ( confirmed )
        {
            return filter;
        }
        else
        {
            return null;
        }
    }


    /**
     * Builds three titled groups (attributes, conversions, formatting). Each checkbox takes its
     * initial state from the filter before its listener is attached, so initialisation writes
     * nothing back.
     */
    private JPanel createOptionsPanel( final StructurePasteOptions filter )
    {
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout( new BoxLayout( generalPanel, BoxLayout.PAGE_AXIS ) );

        //attributes
        JPanel attributesPanel = new JPanel( new PaddedGridLayout( 1, 4, 4 ) );
        attributesPanel
                .setBorder( BorderFactory.createTitledBorder( strings.getString( "L_ATTRIBUTES_TITLE" ) ) );

        final JCheckBox keepIdBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_ID_ATTRIBUTES" ) );
        keepIdBox.setSelected( filter.isKeepId() );
        // Listeners go on the button model and copy the current checked state into the filter,
        // keeping the filter in step with every toggle.
        keepIdBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepId( keepIdBox.isSelected() );
            }
        } );
        attributesPanel.add( keepIdBox );

        final JCheckBox keepClassBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_CLASS_ATTRIBUTES" ) );
        keepClassBox.setSelected( filter.isKeepClass() );
        keepClassBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepClass( keepClassBox.isSelected() );
            }
        } );
        attributesPanel.add( keepClassBox );

        final JCheckBox keepLangBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_LANG_ATTRIBUTES" ) );
        keepLangBox.setSelected( filter.isKeepLang() );
        keepLangBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepLang( keepLangBox.isSelected() );
            }
        } );
        attributesPanel.add( keepLangBox );
        generalPanel.add( attributesPanel );

        //conversion
        JPanel conversionPanel = new JPanel( new PaddedGridLayout( 1, 4, 4 ) );
        conversionPanel
                .setBorder( BorderFactory.createTitledBorder( strings.getString( "L_CONVERSIONS_TITLE" ) ) );

        final JCheckBox deprecatedBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_DEPRECATED_ELEMENTS" ) );
        deprecatedBox.setSelected( filter.isConvertDeprecated() );
        deprecatedBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setConvertDeprecated( deprecatedBox.isSelected() );
            }
        } );
        conversionPanel.add( deprecatedBox );

        final JCheckBox strongToBBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_STRONG_TO_B_AND_EM_TO_I" ) );
        // The box is checked only when the text conversion value is exactly 1; any other value
        // shows unchecked.
        strongToBBox.setSelected( filter.getConvertDiscrepancy() == 1 );
        strongToBBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                // Toggling writes 1 when checked and 0 when unchecked. Example: a starting value
                // of 2 shows unchecked and stays 2 until the box is toggled, after which it can
                // only be 1 or 0.
                if ( strongToBBox.isSelected() )
                {
                    filter.setConvertDiscrepancy( (short) 1 );
                }
                else
                {
                    filter.setConvertDiscrepancy( (short) 0 );
                }
            }
        } );
        conversionPanel.add( strongToBBox );
        generalPanel.add( conversionPanel );

        //formatting
        JPanel formattingPanel = new JPanel( new PaddedGridLayout( 1, 4, 4 ) );
        formattingPanel
                .setBorder( BorderFactory.createTitledBorder( strings.getString( "L_FORMATTING_TITLE" ) ) );

        final JCheckBox knownFormatsBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_KNOWN_FORMATS" ) );
        knownFormatsBox.setSelected( filter.isKeepKnownFormats() );
        knownFormatsBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepKnownFormats( knownFormatsBox.isSelected() );
            }
        } );
        formattingPanel.add( knownFormatsBox );

        final JCheckBox formattedTextBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_FORMATTED_TEXT" ) );
        formattedTextBox.setSelected( filter.isKeepFormattedText() );
        formattedTextBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepFormattedText( formattedTextBox.isSelected() );
            }
        } );
        formattingPanel.add( formattedTextBox );

        final JCheckBox semanticTextBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_SEMANTIC_TEXT" ) );
        semanticTextBox.setSelected( filter.isKeepSemanticText() );
        semanticTextBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepSemanticText( semanticTextBox.isSelected() );
            }
        } );
        formattingPanel.add( semanticTextBox );

        final JCheckBox anchorBox = new JCheckBox( strings.getString( "L_PASTE_FILTER_KEEP_ANCHOR" ) );
        anchorBox.setSelected( filter.isKeepAnchorElements() );
        anchorBox.getModel().addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent event )
            {
                filter.setKeepAnchorElements( anchorBox.isSelected() );
            }
        } );
        formattingPanel.add( anchorBox );
        generalPanel.add( formattingPanel );

        return generalPanel;
    }


    /**
     * Same layout as the parent dialog's buttons: equal-width OK and Cancel centred at the bottom.
     */
    private JPanel createButtonPanel()
    {
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout( new FlowLayout( FlowLayout.CENTER ) );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new GridLayout( 1, 2, 4, 4 ) );
        generalPanel.add( buttonPanel );

        okButton = new JButton( strings.getString( "L_OK_BUTTON" ) );
        okButton.addActionListener( new FilterOkListener() );
        buttonPanel.add( okButton );

        cancelButton = new JButton( strings.getString( "L_CANCEL_BUTTON" ) );
        cancelButton.addActionListener( new FilterCancelListener() );
        buttonPanel.add( cancelButton );

        return generalPanel;
    }


    private class FilterOkListener implements ActionListener
    {
//--------------------------------------------------------------- actionPerformed
        public void actionPerformed( ActionEvent event )
        {
            // confirmed must be set before dispose(), which releases the blocked showDialog call.
            confirmed = true;
            dispose();
        }
    }


    private class FilterCancelListener implements ActionListener
    {
//--------------------------------------------------------------- actionPerformed
        public void actionPerformed( ActionEvent event )
        {
            // Leaves confirmed false, so showDialog returns null and the checkbox edits already
            // written into the working filter are dropped.
            dispose();
        }
    }

}
