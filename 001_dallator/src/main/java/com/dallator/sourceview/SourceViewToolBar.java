/*
 * Builds the hidden toolbar for the source view: an optional split-orientation toggle, popup
 * colour pickers for text and background, and font family and size fields, each with a drop-down
 * menu. The toolbar starts invisible, and the key listener in XMLSourceViewExt shows or hides it.
 * Colour choices reach the source view through inner action classes that parse the menu's action
 * command as an RGB integer. Font family and size go through XML actions held by the editor, keyed
 * by the action-name strings defined here, so those names must stay in step with the editor's
 * action definitions.
 */
package com.dallator.sourceview;

import com.dallator.eong.Editor;
import com.dallator.eong.images.ResourceImages;
import com.dallator.eong.util.ui.ColorPopupMenu;
import com.dallator.eong.util.ui.FontFamilyPopupMenu;
import com.dallator.eong.util.ui.ToolBarButton;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.url.ImportHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;

public class SourceViewToolBar extends JToolBar {

    private Editor editor;
    private JSplitPane splitPane;

    private ColorPopupMenu textColorMenu;
    private JButton textColorButton;

    private ColorPopupMenu backgroundColorMenu;
    private JButton backgroundColorButton;

    private JComboBox fontSizeComboBox;
    private JComboBox fontFamilyComboBox;

    private FontFamilyPopupMenu fontFamilyMenu;
    private JPopupMenu fontSizeMenu;

    public static final String ORIENTATION_ACTION = "toggle-source-view-orientation";
    public static final String TEXT_COLOR_ACTION = "source-view-text-color";
    public static final String BACKGROUND_COLOR_ACTION = "source-view-background-color";
    public static final String FONT_SIZE_ACTION = "source-view-font-size";

    /**
     * Order matters here: fontFamilyMenu is created before addFontFamilyControl runs, because that
     * method gives the menu its action. The toolbar begins invisible, so nothing shows until the
     * Ctrl+T handler in XMLSourceViewExt makes it visible.
     */
    public SourceViewToolBar(Editor editor, JSplitPane splitPane) {
        this.editor = editor;
        this.splitPane = splitPane;

        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setFloatable(false);
        setRollover(true);
        setVisible(false);
        setOpaque(false);
        setBorderPainted(true);

        // font family menu
        fontFamilyMenu = new FontFamilyPopupMenu(false, editor);

        // orientation
        if (splitPane != null) {
            // The orientation button is added only when a split pane is given, because
            // OrientationToggleListener reads and changes splitPane directly.
            JButton orientationToggleButton = createButton(ORIENTATION_ACTION);
            orientationToggleButton.addActionListener(new OrientationToggleListener());
            add(orientationToggleButton);
            addSeparator();
        }

        // text color
        textColorMenu = new ColorPopupMenu(editor);
        // The popup reports the chosen colour through this action; the button below only opens the
        // popup.
        textColorMenu.setAction(new TextColorAction());
        textColorButton = createButton(TEXT_COLOR_ACTION);
        textColorButton.addActionListener(new TextColorButtonListener());
        add(textColorButton);

        // background color
        backgroundColorMenu = new ColorPopupMenu(editor);
        backgroundColorMenu.setAction(new BackgroundColorAction());
        backgroundColorButton = createButton(BACKGROUND_COLOR_ACTION);
        backgroundColorButton.addActionListener(new BackgroundColorButtonListener());
        add(backgroundColorButton);
        addSeparator();

        // font family
        addFontFamilyControl();

        // font size
        addFontSizeControl();
    }

    /**
     * Derives the tooltip key from the action name: "source-view-text-color" becomes
     * "L_SOURCE_VIEW_TEXT_COLOR", and the editor resolves it to localized text. The icon is loaded
     * from ResourceImages as the action name plus ".png".
     */
    public JButton createButton(String actionString) {
        JButton button = new JButton();
        button.setText(null);
        button.setToolTipText(editor.getLocaleCodeFromString(
                "L_" + actionString.replace("-", "_").toUpperCase()));

        java.net.URL iconFile = ImportHandler.getResource(ResourceImages.class, actionString + ".png");
        // If no icon matches the action name, the button falls back to the notfound.gif image, so
        // it still has an icon.
        if (iconFile != null) {
            button.setIcon(new ImageIcon(iconFile));
        } else {
            // use notfound.gif if the icon file is missing
            button.setIcon(new ImageIcon(ImportHandler.getResource(ResourceImages.class, 
                        "notfound.gif")));
        }
        // Sets a fixed 22x22 size, so the icon-only buttons stay square in the FlowLayout row.
        button.setPreferredSize(new Dimension(22, 22));

        return button;
    }

    /**
     * Pairs an XML-bound text field with a ToolBarButton that opens fontFamilyMenu. Both use the
     * "source-view-font-family" action, so typing a family and picking one from the menu update
     * the same state.
     */
    private void addFontFamilyControl() {
        JPanel fontPanel = new JPanel();
        fontPanel.setBackground(new Color(240, 240, 240));
        fontPanel.setLayout(new BorderLayout(0, 0));

        JTextField fontTextField = editor.createXMLTextField(
                "source-view-font-family");
        // The family field is 14 columns wide, so longer family names fit; the size field uses
        // only 5.
        fontTextField.setColumns(14);
        fontPanel.add(fontTextField, BorderLayout.CENTER);

        fontFamilyMenu.setAction(editor.getXMLAction(
                "source-view-font-family"));
        ToolBarButton fontPanelButton = new ToolBarButton(editor, fontTextField, fontFamilyMenu);

        fontPanel.add(fontPanelButton, BorderLayout.EAST);
        add(fontPanel);
    }

    /**
     * Builds the size menu from check-box items keyed FONT_SIZE_ACTION plus "-" plus the point
     * size, for example "source-view-font-size-12". XMLSourceViewExt builds the same key from the
     * current font size to tick the matching item.
     */
    private void addFontSizeControl() {
        fontSizeMenu = new JPopupMenu();

        JPanel fontPanel = new JPanel();
        fontPanel.setBackground(new Color(240, 240, 240));
        fontPanel.setLayout(new BorderLayout(0, 0));

        JTextField fontTextField = editor.createXMLTextField(
                SourceViewToolBar.FONT_SIZE_ACTION);
        fontTextField.setColumns(5);
        fontPanel.add(fontTextField, BorderLayout.CENTER);

        // The menu offers a fixed list of sizes, from 8 up to 72 points.
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-8"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-9"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-10"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-11"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-12"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-14"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-16"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-18"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-20"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-22"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-24"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-26"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-28"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-36"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-48"));
        fontSizeMenu.add(editor.createXMLCheckBoxMenuItem(
                SourceViewToolBar.FONT_SIZE_ACTION + "-72"));

        ToolBarButton fontPanelButton = new ToolBarButton(editor, fontTextField, fontSizeMenu);
        fontPanel.add(fontPanelButton, BorderLayout.EAST);
        add(fontPanel);
    }

    /**
     * Flips the split pane between vertical and horizontal while keeping the divider at the same
     * fraction of the pane. For example, a vertical split with the divider at 300 in a pane 600
     * high gives 0.5, so after the flip the divider sits halfway across the width.
     */
    private class OrientationToggleListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            double location;
            int orientation;

            int vDividerLocation = splitPane.getDividerLocation();
            int vHeight = splitPane.getHeight();
            int vWidth = splitPane.getWidth();

            orientation = splitPane.getOrientation();
            if (orientation == JSplitPane.VERTICAL_SPLIT) {
                orientation = JSplitPane.HORIZONTAL_SPLIT;
                // The fraction is taken along the old axis, height for a vertical split and width
                // for a horizontal one, before the orientation changes.
                location = (double) vDividerLocation / vHeight;
            } else {
                orientation = JSplitPane.VERTICAL_SPLIT;
                location = (double) vDividerLocation / vWidth;
            }

            splitPane.setOrientation(orientation);
            // The double overload of setDividerLocation takes a proportion from 0 to 1, not a
            // pixel position.
            splitPane.setDividerLocation(location);
        }
    }

    /**
     * The colour popup sends the chosen colour as a decimal RGB integer in the action command.
     * Color(int) takes the low 24 bits as fully opaque RGB, so "255" gives pure blue. A
     * non-numeric command throws NumberFormatException.
     */
    private class TextColorAction extends DefaultAction {

        @Override
        public void actionPerformed(ActionEvent event) {
            Color fontColor = new Color(Integer.parseInt(event.getActionCommand()));
            editor.getMainPanel().getSourceView().setForeground(fontColor);
        }
    }

    private class TextColorButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the popup at the button's bottom-left corner (x 0, y equal to the button
            // height), so it drops down just below the button.
            textColorMenu.show((JButton) e.getSource(), 0,
                    ((JButton) e.getSource()).getHeight());
        }
    }

    /**
     * Parses the action command the same way as TextColorAction, but applies the colour to the
     * source view's background.
     */
    private class BackgroundColorAction extends DefaultAction {

        @Override
        public void actionPerformed(ActionEvent event) {
            Color color = new Color(Integer.parseInt(event.getActionCommand()));
            editor.getMainPanel().getSourceView().setBackground(color);
        }
    }

    private class BackgroundColorButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            backgroundColorMenu.show((JButton) e.getSource(), 0,
                    ((JButton) e.getSource()).getHeight());
        }
    }

    /**
     * Removes the "font-size-" prefix from the selected combo item and uses the remaining number
     * as the new point size, so "font-size-14" gives 14. Style 0 is Font.PLAIN, and the current
     * family is kept.
     */
    private class FontSizeListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Font styledFont = editor.getMainPanel().getSourceView().getFont();

            @SuppressWarnings("unchecked")
            int newFontSize = Integer.valueOf(((String) ((JComboBox) e.getSource()).
                    getSelectedItem()).replaceAll("font-size-", ""));
            styledFont = new Font(styledFont.getFamily(), 0, newFontSize);
            editor.getMainPanel().getSourceView().setFont(styledFont);
        }
    }

    /**
     * Removes the "font-family-" prefix from the selected combo item to get the family name, so
     * "font-family-Serif" gives "Serif". The current point size is kept, and the style is reset to
     * plain.
     */
    private class FontFamilyListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Font styledFont = editor.getMainPanel().getSourceView().getFont();

            @SuppressWarnings("unchecked")
            String newFontFamily = (String) ((JComboBox) e.getSource()).getSelectedItem();
            styledFont = new Font(newFontFamily.replaceAll("font-family-", ""), 0,
                    styledFont.getSize());
            editor.getMainPanel().getSourceView().setFont(styledFont);
        }
    }

    /**
     * Renders style strings shaped like "font-family-Serif" or "font-size-12" by showing only the
     * text after the second hyphen. Font-family entries are also drawn in their own typeface.
     */
    private class BoxRenderer extends JLabel implements ListCellRenderer {

        public BoxRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            String styleString = (String) value;
            boolean isFontFamily = false;

            if (styleString.startsWith("font-family")) {
                isFontFamily = true;
            }

            // Takes the text after the second hyphen: for "font-size-12" the hyphens are at 4 and
            // 9, so the label is "12". A family name that itself contains a hyphen keeps it,
            // because only the first two hyphens are skipped.
            String styleLabel = styleString.substring(styleString.indexOf("-",
                    styleString.indexOf("-") + 1) + 1);

            if (isFontFamily) {
                // Keeps the label's current style and size and changes only the family, so each
                // entry previews its font.
                setFont(new Font(styleLabel, getFont().getStyle(), getFont().getSize()));
            }
            setText(styleLabel);

            return this;
        }
    }
}
